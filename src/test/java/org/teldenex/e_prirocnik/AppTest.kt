package org.teldenex.e_prirocnik

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import backend.BackendServer
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import java.net.URI
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.teldenex.e_prirocnik.fragments.FragmentAllPhases
import org.teldenex.e_prirocnik.fragments.FragmentPest
import org.teldenex.e_prirocnik.fragments.FragmentPestsInPhase

/** Starts the app as the device would, against the server stand-in at the address the build gives. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val backend = BackendServer()
        private var http: HttpServer? = null

        fun serverUp(up: Boolean) {
            if (up && http == null) http = backend.start(URI(ApplicationEPrirocnik.BASE_URL).port)
            if (!up) http = http?.let { it.stop(0); null }
        }
    }

    /** What would end the app on a device: exceptions that nothing caught, on any thread. */
    private val uncaught = java.util.Collections.synchronizedList(mutableListOf<Throwable>())

    @Before
    fun serverUp() {
        serverUp(true)
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
    }

    @After
    fun nothingUncaught() = assertEquals(emptyList<Throwable>(), uncaught)

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val app get() = activity.app

    fun start(): MainActivity {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "org.teldenex.e_prirocnik.com.squareup.picasso")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Lets time pass on the main looper until the condition holds, while the app's background work goes on. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Lets this much time pass, as waitUntil does. */
    fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitUntil("$millis ms") { System.currentTimeMillis() > end }
    }

    val current: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.cl_for_fragments)

    inline fun <reified T : Fragment> awaitScreen(): T {
        waitUntil(T::class.java.simpleName) { current is T && current!!.view != null }
        return current as T
    }

    fun <T : Fragment> show(fragment: T): T {
        activity.replaceFragment(fragment)
        waitUntil(fragment.javaClass.simpleName) { current === fragment && fragment.view != null }
        return fragment
    }

    fun awaitToast(text: String) = waitUntil("toast $text") {
        ShadowToast.shownToastCount() > 0 && ShadowToast.getTextOfLatestToast().toString().startsWith(text)
    }

    fun <T : View> view(id: Int): T = current!!.requireView().findViewById(id)

    fun text(id: Int) = view<TextView>(id).text.toString()

    fun back() = activity.onBackPressedDispatcher.onBackPressed()

    /** Taps the row of a list that shows the text, as a person would. */
    fun tap(list: Int, text: String) {
        val rv = view<ViewGroup>(list)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { text in texts(it) }.performClick()
    }

    /** Starts the app and chooses the phase at this spinner position: its pests and monitorings show. */
    fun openPhase(phasePosition: Int) {
        start()
        awaitScreen<FragmentAllPhases>()
        // as a pick from the drop-down: Robolectric's shadow of setSelection(int) calls the listener once more
        view<Spinner>(R.id.spinnerAllPhases).setSelection(phasePosition, false)
        awaitScreen<FragmentPestsInPhase>()
    }

    /** Opens the pests of the phase at this spinner position, then the detail screen of one pest. */
    fun openPest(phasePosition: Int, pest: String): FragmentPest {
        openPhase(phasePosition)
        tap(R.id.rvPestsInPhase, pest)
        return awaitScreen()
    }

    /** The phase spinner's entries as AdapterAllPhases writes them, "name / BBCH" each. */
    fun spinnerRows(): List<String> {
        val spinner = view<Spinner>(R.id.spinnerAllPhases)
        return (0 until spinner.adapter.count).map { rows(spinner.adapter.getView(it, null, spinner) as ViewGroup).joinToString(" / ") }
    }

    /** The texts of a list's rows, one string per row. */
    fun rows(list: ViewGroup): List<String> = (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" | ") }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
