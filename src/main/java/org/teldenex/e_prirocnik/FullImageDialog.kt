/*
 * Opens a plain dialog holding a zoomable TouchImageView and loads one image URL into it with
 * Picasso, showing the logo drawable while loading and if loading fails.
 */
package org.teldenex.e_prirocnik

import android.app.Dialog
import android.content.Context
import androidx.core.content.ContextCompat
import com.ortiz.touchview.TouchImageView
import com.squareup.picasso.Picasso

class FullImageDialog {


    private lateinit var ivImageFull: TouchImageView
    private val picasso = Picasso.get()

    fun showFullImageDialog(imageLink:String, context: Context) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_image)
        ivImageFull = dialog.findViewById(R.id.ivImageFull)
        // Set directly so the logo shows at once; Picasso then takes over the view with its own
        // placeholder.
        ivImageFull.setImageResource(R.drawable.sadjarskipriro_nikza_etnaslika_logo)
        picasso.load(imageLink).placeholder(ContextCompat.getDrawable(context, R.drawable.sadjarskipriro_nikza_etnaslika_logo)!!)
            .error(R.drawable.sadjarskipriro_nikza_etnaslika_logo).into(ivImageFull)
        ivImageFull.setBackgroundColor(context.getResources().getColor(android.R.color.transparent))
        dialog.show()
    }

}
