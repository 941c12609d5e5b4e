/*
 * Shows the app's screens as fragments and loads their data from the server. At startup it fetches
 * all phenological phases with a GET request, converts each phase's "day month" text into
 * LocalDate values and then shows FragmentAllPhases. At the same time it asks for location
 * permission, and once a location is known it fetches outbreaks near that location once and shows
 * one dialog per outbreak. fetchDataInSpecificPhase loads the pests and monitorings of a chosen
 * phase into the application object and switches to FragmentPestsInPhase. Results pass through
 * ApplicationEPrirocnik fields: allPhases, currentPests and currentMonitorings.
 */
package org.teldenex.e_prirocnik

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.ContextThemeWrapper
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod

import java.nio.channels.UnresolvedAddressException
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.teldenex.e_prirocnik.fragments.FragmentAllPhases
import org.teldenex.e_prirocnik.fragments.FragmentPestsInPhase
import org.teldenex.e_prirocnik.pojos.Fenofaze
import org.teldenex.e_prirocnik.pojos.IzbruhMonitoringSkodljivec
import org.teldenex.e_prirocnik.pojos.Monitoring
import org.teldenex.e_prirocnik.pojos.Skodljivec

class MainActivity : AppCompatActivity() {

    private lateinit var mainScrollView: NestedScrollView
    lateinit var fusedLocationClient: FusedLocationProviderClient
    lateinit var app: ApplicationEPrirocnik

    /**
     * Holds the result of the last check in updateOrRequestPermission, true only when fine and
     * coarse location are both granted.
     */
    private var locationPermissionGranted = false
    /**
     * Set before the outbreak request starts, so nearby outbreaks are fetched at most once per
     * activity instance, even if that request fails.
     */
    private var hasOutbreakBeenShown = false
    /**
     * Registered in init before updateOrRequestPermission calls launch on it, because launching an
     * unregistered launcher is not possible.
     */
    private lateinit var permissionsLauncher: ActivityResultLauncher<Array<String>>

    /**
     * Stays null until the fused provider returns a cached fix; fetchNearbyOutbreaks only shows a
     * toast while it is null.
     */
    private var lastKnownLocation: Location? = null

    /**
     * Maps Slovenian month names to two-digit month numbers for getCorrectDateString; a name not
     * in the map gives null, which ends up inside the date text and makes parsing fail.
     */
    private var monthsConversion: HashMap<String, String> = hashMapOf(
        "Januar" to "01", "Februar" to "02", "Marec" to "03",
        "April" to "04", "Maj" to "05", "Junij" to "06",
        "Julij" to "07", "Avgust" to "08", "September" to "09",
        "Oktober" to "10", "November" to "11", "December" to "12",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library requires, so the splash screen
        // is shown while the layout is set up.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        init()
    }

    /**
     * Starts the phase download first, then sets up the permission flow, then tries the location
     * lookup right away for when permission was already granted.
     */
    private fun init() {

        // referene na enote vmesnika
        mainScrollView = findViewById(R.id.mainScrollView)
        // referene na globalno aplikacijo
        app = (application as ApplicationEPrirocnik)

        getAllPhases()

        permissionsLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            when {
                // The request always contains both location permissions, so all of them must be
                // granted before the location lookup starts; any denial shows the settings dialog.
                permissions.entries.all { it.value } -> {
                    println("imamo dovoljenje")
                    this.checkIfLocationIsKnownAndStartOutbreakFetching()
                }
                else -> {
                    println("nimamo dovoljenje")
                    this.showPermissionDialog()
                }
            }
        }

