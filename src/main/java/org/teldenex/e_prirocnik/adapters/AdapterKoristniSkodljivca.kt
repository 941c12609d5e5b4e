/*
 * RecyclerView adapter showing a name and a thumbnail per beneficial organism. The count and every
 * row are re-read from the shared app state on each call, so currentPestPosition must stay a valid
 * index and the list must stay unchanged while it is shown, unless the adapter is notified.
 * Tapping a row stores its position in app.currentKoristniPosition before asking mainActivity to
 * show a new FragmentKoristni.
 */
package org.teldenex.e_prirocnik.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import org.teldenex.e_prirocnik.ApplicationEPrirocnik
import org.teldenex.e_prirocnik.MainActivity
import org.teldenex.e_prirocnik.R
import org.teldenex.e_prirocnik.fragments.FragmentKoristni

/**
 * Shows the beneficial organisms of the pest at app.currentPests[app.currentPestPosition].
 */
class AdapterKoristniSkodljivca(private val app: ApplicationEPrirocnik, private val mainActivity: MainActivity) :
    RecyclerView.Adapter<AdapterKoristniSkodljivca.ViewHolder>() {

    private lateinit var context: Context
    private val picasso = Picasso.get()

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var tvKoristniName: TextView
        var imKoristniImage: ImageView

        init {
            tvKoristniName = v.findViewById(R.id.tvPestName)
            imKoristniImage = v.findViewById(R.id.ivPestImage)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val v = LayoutInflater.from(context).inflate(R.layout.rv_pests_in_phase, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val koristni = app.currentPests[app.currentPestPosition].koristniOrganizmi[position]
        holder.tvKoristniName.text = koristni.slovenskoIme


        // Rows without a thumbnail path fall back to a fixed external image instead of a path
        // under the server base URL.
        val imageUrl = if (koristni.potPomanjsanjeSlike == null) {
            "https://upload.wikimedia.org/wikipedia/commons/7/79/Face-smile.svg"
        } else {
            ApplicationEPrirocnik.BASE_URL + koristni.potPomanjsanjeSlike
        }

        // Overwrites the parent's context with the app's base context, so the placeholder drawable
        // is resolved through the application.
        context = app.baseContext
        picasso.load(imageUrl).placeholder(
            ContextCompat.getDrawable(
                context,
                R.drawable.sadjarskipriro_nikza_etnaslika_logo
            )!!
        )
            .error(R.drawable.sadjarskipriro_nikza_etnaslika_logo).into(holder.imKoristniImage)

        holder.itemView.setOnClickListener {
            println("kliknili smo na ${app.currentPests[app.currentPestPosition].slovenskoIme}")
            // Stored before the fragment is replaced, so the selection is already in app when
            // FragmentKoristni is created.
            app.currentKoristniPosition = position
            mainActivity.replaceFragment(FragmentKoristni())
        }

    }

    override fun getItemCount(): Int {
        return app.currentPests[app.currentPestPosition].koristniOrganizmi.size
    }
}
