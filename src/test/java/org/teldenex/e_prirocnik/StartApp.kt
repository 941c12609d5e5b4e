package org.teldenex.e_prirocnik

import org.junit.Test
import org.teldenex.e_prirocnik.fragments.FragmentAllPhases

/** The README's start: the app on Robolectric against the server stand-in, printing its first screen. */
class StartApp : AppTest() {
    @Test
    fun showFirstScreen() {
        start()
        awaitScreen<FragmentAllPhases>()
        println("${activity.title}: ${activity.javaClass.simpleName} shows ${current!!.javaClass.simpleName}")
        spinnerRows().forEach { println("  $it") }
        println("  [${text(R.id.btnOpenSuggestedPhenoPhases)}]")
    }
}