        updateOrRequestPermission()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // This direct call covers the case where permission already exists and the launcher is
        // never used; without permission the check inside does nothing.
        checkIfLocationIsKnownAndStartOutbreakFetching()

    }

    /**
     * Both permissions are checked inside the method, so the lint warning about lastLocation is
     * suppressed.
     */
    @SuppressLint("MissingPermission")
    private fun checkIfLocationIsKnownAndStartOutbreakFetching() {
        if (ActivityCompat.checkSelfPermission(
                baseContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                baseContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // lastLocation only returns a cached fix and may be null, for example when no fix is
            // cached; then nothing happens, the flag stays false and a later call can try again.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                println("trenutna lokacija $location")
                location?.apply {
                    lastKnownLocation = location
                    if (!hasOutbreakBeenShown) {
                        hasOutbreakBeenShown = true
                        fetchNearbyOutbreaks()
                    }
                }
            }
        }
    }

    /**
     * Builds one dismissable Material dialog; the neutral button only closes it.
     */
    private fun showOutbreakDialog(pestSloName : String) {
        MaterialAlertDialogBuilder(
            this,
            com.google.android.material.R.style.Theme_Material3_Light_Dialog_Alert
        )
            .setTitle("Izbruh $pestSloName v bližini")
            .setMessage("V vaši bliži so drugi sadjarji zabeležili izbruh " + pestSloName + ", bodite pozorni na zdravstveno stanje vašega sadovnjaka.")
            .setNeutralButton("Zapri") { dialog, which ->
            }
            .show()
    }

    /**
     * Sends the current latitude and longitude as query parameters and expects a JSON array of
     * outbreaks in return.
     */
    private fun fetchNearbyOutbreaks() {
        if (lastKnownLocation != null) {
            // Runs on the main dispatcher, so the dialogs and toasts below are already on the UI
            // thread.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val url =
                        "${ApplicationEPrirocnik.BASE_URL}/izbruh?lat=${lastKnownLocation!!.latitude}&lon=${lastKnownLocation!!.longitude}"
                    val responseString = app.makeRequest(url)

                    val izbruhi =
                        Gson().fromJson(responseString, Array<IzbruhMonitoringSkodljivec>::class.java)

                    runOnUiThread {
                        // Shows one dialog per outbreak, so several outbreaks open several dialogs
                        // stacked on top of each other; an empty array shows nothing.
                        izbruhi.forEach {
                            // An outbreak with no pest or no Slovenian name still shows a dialog,
                            // with an empty name in the text.
                            showOutbreakDialog(it.skodljivec?.slovenskoIme ?: "")
                        }
                    }
                } catch (e: Exception) {
                    println("NAPAKA: " + e.message)
                    runOnUiThread {
                        Toast.makeText(
                            baseContext,
                            "Napaka pri pridobivanju izbruhov!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

            }
        } else {
            Toast.makeText(
                baseContext,
                "Ne moremo pridobite lokacije, zato ne moremo prikaziti izbruhov.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Requests fine and coarse location together, and only when at least one is missing; the
     * answer arrives in the callback registered in init.
     */
    private fun updateOrRequestPermission() {
        locationPermissionGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

        val permissionRequest: MutableList<String> = ArrayList()

        if (!locationPermissionGranted) {
            permissionRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
            permissionRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        // With both permissions granted the list stays empty and no system prompt is shown.
        if (permissionRequest.isNotEmpty()) {

            permissionsLauncher.launch(permissionRequest.toTypedArray())

        }
    }

    /**
     * Shown after a denial, because the system may no longer show its own prompt; the positive
     * button sends the user to the settings page of this app.
     */
    private fun showPermissionDialog() {
        val alertDialogBuilder = AlertDialog.Builder(
            ContextThemeWrapper(
                this, androidx.appcompat.R.style.Base_Theme_AppCompat_Dialog
            )
        )
        alertDialogBuilder.setTitle("Potrebujemo dovoljenja")
        alertDialogBuilder.setMessage("Lokacijsko dovoljenje je priporočeno za deljenjem informacije o okužbi z okoliškimi sadjarji")
        alertDialogBuilder.setPositiveButton("Dovoli") { dialogInterface: DialogInterface, it: Int ->
            dialogInterface.cancel()
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            )
            // The settings screen is opened as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A "package:" URI with this app's package name makes the settings action open the
            // details page of this app.
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }
        alertDialogBuilder.setNegativeButton("Prekliči") { dialogInterface: DialogInterface, it: Int ->
            dialogInterface.dismiss()
        }
        alertDialogBuilder.show()
    }

    /**
     * Fills phaseLocalDateStart and phaseLocalDateEnd for every phase in app.allPhases, always
     * using the current year.
     */
    private fun addLocalDateTimeToPhases() {

        // Runs on the IO coroutine from getAllPhases, which is why the toast below is posted with
        // runOnUiThread.
        for (fenofaze in app.allPhases) {
            try {

                fenofaze.phaseLocalDateStart =
                    fenofaze.zacetekFenofaze?.let { getCorrectDateString(it) }
                fenofaze.phaseLocalDateEnd =
                    fenofaze.konecFenofaze?.let { getCorrectDateString(it) }

                // primer Dec. in Jan
                if ((fenofaze.phaseLocalDateEnd?.let { fenofaze.phaseLocalDateStart?.compareTo(it) }
                        ?: 0) > 0
                ) {
                    // odštejemo eno leto
                    fenofaze.phaseLocalDateStart =
                        fenofaze.phaseLocalDateStart?.minusYears(1)
                }

            } catch (e: DateTimeParseException) {
                // A phase whose dates cannot be parsed gets LocalDate.MAX for both ends, so it
                // still has non-null dates, and the loop goes on with the next phase.
                fenofaze.phaseLocalDateStart = LocalDate.MAX
                fenofaze.phaseLocalDateEnd = LocalDate.MAX
                runOnUiThread {
                    Toast.makeText(
                        baseContext,
                        "Napaka pri procesiranju datumov fenofaz",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Expects text such as "5 Marec": the day is padded to two digits and the month name is mapped
     * to its number, giving "<current year>-03-05" in ISO form.
     */
    private fun getCorrectDateString(inputDateString: String): LocalDate {
        val currentYear = Calendar.getInstance()[Calendar.YEAR]
        val dayAndMonth: List<String> = inputDateString.split(" ")
        val day2Digits: String =
            if (dayAndMonth[0].length == 2) dayAndMonth[0] else ("0" + dayAndMonth[0])
        // LocalDate.parse throws DateTimeParseException for an unknown month or an impossible day,
        // and addLocalDateTimeToPhases catches it.
        return LocalDate.parse("$currentYear-${monthsConversion[dayAndMonth[1]]}-$day2Digits")
    }

    /**
     * Called from outside this class with the phase the user chose; the two requests run one after
     * the other on a background coroutine.
     */
    fun fetchDataInSpecificPhase(chosenPhase: Fenofaze) {
        /* Async funkcionalnost */
        GlobalScope.launch(Dispatchers.IO) {
            println("id izbrane fenofaze: " + chosenPhase.idfenofaza + " URL: " + ApplicationEPrirocnik.URL_PESTS_IN_PHASE + chosenPhase.idfenofaza)
            val strPests: String =
                withContext(Dispatchers.Default) { app.makeRequest(ApplicationEPrirocnik.URL_PESTS_IN_PHASE + chosenPhase.idfenofaza) }
            val strMonitoring: String =
                withContext(Dispatchers.Default) { app.makeRequest(ApplicationEPrirocnik.URL_MONITORINGS_IN_PHASE + chosenPhase.idfenofaza) }
            // An empty body or an empty JSON object from either endpoint counts as "no data", and
            // the current fragment stays on screen.
            if ((strPests.isEmpty()) || (strMonitoring.isEmpty()) || (strPests == "{}") || (strMonitoring == "{}")) {
                /* Toast prikažemo na UI niti */
                runOnUiThread {
                    Toast.makeText(
                        baseContext,
                        "Ni podatkov za to fenofazo!",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            } else {
                println("monitoring link: " + ApplicationEPrirocnik.URL_MONITORINGS_IN_PHASE + chosenPhase.idfenofaza + " str: " + strMonitoring)
                try {
                    val arrPests = Gson().fromJson(strPests, Array<Skodljivec>::class.java)
                    // Both lists are assigned only after pests and monitorings parse, so a parse
                    // failure leaves the previous pests and monitorings in place.
                    val arrMonitoring = Gson().fromJson(strMonitoring, Array<Monitoring>::class.java)
                    /* Vse škodljivce iz fenofaze zapišemo v ArrayList 😄 */
                    app.currentPests = arrPests.toCollection(ArrayList())
                    /* Vse monitoringe iz fenofaze zapišemo v ArrayList 😄 */
                    app.currentMonitorings = arrMonitoring.toCollection(ArrayList())
                    // The fragment is replaced only after both lists are stored, and on the UI
                    // thread, as fragment transactions require.
                    runOnUiThread { replaceFragment(FragmentPestsInPhase()) }
                } catch (exe: JsonSyntaxException) {
                    runOnUiThread {
                        Toast.makeText(
                            baseContext,
                            "Napaka pri formatiranju JSON za monitoringe!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

    }

    /**
     * Scrolls the shared scroll view back to the top so the new fragment is not shown scrolled
     * down. The fragment is added to the back stack, so Back returns to the previous screen.
     * Callers on background threads switch to the main thread first.
     */
    fun replaceFragment(fragment: Fragment) {
        mainScrollView.scrollTo(0, 0)
        val ft =
            supportFragmentManager.beginTransaction()
        ft.replace(R.id.cl_for_fragments, fragment)
        ft.setReorderingAllowed(true)
        ft.addToBackStack("")
        ft.commit()
    }

    /**
     * Uses the shared client from the application object directly instead of makeRequest, so
     * errors from this request reach the specific catch blocks below.
     */
    private fun getAllPhases() {

        GlobalScope.launch(Dispatchers.IO) {
            try {
                Log.d("KLIC", "Http klic")
                val response =
                    HttpStatement(
                        HttpRequestBuilder().apply {
                            url(ApplicationEPrirocnik.URL_ALL_PHASES)
                            method = HttpMethod.Get
                        },
                        app.client
                    ).execute()

                val replyJsonStringFetchAllPhases: String = response.bodyAsText()

                val arrAllPhases =
                    Gson().fromJson(replyJsonStringFetchAllPhases, Array<Fenofaze>::class.java)

                app.allPhases = arrAllPhases.toCollection(ArrayList())

                // Dates are computed before the fragment is created, so phaseLocalDateStart and
                // phaseLocalDateEnd are already filled in app.allPhases when FragmentAllPhases is
                // shown.
                addLocalDateTimeToPhases()
                withContext(Dispatchers.Main) { replaceFragment(FragmentAllPhases()) }

            } catch (e: UnresolvedAddressException) {
                Log.d("NAPAKA", "Napaka neznani naslov " + e.message)
                withContext(Dispatchers.Main) {
                    Toast.makeText(baseContext, "Napaka neznani naslov " + e.message, Toast.LENGTH_SHORT)
                        .show()
                }
            } catch (e: ConnectTimeoutException) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(baseContext, "Čas povezave je potekel!", Toast.LENGTH_SHORT)
                        .show()
                }
                Log.d("NAPAKA", "Napaka čas " + e.message)
            } catch (e: Exception) {
                Log.d("NAPAKA", "Napaka " + e.message)
                withContext(Dispatchers.Main) {
                    Toast.makeText(baseContext, "Neznana napaka pri pošiljanju zahteve! " + e.message, Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

}
