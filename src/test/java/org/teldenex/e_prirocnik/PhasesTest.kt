/*
 * Checks the phase list the app builds at start from the server's fenofaze data. This covers the
 * spinner rows, the screen a chosen phase leads to, the toasts for a phase or pests that cannot be
 * shown, and each phase's start and end dates. withOneMore appends a changed copy of one entry to
 * BackendServer's shared data for a single test and removes it in finally, even when the test
 * fails. Other tests therefore see the data unchanged.
 */
package org.teldenex.e_prirocnik

import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.teldenex.e_prirocnik.fragments.FragmentAllPhases

class PhasesTest : AppTest() {
    /** Runs the test while the server stand-in serves one more entry of its data: a copy of entry n, changed. */
    private fun withOneMore(list: String, n: Int, change: JsonObject.() -> Unit, test: () -> Unit) {
        // The server's own array is changed in place, so the app's requests during test() see the
        // extra entry.
        val entries = backend.data[list].asJsonArray
        // deepCopy leaves entry n itself unchanged, and the changed copy is always the last entry.
        entries.add(entries[n].deepCopy().asJsonObject.apply(change))
        try {
            test()
        } finally {
            // Removes the last entry, which is the added one as long as test() appended nothing
            // more.
            entries.remove(entries.size() - 1)
        }
    }

    @Test
    fun startShowsOneSpinnerRowPerPhase() {
        start()
        awaitScreen<FragmentAllPhases>()
        val rows = spinnerRows()
        // One row per phase plus the prompt row at index 0.
        assertEquals(backend.data["fenofaze"].asJsonArray.size() + 1, rows.size)
        assertEquals("Izberite fenofazo / BBCH socvetje/list", rows[0])
        assertEquals("Zimsko mirovanje(A) / BBCH 00/00", rows[1])
        // the mark "?" and the BBCH list "/" are left out
        assertEquals("Obiranje / BBCH 87", rows[11])
    }

    @Test
    fun choosingAPhaseShowsItsPestsAndMonitorings() {
        openPhase(6)
        assertEquals("Trenutna fenofaza: Cvetenje", text(R.id.tvCurrentPhase))
        // Spinner position 6 is kept as phase position 5, one less, because the prompt row comes
        // first.
        assertEquals(5, app.currentPhasePosition)
        assertEquals(listOf("Jabolčni zavijač", "Krvava uš"), rows(view<RecyclerView>(R.id.rvPestsInPhase)))
        assertEquals(listOf("Štetje metuljev na feromonskih vabah", "Pregled 100 poganjkov"),
            rows(view<RecyclerView>(R.id.rvMonitoringsInPhase)))
    }

    @Test
    fun aPhaseWithoutDataToastsAndTheScreenStays() {
        start()
        val phases = awaitScreen<FragmentAllPhases>()
        // Position 1 is the first phase, for which the server has no data.
        view<Spinner>(R.id.spinnerAllPhases).setSelection(1, false)
        awaitToast("Ni podatkov za to fenofazo!")
        // the last toast is the phase's own, after both requests
        waitUntil("three toasts") { ShadowToast.shownToastCount() == 3 }
        assertTrue(current === phases)
        // leaving the app puts the spinner back on the prompt, which is no phase to fetch
        controller.pause()
        idleFor(500)
        // The spinner is back on the prompt, position 0, and no fourth toast came, because the
        // prompt fetches nothing.
        assertEquals(0, app.currentPhasePosition)
        assertEquals(3, ShadowToast.shownToastCount())
    }

    @Test
    fun pestsThatAreNoValidJsonToastAndTheScreenStays() = withOneMore("skodljivci", 0, { addProperty("potiSlik", "/slike/skodljivec.png") }) {
        start()
        val phases = awaitScreen<FragmentAllPhases>()
        view<Spinner>(R.id.spinnerAllPhases).setSelection(6, false)
        awaitToast("Napaka pri formatiranju JSON")
        assertTrue(current === phases)
    }

    @Test
    fun phaseDatesFallInThisYearAndADecemberJanuaryPhaseStartsTheYearBefore() {
        start()
        awaitScreen<FragmentAllPhases>()
        // Expected dates are built from the current year, as the app builds them.
        val year = LocalDate.now().year
        // "15 November" to "15 Februar"
        assertEquals(LocalDate.of(year - 1, 11, 15), app.allPhases[0].phaseLocalDateStart)
        assertEquals(LocalDate.of(year, 2, 15), app.allPhases[0].phaseLocalDateEnd)
        // "1 April" to "10 April"
        assertEquals(LocalDate.of(year, 4, 1), app.allPhases[3].phaseLocalDateStart)
        assertEquals(LocalDate.of(year, 4, 10), app.allPhases[3].phaseLocalDateEnd)
    }

    /**
     * The copy of phase 3 loses its end: its start stays, its end is null, and the spinner still
     * lists every phase.
     */
    @Test
    fun aPhaseWithoutAnEndDateKeepsItsStartAndThePhasesShow() = withOneMore("fenofaze", 3, { remove("konec_fenofaze") }) {
        start()
        awaitScreen<FragmentAllPhases>()
        assertEquals(backend.data["fenofaze"].asJsonArray.size() + 1, spinnerRows().size)
        assertEquals(LocalDate.of(LocalDate.now().year, 4, 1), app.allPhases.last().phaseLocalDateStart)
        assertNull(app.allPhases.last().phaseLocalDateEnd)
    }

    @Test
    fun aMonthNameMissingFromTheTableGivesTheLatestDatesAndAToast() = withOneMore("fenofaze", 2, { addProperty("konec_fenofaze", "31 Marca") }) {
        start()
        awaitScreen<FragmentAllPhases>()
        awaitToast("Napaka pri procesiranju datumov fenofaz")
        assertEquals(LocalDate.MAX, app.allPhases.last().phaseLocalDateStart)
        assertEquals(LocalDate.MAX, app.allPhases.last().phaseLocalDateEnd)
    }
}
