/*
 * Spinner adapter over a list of Fenofaze phases. It renders both the closed spinner and each
 * drop-down row through one shared layout, showing the Fleckinger name and code and the BBCH code.
 * Item ids come from each phase's own id, not from its position.
 */
package org.teldenex.e_prirocnik.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import org.teldenex.e_prirocnik.R
import org.teldenex.e_prirocnik.pojos.Fenofaze

class AdapterAllPhases(
    context: Context, resource: Int, private val items: List<Fenofaze>
) : ArrayAdapter<Fenofaze>(context, resource, items) {

    override fun getItemId(position: Int): Long {
        // A missing idfenofaza maps to -1, so several such items can share that id.
        return items[position].idfenofaza?.toLong() ?: -1
    }

    override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
        return initView(position, convertView, container)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return initView(position, convertView, parent)
    }

    private fun initView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.spinner_all_phases, parent, false)
        val fleckingerTV: TextView = view.findViewById(R.id.tvFleckinger)
        val bbchTV: TextView = view.findViewById(R.id.tvBBCH)
        val phase = getItem(position)
        if (phase != null) {
            // For example, name "X" with code "A" gives "X(A)", while a code of "?" drops the
            // parentheses. A null vnaprejDefinirana puts the text "null" into the template.
            val text = "${phase.vnaprejDefinirana?.fleckingerIme}${
                if (phase.vnaprejDefinirana?.fleckingerOznaka == "?") "" else "(${
                    phase.vnaprejDefinirana?.fleckingerOznaka
                })"
            }"
            fleckingerTV.text = context.getString(R.string.placeholder, text)
            // For inflorescence 10 and leaf 15 this gives "BBCH 10/15"; a leaf value of "/" leaves
            // only "BBCH 10".
            context.getString(R.string.placeholder, "BBCH ${phase.vnaprejDefinirana?.bbchSocvetje}${if (phase.vnaprejDefinirana?.bbchList=="/") "" else "/${phase.vnaprejDefinirana?.bbchList}"}")
                .apply {
                    bbchTV.text = this
                }
        }
        return view
    }
}
