/*
 * Lists the names of development stages, each paired with an integer id, and opens
 * FragmentRazvojniStadiji for the stage that is tapped. An id of -1 marks an entry that cannot be
 * opened, and tapping it only shows a short toast. isKoristni defaults to false and is passed
 * unchanged to the fragment together with the id.
 */
package org.teldenex.e_prirocnik.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import org.teldenex.e_prirocnik.MainActivity
import org.teldenex.e_prirocnik.R
import org.teldenex.e_prirocnik.fragments.FragmentRazvojniStadiji

class AdapterRazvojniStadiji(
    private val rsNames: List<Pair<Int, String>>,
    private val mainActivity: MainActivity,
    private val isKoristni: Boolean = false
) :
    RecyclerView.Adapter<AdapterRazvojniStadiji.ViewHolder>() {
    private lateinit var context: Context

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * This is the only view in the row, and it also receives the tap.
         */
        var tvRsName: TextView

        init {
            tvRsName = v.findViewById(R.id.tvRsName)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        // The row view is not attached here, because RecyclerView adds it itself.
        val v = LayoutInflater.from(context).inflate(R.layout.rv_rs_layout, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return rsNames.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Newlines are stripped from the name, so "a\nb" is shown as "ab".
        holder.tvRsName.text = rsNames[position].second.replace("\n", "")
        // Only the text view is clickable, not the whole item view.
        holder.tvRsName.setOnClickListener {
            // A -1 id gets the toast instead of a fragment.
            if (rsNames[position].first == -1) {
                Toast.makeText(mainActivity.baseContext, "Napaka pri prikazu razvojnega stadija!", Toast.LENGTH_SHORT).show()
            } else {
                mainActivity.replaceFragment(FragmentRazvojniStadiji(isKoristni, rsNames[position].first))
            }
        }
    }
}
