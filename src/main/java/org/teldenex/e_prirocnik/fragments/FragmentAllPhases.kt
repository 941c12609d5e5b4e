/*
 * Shows a spinner holding a prompt entry followed by every phase in app.allPhases, plus a button
 * that opens FragmentSuggestedPhases through MainActivity. Picking a real phase stores its
 * allPhases index in app.currentPhasePosition and passes the phase to
 * MainActivity.fetchDataInSpecificPhase. onPause puts the spinner back on the prompt, so coming
 * back to this fragment never re-triggers the last phase by itself. The back button pops the
 * activity's fragment back stack.
 */
package org.teldenex.e_prirocnik.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

import org.teldenex.e_prirocnik.ApplicationEPrirocnik
import org.teldenex.e_prirocnik.MainActivity
import org.teldenex.e_prirocnik.R
import org.teldenex.e_prirocnik.adapters.AdapterAllPhases
import org.teldenex.e_prirocnik.pojos.Fenofaze
import org.teldenex.e_prirocnik.pojos.VnaprejDefiniranaFenofaza

class FragmentAllPhases : Fragment() {

    private lateinit var app: ApplicationEPrirocnik
    private lateinit var mainActivity: MainActivity
    private lateinit var btnSuggestedPhases: Button
    private lateinit var spinnerAllPhases: Spinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback is tied to this fragment's lifecycle, so it only intercepts back presses
        // while the fragment is started.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            @SuppressLint("SuspiciousIndentation")
            override fun handleOnBackPressed() {
                requireActivity().supportFragmentManager.popBackStackImmediate()
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // spinnerAllPhases is assigned in onCreateView, which runs before onPause; false selects
        // without animation.
        spinnerAllPhases.setSelection(0, false)
    }

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_all_phases, container, false)

        // The cast throws if the hosting activity's application is not an ApplicationEPrirocnik.
        app = activity?.application as ApplicationEPrirocnik
        mainActivity = requireActivity() as MainActivity
        btnSuggestedPhases = view.findViewById(R.id.btnOpenSuggestedPhenoPhases)
        btnSuggestedPhases.setOnClickListener {
            mainActivity.replaceFragment(FragmentSuggestedPhases())
        }
        spinnerAllPhases = view.findViewById(R.id.spinnerAllPhases)

        // Prepending the prompt shifts every real phase one position past its allPhases index. The
        // + builds a new list once per view, so phases added to allPhases later appear only after
        // the view is recreated.
        val adapterAllPhases = AdapterAllPhases(requireContext(), R.layout.spinner_all_phases,
            listOf(Fenofaze(
                vnaprejDefinirana = VnaprejDefiniranaFenofaza(
                    fleckingerIme = "Izberite fenofazo",
                    fleckingerOznaka = "?",
                    bbchSocvetje = "socvetje",
                    bbchList = "list"))) + app.allPhases
        )

        spinnerAllPhases.adapter = adapterAllPhases
        // This runs before the listener is attached, and any later callback for position 0 is
        // stopped by the check in onItemSelected.
        spinnerAllPhases.setSelection(0, false)

        // prepozna izbiro fenofaze
        spinnerAllPhases.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The prompt entry is no phase: its selection, as onPause makes it, is ignored.
                if (position == 0) return

                // selectedItem is the entry at the selected position, which is a real phase here
                // because position 0 has already returned.
                val currentPhase = spinnerAllPhases.selectedItem as Fenofaze
                // Removes the prompt offset: spinner position 3 is app.allPhases index 2.
                app.currentPhasePosition = spinnerAllPhases.selectedItemPosition - 1

                println("klic izbire $currentPhase")

                mainActivity.fetchDataInSpecificPhase(currentPhase)
            }
            // An empty selection changes no state and is only logged.
            override fun onNothingSelected(parent: AdapterView<*>?) {
                println("klic ni izbire")
            }
        }
        return view
    }
}
