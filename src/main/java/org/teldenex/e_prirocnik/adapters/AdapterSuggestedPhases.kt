/*
 * Lists a few phenophases around the current one, each row showing a name line, a label and an
 * image, and sizes and labels each row by its position relative to currPhaseIndex.
 * onCreateViewHolder stores the parent's context in context, and onBindViewHolder reads it, so
 * binding depends on a holder having been created first, which RecyclerView does. A tap on the
 * image, the name or the label of a row records that phase's index in app.allPhases as
 * app.currentPhasePosition and then hands the phase to MainActivity.fetchDataInSpecificPhase.
 */
package org.teldenex.e_prirocnik.adapters

import android.annotation.SuppressLint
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
import org.teldenex.e_prirocnik.pojos.Fenofaze

/**
 * currPhaseIndex is a position in suggestedPhases, not in app.allPhases, and it drives both the
 * row label and the larger text size.
 */
class AdapterSuggestedPhases(
    private val app: ApplicationEPrirocnik,
    private val suggestedPhases: ArrayList<Fenofaze>,
    private val mainActivity: MainActivity,
    private val currPhaseIndex: Int
): RecyclerView.Adapter<AdapterSuggestedPhases.ViewHolder>() {

    private val picasso = Picasso.get()
    private lateinit var  context: Context

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var tvSuggestedPhaseName: TextView = v.findViewById(R.id.tvSuggestedPhaseName)
        var tvSuggestedPhaseType: TextView = v.findViewById(R.id.tvSuggestedPhaseType)
        var ivSuggestedPhase: ImageView = v.findViewById(R.id.ivSuggestedPhase)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context

        val v = LayoutInflater.from(context).inflate(R.layout.rv_suggested_phase, parent, false)

        return ViewHolder(v)
    }

    override fun getItemCount() = suggestedPhases.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // A null potPomanjsanjeSlike falls back to a fixed remote image; any other value is
        // treated as a path appended to BASE_URL.
        val image = if (suggestedPhases[position].potPomanjsanjeSlike == null
            ) "https://upload.wikimedia.org/wikipedia/commons/7/79/Face-smile.svg"
            else "${ApplicationEPrirocnik.BASE_URL}${suggestedPhases[position].potPomanjsanjeSlike}"

        // The four values are read through the nullable vnaprejDefinirana, so if it is null each
        // one is rendered by the string template as the text null.
        holder.tvSuggestedPhaseName.text = context.getString(
            R.string.placeholder, "BBCH ${suggestedPhases[position].vnaprejDefinirana?.fleckingerIme} " +
                    "(${suggestedPhases[position].vnaprejDefinirana?.fleckingerOznaka}) / " +
                    "BBCH ${suggestedPhases[position].vnaprejDefinirana?.bbchSocvetje} " +
                    "${suggestedPhases[position].vnaprejDefinirana?.bbchList}")
        // Only the row at currPhaseIndex gets the 25sp size; every other row uses 18sp.
        holder.tvSuggestedPhaseName.textSize = if (position == currPhaseIndex) 25f else 18f

        // With currPhaseIndex 2, positions 0 and 1 get the previous label, position 2 the current
        // one, and 3 onward the next label.
        holder.tvSuggestedPhaseType.text =
            if (position < currPhaseIndex) "Predhodna feznofaza"
            else if (position > currPhaseIndex) "Naslednja fenofaza"
            else "Trenutna fenofaza"

        context = app.baseContext
        // The logo is shown while the image loads and again if the load fails; the !! throws if
        // that drawable cannot be resolved.
        picasso.load(image)
            .placeholder(ContextCompat.getDrawable(context, R.drawable.sadjarskipriro_nikza_etnaslika_logo)!!)
            .error(R.drawable.sadjarskipriro_nikza_etnaslika_logo)
            .into(holder.ivSuggestedPhase)

        holder.ivSuggestedPhase.setOnClickListener {
            // indexOf finds the phase by Fenofaze equality and yields -1 when it is not in
            // allPhases; the position is stored before the fetch is started.
            app.currentPhasePosition = app.allPhases.indexOf(suggestedPhases[position])

            mainActivity.fetchDataInSpecificPhase(suggestedPhases[position])
        }

        holder.tvSuggestedPhaseName.setOnClickListener {
            app.currentPhasePosition = app.allPhases.indexOf(suggestedPhases[position])

            mainActivity.fetchDataInSpecificPhase(suggestedPhases[position])
        }

        holder.tvSuggestedPhaseType.setOnClickListener {
            app.currentPhasePosition = app.allPhases.indexOf(suggestedPhases[position])

            mainActivity.fetchDataInSpecificPhase(suggestedPhases[position])
        }
    }

}
