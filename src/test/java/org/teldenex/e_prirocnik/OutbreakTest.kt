/*
 * Covers the monitoring screen: how a value typed into its threshold field is judged, the report
 * dialog an exceeded value can raise, and how outbreak reports reach the /izbruh endpoint of
 * BackendServer. Also covers the nearby-outbreak dialogs and the location permission flow at
 * start. Each test sets the reporting choice with storedChoice and the device location with
 * locatedAt before it opens the screen. The backend is a companion value shared by all tests, so
 * collected outbreaks pile up across tests, and reportedAt filters them by the latitude each test
 * uses. Dialogs and toasts are read from Robolectric's shadows, and ShadowDialog.reset comes
 * before waiting for a fresh dialog.
 */
package org.teldenex.e_prirocnik

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.teldenex.e_prirocnik.fragments.FragmentMonitoring

/** Spinner position 6 is "Cvetenje"; 4 "Zeleni brsti". Each test reports at a place of its own. */
class OutbreakTest : AppTest() {
    /**
     * Key of the stored reporting choice. The tests use the values neDovoli, enkratDovoli and
     * vednoDovoli, or no value at all.
     */
    private val choiceKey = stringPreferencesKey("dskAlwaysSendOutbreaks")

    /** The app's DataStore "settings", which keeps the reporting choice. */
    @Suppress("UNCHECKED_CAST")
    private fun settings(): DataStore<Preferences> = FragmentMonitoring.Companion::class.java
        .getMethod("access\$getDataStore", FragmentMonitoring.Companion::class.java, Context::class.java)
        .invoke(null, FragmentMonitoring.Companion, RuntimeEnvironment.getApplication()) as DataStore<Preferences>

    /**
     * The getter blocks the test thread for the first value of the settings flow and gives null
     * when the key is absent. Setting null removes the key, and the exceedingAsks and neDovoli
     * tests show that the screen then asks.
     */
    private var storedChoice: String?
        get() = runBlocking { settings().data.first()[choiceKey] }
        set(value) = runBlocking { settings().edit { if (value == null) it.remove(choiceKey) else it[choiceKey] = value }; Unit }

