/*
 * Starts the app with BackendServer stopped and checks three things: the activity comes up with
 * its layout and the app theme, shows the request-failure toast, and keeps running with no
 * fragment placed.
 */
package org.teldenex.e_prirocnik

import android.util.TypedValue
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startsFromTheManifestAndToastsWhileTheServerIsDown() {
        serverUp(false)
        start()
        // the splash theme gave way to the Material3 app theme
        assertTrue(activity.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimaryContainer, TypedValue(), true))
        assertNotNull(activity.findViewById(R.id.mainScrollView))
        assertNotNull(activity.findViewById(R.id.cl_for_fragments))
        awaitToast("Neznana napaka pri pošiljanju zahteve!")
        assertFalse(activity.isFinishing)
        // The failed first request leaves the fragment container empty.
        assertNull(current)
    }
}
