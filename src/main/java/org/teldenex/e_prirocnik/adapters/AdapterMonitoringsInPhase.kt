/*
 * Shows the application's current monitorings as RecyclerView rows, each with a description and a
 * thumbnail loaded through Picasso. Rows read straight from the shared app.currentMonitorings
 * list, so both the row count and each row's content follow that list. Tapping a row first stores
 * its index in app.currentMonitoringPosition and then asks the main activity to replace the screen
 * with a new FragmentMonitoring.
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
import org.teldenex.e_prirocnik.fragments.FragmentMonitoring

class AdapterMonitoringsInPhase(private val app: ApplicationEPrirocnik, private val mainActivity: MainActivity)
    : RecyclerView.Adapter<AdapterMonitoringsInPhase.ViewHolder>() {
    /**
     * This is the shared Picasso instance, fetched once when the adapter is built.
     */
    private val picasso: Picasso
    /**
     * It is first set from the parent in onCreateViewHolder, then reset to the application base
     * context on every bind before the placeholder drawable is loaded.
     */
    private lateinit var context: Context

    init {
        picasso = Picasso.get()
    }


    /**
     * Holds the row's text and image views, looked up with the same view ids the pest rows use.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var tvMonitoringDesc: TextView
        var imMonitoring: ImageView

        init {
            tvMonitoringDesc = v.findViewById(R.id.tvPestName)
            imMonitoring = v.findViewById(R.id.ivPestImage)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val v = LayoutInflater.from(context).inflate(R.layout.rv_pests_in_phase, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val currentMonitoring = app.currentMonitorings[position]
        holder.tvMonitoringDesc.text = currentMonitoring.opis

        // A null potPomanjsanjeSlike falls back to a fixed external image. Otherwise the value is
        // a relative path added directly after BASE_URL with no separator, so "a.jpg" becomes
        // BASE_URL followed by "a.jpg".
        var imageLink = currentMonitoring.potPomanjsanjeSlike
        if (imageLink == null) { //default slika
            imageLink = "https://upload.wikimedia.org/wikipedia/commons/7/79/Face-smile.svg"
        } else { // slika iz naše baze
            imageLink = "${ApplicationEPrirocnik.BASE_URL}$imageLink"
        }

        context = app.baseContext
        // The logo drawable is shown while loading and stays in place if loading fails.
        picasso.load(imageLink)
            .placeholder(ContextCompat.getDrawable(context, R.drawable.sadjarskipriro_nikza_etnaslika_logo)!!)
            .error(R.drawable.sadjarskipriro_nikza_etnaslika_logo)
            .into(holder.imMonitoring)

        holder.itemView.setOnClickListener {
            val monitoring = app.currentMonitorings[position]
            println("kliknili smo na monitoring " + monitoring.opis)
            // The index is written before the fragment swap, so the new screen is created only
            // after the selection is recorded.
            app.currentMonitoringPosition = position //spremeni monitoring, ki ga gledamo
            mainActivity.replaceFragment(FragmentMonitoring())
        }
    }

    override fun getItemCount(): Int {
        // An empty list shows no rows.
        return app.currentMonitorings.size
    }
}
