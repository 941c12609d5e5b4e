package org.teldenex.e_prirocnik

import android.widget.Spinner
import org.junit.Test
import org.teldenex.e_prirocnik.fragments.FragmentAllPhases

/** The README's start: the app on Robolectric against the server stand-in, printing its first screen. */
class StartApp : AppTest() {
    @Test
    fun showFirstScreen() {
        start()
        awaitScreen<FragmentAllPhases>()
        val spinner = view<Spinner>(R.id.spinnerAllPhases)
        println("${activity.title}: ${activity.javaClass.simpleName} shows ${current!!.javaClass.simpleName}")
        for (i in 0 until spinner.adapter.count) {
            println("  " + rows(spinner.adapter.getView(i, null, spinner) as android.view.ViewGroup).joinToString(", "))
        }
        println("  [${text(R.id.btnOpenSuggestedPhenoPhases)}]")
    }
}
