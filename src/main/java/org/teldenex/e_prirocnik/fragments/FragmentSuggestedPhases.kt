/*
 * Shows a short list of phenological phases around the one whose date range contains today.
 * onCreateView clears suggestedPhases, getSuggestedPhenoPhases fills it from app.allPhases and
 * returns where the current phase sits in it, and the list and that position go to
 * AdapterSuggestedPhases for a vertical RecyclerView. When no phase is current it shows a message
 * and asks MainActivity to switch to FragmentAllPhases. A back-press callback tied to this
 * fragment pops the back stack.
 */
package org.teldenex.e_prirocnik.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import java.time.LocalDate
import kotlin.math.abs
import org.teldenex.e_prirocnik.ApplicationEPrirocnik
import org.teldenex.e_prirocnik.MainActivity
import org.teldenex.e_prirocnik.R
import org.teldenex.e_prirocnik.adapters.AdapterSuggestedPhases
import org.teldenex.e_prirocnik.pojos.Fenofaze

class FragmentSuggestedPhases : Fragment() {
    private lateinit var app: ApplicationEPrirocnik
    private lateinit var rvSuggestedPhases: RecyclerView
    /**
     * Filled by getSuggestedPhenoPhases and handed to the adapter by reference, so it must be
     * cleared before each refill.
     */
    private val suggestedPhases: ArrayList<Fenofaze> = ArrayList()
    private lateinit var adapterSuggestedPhases: AdapterSuggestedPhases

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with the fragment as lifecycle owner, so it only intercepts back presses
        // while this fragment is started.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    requireActivity().supportFragmentManager.popBackStackImmediate()
                }
            })
    }

    private fun getDurationInDays(
        startDate: LocalDate,
        endDate: LocalDate
    ): Long {
        val startDateTime = startDate.atStartOfDay() ?: LocalDate.MIN
        val endDateTime = endDate.atStartOfDay() ?: LocalDate.MAX
        // Whole days between the two midnights. The result is negative when endDate is earlier, so
        // an end date nine days before the start gives -9.
        val duration = Duration.between(startDateTime, endDateTime)
        return duration.toDays()
    }


    /**
     * Scans app.allPhases in list order and takes the first phase covering today as current. It
     * adds up to two phases before it, the phase itself and the two after it. It returns the
     * current phase's position in suggestedPhases, or -1 when no phase is current.
     */
    private fun getSuggestedPhenoPhases(): Int {
        val maxDaysInBetween: Long = 60

        val today = LocalDate.now()
        var indexPhaseCurrent = 0
        for (i in 1..app.allPhases.size) {
            val start = app.allPhases.get(i - 1).phaseLocalDateStart
            val end = app.allPhases.get(i - 1).phaseLocalDateEnd
            println("Datum začetka faze: " + start + ", datum konca faze: " + end + ", današnji datum: " + today)
            // a missing start or end date does not exclude the phase from being current
            if ((start?.compareTo(today) ?: 0) <= 0 && (end?.compareTo(today) ?: 0) >= 0) {
                println("Faza " + app.allPhases.get(i - 1).vnaprejDefinirana?.fleckingerIme + " je trenutna, njen datum start: " + app.allPhases.get(i-1).phaseLocalDateStart + " njen datum end: " + app.allPhases.get(i-1).phaseLocalDateEnd)
                indexPhaseCurrent = i - 1
                var returnIndex = 0;
                // Both earlier phases go in only when the gap between the immediately preceding
                // phase's end and the current start is under 60 days. With the current phase at
                // index 5 and the previous one ending 10 days before, the list starts [3, 4, 5]
                // and 2 is returned; a 70-day gap gives [5] and 0.
                if (indexPhaseCurrent - 2 >= 0) {
                    // A missing date falls back to LocalDate.MIN or MAX, which makes the gap
                    // enormous, so the earlier phases are then skipped.
                    var razmikTrenutnaPre =
                        getDurationInDays(
                            app.allPhases.get(indexPhaseCurrent - 1).phaseLocalDateEnd ?: LocalDate.MIN,
                            app.allPhases.get(indexPhaseCurrent).phaseLocalDateStart ?: LocalDate.MAX
                        );
                    println("razmik: " + razmikTrenutnaPre + " med " + app.allPhases.get(indexPhaseCurrent-1).phaseLocalDateEnd + " in " + app.allPhases.get(indexPhaseCurrent).phaseLocalDateStart);
                    // abs lets an overlap, where the previous phase ends after the current one
                    // starts, pass the same limit.
                    if (abs(razmikTrenutnaPre) < maxDaysInBetween) {
                        suggestedPhases.add(app.allPhases.get(indexPhaseCurrent - 2))
                        returnIndex+=1;
                        suggestedPhases.add(app.allPhases.get(indexPhaseCurrent - 1))
                        returnIndex+=1;
                    }
                } else {
                    // With exactly one earlier phase, the same gap test decides whether it is
                    // added.
                    if (indexPhaseCurrent - 1 >= 0) {
                        println("ena faza je vredhodna!")
                        var razmikTrenutnaPre =
                            getDurationInDays(
                                app.allPhases.get(indexPhaseCurrent - 1).phaseLocalDateEnd ?: LocalDate.MIN,
                                app.allPhases.get(indexPhaseCurrent).phaseLocalDateStart ?: LocalDate.MAX
                            );
                        println("razmik: " + razmikTrenutnaPre + " med " + app.allPhases.get(indexPhaseCurrent-1).phaseLocalDateEnd + " in " + app.allPhases.get(indexPhaseCurrent).phaseLocalDateStart);
                        if (abs(razmikTrenutnaPre) < maxDaysInBetween) {
                            suggestedPhases.add(app.allPhases.get(indexPhaseCurrent - 1))
                            returnIndex+=1;
                        }
                    } else println("ni predhodnih fenofaz")
                }
                suggestedPhases.add(app.allPhases.get(indexPhaseCurrent))
                val size = app.allPhases.size
                // Following phases are added only as a pair, so none are added when the current
                // phase is last or second to last.
                if (indexPhaseCurrent + 2 <= size-1) {
                    suggestedPhases.add(app.allPhases.get(indexPhaseCurrent + 1))
                    suggestedPhases.add(app.allPhases.get(indexPhaseCurrent + 2))
                }else println("ni naslednjih fenofaz")
                println("velikost priporočenih faz: " + suggestedPhases.size + ", indeks: " + returnIndex)
                // position of the current phase within suggestedPhases
                return returnIndex
            }
        }
        return -1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_suggested_phases, container, false)
        app = requireActivity().application as ApplicationEPrirocnik
        // Clearing keeps a recreated view from appending a second copy of the phases to the
        // retained list.
        suggestedPhases.clear()
        val indexZacetnePriporocene = getSuggestedPhenoPhases()
        // On -1 the list stays empty and the adapter still receives -1 as the start position.
        if(indexZacetnePriporocene < 0) {
            Toast.makeText(context, "Ni priporočenih fenofazah!", Toast.LENGTH_SHORT).show()
            val mainActivity = requireActivity() as MainActivity
            mainActivity.replaceFragment(FragmentAllPhases())
        }
        rvSuggestedPhases = v.findViewById(R.id.rvSuggestedPhenoPhases)
        val activity = requireActivity() as MainActivity
        adapterSuggestedPhases = AdapterSuggestedPhases(
            app, suggestedPhases, activity, indexZacetnePriporocene)
        rvSuggestedPhases.adapter = adapterSuggestedPhases
        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        rvSuggestedPhases.addItemDecoration(
            DividerItemDecoration(rvSuggestedPhases.context, linearLayoutManager.orientation)
        )
        rvSuggestedPhases.layoutManager = linearLayoutManager
        return v
    }
}
