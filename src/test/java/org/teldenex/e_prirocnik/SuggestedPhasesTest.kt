package org.teldenex.e_prirocnik

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.teldenex.e_prirocnik.fragments.FragmentAllPhases
import org.teldenex.e_prirocnik.fragments.FragmentPestsInPhase
import org.teldenex.e_prirocnik.fragments.FragmentSuggestedPhases
import org.teldenex.e_prirocnik.pojos.Fenofaze
import org.teldenex.e_prirocnik.pojos.VnaprejDefiniranaFenofaza

class SuggestedPhasesTest : AppTest() {
    private val today = LocalDate.now()

    private fun phase(name: String, from: Long, to: Long) = Fenofaze(
        vnaprejDefinirana = VnaprejDefiniranaFenofaza(fleckingerIme = name),
        phaseLocalDateStart = today.plusDays(from), phaseLocalDateEnd = today.plusDays(to))

    /** Each row as "label: phase name", the name as the row writes it ("BBCH <name> (...) ..."). */
    private fun suggested(): List<String> = rows(view<RecyclerView>(R.id.rvSuggestedPhenoPhases))
        .map { it.split(" | ").let { (type, name) -> type.substringBefore(" ") + ": " + name.removePrefix("BBCH ").substringBefore(" (") } }

    @Test
    fun todaysPhaseWithItsNeighboursLeadsToAPhasesPests() {
        start()
        awaitScreen<FragmentAllPhases>()
        view<Button>(R.id.btnOpenSuggestedPhenoPhases).performClick()
        awaitScreen<FragmentSuggestedPhases>()
        val phases = app.allPhases
        val now = phases.indexOfFirst { !it.phaseLocalDateStart!!.isAfter(today) && !it.phaseLocalDateEnd!!.isBefore(today) }
        // up to two phases before it (the data's gaps are short) and two after it, when two follow
        val window = phases.subList(maxOf(0, now - 2), if (now + 2 < phases.size) now + 3 else now + 1)
        val expected = window.map {
            val label = if (it === phases[now]) "Trenutna" else if (phases.indexOf(it) < now) "Predhodna" else "Naslednja"
            "$label: ${it.vnaprejDefinirana!!.fleckingerIme}"
        }
        assertEquals(expected, suggested())

        // scrolled down to the last row; the next screen starts at the top, scrolled on the main thread
        val scrollView = activity.findViewById<NestedScrollView>(R.id.mainScrollView)
        scrollView.scrollTo(0, 10_000)
        assertTrue(scrollView.scrollY > 0)
        val scrolledOn = mutableListOf<Thread>()
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ -> scrolledOn += Thread.currentThread() })
        val list = view<RecyclerView>(R.id.rvSuggestedPhenoPhases)
        list.getChildAt(list.childCount - 1).findViewById<TextView>(R.id.tvSuggestedPhaseName).performClick()
        awaitScreen<FragmentPestsInPhase>()
        assertEquals(0, scrollView.scrollY)
        assertEquals(listOf(Looper.getMainLooper().thread), scrolledOn)
        assertEquals("Trenutna fenofaza: ${window.last().vnaprejDefinirana!!.fleckingerIme}", text(R.id.tvCurrentPhase))
        assertEquals(phases.indexOf(window.last()), app.currentPhasePosition)
    }

    @Test
    fun neighboursDependOnTheGapBeforeAndOnPairsAfter() {
        start()
        awaitScreen<FragmentAllPhases>()
        // the phase before ends 60 days or more before today's starts: no earlier phases
        app.allPhases = arrayListOf(phase("P1", -100, -91), phase("P2", -90, -66), phase("T", -5, 5),
            phase("N1", 6, 10), phase("N2", 11, 20))
        show(FragmentSuggestedPhases())
        assertEquals(listOf("Trenutna: T", "Naslednja: N1", "Naslednja: N2"), suggested())
        // within 60 days two earlier phases come; a single following phase does not
        app.allPhases = arrayListOf(phase("P1", -100, -60), phase("P2", -59, -6), phase("T", -5, 5), phase("N1", 6, 10))
        show(FragmentSuggestedPhases())
        assertEquals(listOf("Predhodna: P1", "Predhodna: P2", "Trenutna: T"), suggested())
        // today's phase second in the list: the one before it alone
        app.allPhases = arrayListOf(phase("P1", -50, -6), phase("T", -5, 5), phase("N1", 6, 10), phase("N2", 11, 20))
        show(FragmentSuggestedPhases())
        assertEquals(listOf("Predhodna: P1", "Trenutna: T", "Naslednja: N1", "Naslednja: N2"), suggested())
        // today's phase first in the list
        app.allPhases = arrayListOf(phase("T", -5, 5), phase("N1", 6, 10), phase("N2", 11, 20), phase("N3", 21, 30))
        show(FragmentSuggestedPhases())
        assertEquals(listOf("Trenutna: T", "Naslednja: N1", "Naslednja: N2"), suggested())
    }

    @Test
    fun noPhaseCoveringTodayToastsAndGoesBackToAllPhases() {
        start()
        val first = awaitScreen<FragmentAllPhases>()
        app.allPhases = arrayListOf(phase("P1", -30, -10), phase("N1", 10, 30))
        activity.replaceFragment(FragmentSuggestedPhases())
        awaitToast("Ni priporočenih fenofazah!")
        waitUntil("a new phase list") { current is FragmentAllPhases && current !== first }
    }
}