    /** Both location permissions granted, as the person would at the device's prompt, and a last location. */
    private fun locatedAt(lat: Double?, lon: Double = 14.5) {
        val app = RuntimeEnvironment.getApplication()
        // Both permissions are granted even when lat is null. That way the no-location test
        // reaches the missing-location path instead of a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // With a latitude, a GPS last known location is set and stamped with the current time.
        // With null, none is set.
        if (lat != null) shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() })
    }

    private fun openMonitoring(phasePosition: Int, description: String): FragmentMonitoring {
        openPhase(phasePosition)
        tap(R.id.rvMonitoringsInPhase, description)
        return awaitScreen()
    }

    /**
     * setText replaces the whole field, so each call gives one fresh value. The screen reacts to
     * the text change with no further action.
     */
    private fun enter(value: String) = view<TextInputEditText>(R.id.etPragSkodljivosti).setText(value)

    private val threshold get() = view<TextInputLayout>(R.id.tilPragSkodljivosti)

    /**
     * Polls until the latest dialog is showing, then asserts its title through appcompat's
     * alertTitle view. The cast fails when that dialog is not an AlertDialog.
     */
    private fun awaitDialog(title: String): AlertDialog {
        waitUntil("dialog $title") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(title, dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        return dialog
    }

    private fun reportDialogChoice(button: Int) {
        val dialog = awaitDialog(activity.getString(R.string.dialog_porocanje_naslov))
        dialog.getButton(button).performClick()
    }

    @Test
    fun monitoringShowsItsDetailsAndTheThresholdJudgesTheValue() {
        // With neDovoli stored, exceeding the threshold below raises no report dialog during this
        // test.
        storedChoice = "neDovoli"
        openMonitoring(6, "Štetje metuljev na feromonskih vabah")
        assertEquals("Jabolčni zavijač", text(R.id.tvOrganizemName))
        assertEquals("Štetje metuljev na feromonskih vabah", text(R.id.tvMonitoringDesc))
        assertEquals("Vabe pregledujemo dvakrat tedensko.", text(R.id.tvMonitoringOpombe))
        assertEquals(1, view<RecyclerView>(R.id.rvMonitoringImages).childCount)
        assertEquals("metuljev na vabo na teden", threshold.helperText)
        // 4.5 is under the threshold: the helper text adds that sentence in green, with a check
        // icon.
        enter("4.5")
        assertEquals("metuljev na vabo na teden. Prag škodljivosti ni presežen", threshold.helperText)
        assertEquals(Color.GREEN, threshold.helperTextCurrentTextColor)
        assertEquals(R.drawable.ic_baseline_check_24, shadowOf(threshold.endIconDrawable).createdFromResId)
        // 5 already counts as exceeded, so the threshold lies above 4.5 and no higher than 5. The
        // sentence turns red, with a cancel icon.
        enter("5")
        assertEquals("metuljev na vabo na teden. Prag škodljivosti je presežen", threshold.helperText)
        assertEquals(Color.RED, threshold.helperTextCurrentTextColor)
        assertEquals(R.drawable.ic_baseline_cancel_24, shadowOf(threshold.endIconDrawable).createdFromResId)
        // A comma decimal is not taken as a number here, so the helper falls back to the unit
        // alone, in black.
        enter("5,5")
        assertEquals("metuljev na vabo na teden", threshold.helperText)
        assertEquals(Color.BLACK, threshold.helperTextCurrentTextColor)
    }

    @Test
    fun aUnitOfSlashHidesTheThreshold() {
        // Position 4 has a monitoring whose unit is "/", which hides the whole threshold field and
        // its label.
        openMonitoring(4, "Pregled zimskih jajčec na dvoletnem lesu")
        assertEquals(View.GONE, threshold.visibility)
        assertEquals(View.GONE, view<View>(R.id.tvPragSkodljivostiIme).visibility)
    }

    /**
     * Picks this test's outbreaks out of everything the shared server collected. The filter holds
     * the list's own lock so it does not run while another holder of that lock changes the list.
     */
    private fun reportedAt(lat: Double) = synchronized(backend.outbreaks) {
        backend.outbreaks.filter { it["izbruh"].asJsonObject["zemljepisna_sirina"].asDouble == lat }
    }

    @Test
    fun exceedingAsksAndDovoliEnkratReportsTheOutbreakAndAsksAgain() {
        // No stored choice, so exceeding the threshold must open the dialog.
        storedChoice = null
        locatedAt(46.0)
        openMonitoring(6, "Štetje metuljev na feromonskih vabah")
        enter("7")
        val dialog = awaitDialog("Poročanje o izbruhu")
        assertEquals(listOf("Ne dovoli", "Dovoli enkrat", "Dovoli vedno"),
            listOf(DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)
                .map { dialog.getButton(it).text.toString() })
        // The negative button is "Dovoli enkrat". It sends this one report and stores
        // enkratDovoli.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        awaitToast("Uspešno objavili izbruh!")
        assertEquals("enkratDovoli", storedChoice)
        val outbreak = reportedAt(46.0).single()
        assertEquals(1, outbreak["monitoring"].asJsonObject["idmonitoring"].asInt)
        assertEquals(14.5, outbreak["izbruh"].asJsonObject["zemljepisna_dolzina"].asDouble, 0.0)
        // reset clears the recorded dialogs, so the next awaitDialog waits for a new dialog
        // instead of finding the old one.
        ShadowDialog.reset()
        // Going under the threshold and over it again asks once more, because a one-time choice
        // does not carry over to the next exceedance.
        enter("4")
        enter("8")
        awaitDialog("Poročanje o izbruhu")
    }

    @Test
    fun neDovoliStoresTheChoiceAndSendsNothing() {
        storedChoice = null
        locatedAt(47.0)
        openMonitoring(6, "Štetje metuljev na feromonskih vabah")
        enter("7")
        reportDialogChoice(DialogInterface.BUTTON_NEUTRAL)
        // The choice is polled, as it is only written some time after the click.
        waitUntil("the choice stored") { storedChoice == "neDovoli" }
        ShadowDialog.reset()
        enter("4")
        enter("8")
        // Half a second is given for anything to appear. No dialog, report or toast may follow.
        idleFor(500)
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(reportedAt(47.0).isEmpty())
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun dovoliVednoReportsAndThenReportsWithoutAsking() {
        storedChoice = null
        locatedAt(48.0)
        openMonitoring(6, "Štetje metuljev na feromonskih vabah")
        enter("7")
        reportDialogChoice(DialogInterface.BUTTON_POSITIVE)
        awaitToast("Uspešno objavili izbruh!")
        assertEquals("vednoDovoli", storedChoice)
        // a digit more, still over the threshold, reports nothing more
        view<TextInputEditText>(R.id.etPragSkodljivosti).append("0")
        idleFor(500)
        // The single toast is still the first report's; the extra digit raised none.
        assertEquals(1, ShadowToast.shownToastCount())
        ShadowDialog.reset()
        // With vednoDovoli, exceeding again after dropping below sends nothing new. The server
        // still holds a single report at 48.0 and no dialog appears, only the toast checked next.
        enter("4")
        enter("8")
        awaitToast("Izbruh škodljivega organizma v okolici je že objavljen.")
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(1, reportedAt(48.0).size)
    }

    @Test
    fun withoutALastLocationTheReportTellsSo() {
        // vednoDovoli skips the dialog. With no last location set, the report stops at the
        // location toast.
        storedChoice = "vednoDovoli"
        locatedAt(null)
        openMonitoring(6, "Štetje metuljev na feromonskih vabah")
        enter("7")
        awaitToast("Lokacija ni podana, ne moremo objaviti izbruha.")
    }

    @Test
    fun aReportThatCannotBeSentTellsSo() {
        storedChoice = "vednoDovoli"
        locatedAt(50.0)
        openMonitoring(6, "Štetje metuljev na feromonskih vabah")
        // The server is stopped only after the screen has loaded, so just the report's request
        // fails. serverUp(true) in the next @Before starts it again, because the stop leaves http
        // null.
        serverUp(false)
        enter("7")
        awaitToast("Neznani status pri dodajanju izbruha.")
    }

    @Test
    fun leavingTheScreenWhileTheReportIsSentStillTellsItsOutcome() {
        storedChoice = "vednoDovoli"
        locatedAt(51.0)
        openMonitoring(6, "Štetje metuljev na feromonskih vabah")
        enter("7")
        // Leaving right after the value starts a report still ends in the success toast, and the
        // server holds the report.
        back()
        awaitToast("Uspešno objavili izbruh!")
        assertEquals(1, reportedAt(51.0).size)
    }

    @Test
    fun aMonitoringWithoutIdTellsSo() {
        storedChoice = "vednoDovoli"
        locatedAt(49.0)
        // This monitoring at position 4 has no id, so the report ends in the toast checked below.
        openMonitoring(4, "Pregled listnih rozet")
        enter("7")
        awaitToast("Ni podan ID monitoringa")
    }

    /**
     * Posts an outbreak to the server as a form body, outside the app, and expects 201. It seeds
     * outbreaks that exist before the app starts.
     */
    private fun report(monitoringId: Int, lat: Double) {
        val connection = URL("${ApplicationEPrirocnik.BASE_URL}/izbruh").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            it.write("zemljepisna_sirina=$lat&zemljepisna_dolzina=14.5&monitoringId=$monitoringId&datum_izbruha=2026-05-01+10%3A00%3A00".toByteArray())
        }
        assertEquals(201, connection.responseCode)
    }

    @Test
    fun outbreaksNearbyAreShownAtStartAndThoseFarAwayAreNot() {
        // One outbreak at latitude 45.0, close to the device at 45.02, and one at 35.0, far away.
        report(2, 45.0)
        report(1, 35.0)
        locatedAt(45.02)
        start()
        awaitDialog("Izbruh Krvava uš v bližini")
        // Exactly one dialog is shown. The far outbreak raises none, and neither do the outbreaks
        // other tests posted at latitudes 46 to 51.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun locationPermissionIsRequestedAndARefusalExplainsAndLeadsToTheSettings() {
        start()
        // At start the activity asks for both location permissions at once.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions.toSet())
        shadowOf(activity).nextStartedActivity // the system's permission prompt
        val denied = IntArray(2) { android.content.pm.PackageManager.PERMISSION_DENIED }
        // Passing both as denied to the result callback, as the prompt would on refusal, opens the
        // explanation dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        var dialog = awaitDialog("Potrebujemo dovoljenja")
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil("the dialog closed") { !dialog.isShowing }
        // A second refusal must open a new dialog, told apart from the closed one by identity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        waitUntil("a second dialog") { ShadowDialog.getLatestDialog() !== dialog }
        dialog = awaitDialog("Potrebujemo dovoljenja")
        // The positive button opens this package's app details in the system settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the settings") { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.fromParts("package", "org.teldenex.e_prirocnik", null), intent.data)
    }
}
