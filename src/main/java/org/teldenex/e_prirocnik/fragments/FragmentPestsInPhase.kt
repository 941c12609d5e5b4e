/*
 * Shows two vertical lists, pests and monitorings, under a heading that names the current phase.
 * The heading's phase is read from the application's allPhases at currentPhasePosition. Each
 * adapter gets the shared application object and the host MainActivity, and this fragment passes
 * them nothing else. A back press pops the activity's fragment back stack.
 */
package org.teldenex.e_prirocnik.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.teldenex.e_prirocnik.ApplicationEPrirocnik
import org.teldenex.e_prirocnik.MainActivity
import org.teldenex.e_prirocnik.R
import org.teldenex.e_prirocnik.adapters.AdapterMonitoringsInPhase
import org.teldenex.e_prirocnik.adapters.AdapterPestsInPhase

class FragmentPestsInPhase: Fragment() {

    private lateinit var app: ApplicationEPrirocnik
    private lateinit var rvPestsInPhase: RecyclerView
    private lateinit var adapterPestsInPhase: AdapterPestsInPhase

    private lateinit var rvMonitoringsPhase: RecyclerView
    private lateinit var adapterMonitoringsInPhase: AdapterMonitoringsInPhase

    private lateinit var tvCurrentPhase: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is enabled and bound to this fragment's lifecycle, so a back press pops the
        // back stack immediately only while this fragment is at least started.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                requireActivity().supportFragmentManager.popBackStackImmediate()
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_pests_in_phase, container, false)

        rvPestsInPhase = view.findViewById(R.id.rvPestsInPhase)
        rvMonitoringsPhase = view.findViewById(R.id.rvMonitoringsInPhase)

        tvCurrentPhase = view.findViewById(R.id.tvCurrentPhase)

        // If the fragment is detached, activity is null, and the cast to a non-null type throws
        // instead of leaving app unset.
        app = activity?.application as ApplicationEPrirocnik

        //izpis trenutne fenofaze
        // The current phase position must index into app.allPhases. If the phase has no predefined
        // entry, the name part is null.
        tvCurrentPhase.text = requireActivity().getString(R.string.placeholder, "Trenutna fenofaza: ${app.allPhases[app.currentPhasePosition].vnaprejDefinirana?.fleckingerIme}")

        // Both adapters share the same app instance and host, and the cast throws if the host is
        // not MainActivity.
        adapterPestsInPhase = AdapterPestsInPhase(app, this.activity as MainActivity)
        rvPestsInPhase.adapter = adapterPestsInPhase
        // The one-argument LinearLayoutManager lays rows out vertically, not reversed; the
        // monitoring list below uses the same setup.
        rvPestsInPhase.layoutManager = LinearLayoutManager(context)

        adapterMonitoringsInPhase = AdapterMonitoringsInPhase(app, this.activity as MainActivity)
        rvMonitoringsPhase.adapter = adapterMonitoringsInPhase
        rvMonitoringsPhase.layoutManager = LinearLayoutManager(context)

        return view
    }

}
