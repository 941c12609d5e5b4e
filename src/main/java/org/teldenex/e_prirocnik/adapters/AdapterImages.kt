/*
 * RecyclerView adapter that shows thumbnails for one of four content objects and opens the
 * full-size image in a FullImageDialog on tap. The first non-null constructor argument, checked in
 * the order koristni, skodljivi, monitoring, razvojniStadij, supplies both the thumbnail paths and
 * the full-size paths. Its thumbnail list's size sets the item count. A tap reads the full-size
 * list at the same position as the thumbnail, so that list must be at least as long for a tap not
 * to throw.
 */
package org.teldenex.e_prirocnik.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import org.teldenex.e_prirocnik.ApplicationEPrirocnik
import org.teldenex.e_prirocnik.FullImageDialog
import org.teldenex.e_prirocnik.R
import org.teldenex.e_prirocnik.pojos.Koristni
import org.teldenex.e_prirocnik.pojos.Monitoring
import org.teldenex.e_prirocnik.pojos.RazvojniStadiji
import org.teldenex.e_prirocnik.pojos.Skodljivec

class AdapterImages(
    private val koristni: Koristni? = null,
    private val skodljivi: Skodljivec? = null,
    private val monitoring: Monitoring? = null,
    private val razvojniStadij: RazvojniStadiji? = null
) :
    RecyclerView.Adapter<AdapterImages.ViewHolder>() {

    /**
     * Taken from the parent in onCreateViewHolder, so binding and the click handlers rely on a
     * holder having been created first.
     */
    private lateinit var context: Context
    private val picasso = Picasso.get()

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var ivImage: ImageView

        init {
            ivImage = v.findViewById(R.id.ivKoristniImage)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val v = LayoutInflater.from(context).inflate(R.layout.rv_image, parent, false)
        return ViewHolder(v)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // With no source at all the URL is empty, but getItemCount then returns 0, so normal
        // binding never reaches this branch.
        val imageUrl = when {
            koristni != null -> ApplicationEPrirocnik.BASE_URL + koristni.potiPomanjsanihSlikKo[position]
            skodljivi != null -> ApplicationEPrirocnik.BASE_URL + skodljivi.potiPomanjsanihSlik[position]
            monitoring != null -> ApplicationEPrirocnik.BASE_URL + monitoring.potiPomanjsanihSlik[position]
            razvojniStadij != null -> ApplicationEPrirocnik.BASE_URL + razvojniStadij.potiPomanjsanihSlik[position]
            else -> ""
        }


        picasso.load(imageUrl).placeholder(
            ContextCompat.getDrawable(
                context,
                R.drawable.sadjarskipriro_nikza_etnaslika_logo
            )!!
        )
            .error(R.drawable.sadjarskipriro_nikza_etnaslika_logo).into(holder.ivImage)

        holder.ivImage.tag = position

        // The listener captures this bind's position and is replaced on every rebind, so a
        // recycled row opens its current image.
        holder.itemView.setOnClickListener {
            // A new dialog object per tap; each showFullImageDialog call builds its own Dialog.
            val dialog = FullImageDialog()
            when {
                koristni != null -> dialog.showFullImageDialog(
                    ApplicationEPrirocnik.BASE_URL + koristni.potiSlikKo[position],
                    context
                )

                skodljivi != null -> dialog.showFullImageDialog(
                    ApplicationEPrirocnik.BASE_URL + skodljivi.potiSlik[position],
                    context
                )

                monitoring != null -> dialog.showFullImageDialog(
                    ApplicationEPrirocnik.BASE_URL + monitoring.potiSlik[position],
                    context
                )

                razvojniStadij != null -> dialog.showFullImageDialog(
                    ApplicationEPrirocnik.BASE_URL + razvojniStadij.potiSlik[position],
                    context
                )
            }
        }


    }

    override fun getItemCount(): Int {
        return koristni?.potiPomanjsanihSlikKo?.size
            ?: skodljivi?.potiPomanjsanihSlik?.size
            ?: monitoring?.potiPomanjsanihSlik?.size
            ?: razvojniStadij?.potiPomanjsanihSlik?.size
            ?: 0
    }
}
