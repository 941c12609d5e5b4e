package org.teldenex.e_prirocnik.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.ktor.client.request.forms.submitForm
import io.ktor.http.parameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import org.teldenex.e_prirocnik.ApplicationEPrirocnik
import org.teldenex.e_prirocnik.MainActivity
import org.teldenex.e_prirocnik.R
import org.teldenex.e_prirocnik.adapters.AdapterImages
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class FragmentMonitoring : Fragment() {
    private lateinit var tilPragSkodljivosti: TextInputLayout
    private lateinit var etPragSkodljivosti: TextInputEditText
    private lateinit var tvPragSkodljivostiIme: TextView
    lateinit var lastKnownLocation: Location


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Listen to back button presses
        requireActivity().onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                // Back pops this fragment's back stack entry at once instead of using the default
                // back handling.
                override fun handleOnBackPressed() {
                    // Handle back button presses here
                    requireActivity().supportFragmentManager.popBackStackImmediate()
                }
            })

        // setup main activity and check for location permission
        mainActivity = requireActivity() as MainActivity

        // A location is requested only if both fine and coarse permissions are already granted. No
        // permission is requested here.
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            // The listener fires later. Until it does, or if the location is null,
            // lastKnownLocation stays uninitialized.
            mainActivity.fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                // Got last known location. In some rare situations this can be null.
                println("trenutna lokacija $location")
                if (location != null) {
                    lastKnownLocation = location
                }
            }

        }


    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_monitoring, container, false)

        // currentMonitorings and currentMonitoringPosition must point to a valid entry before this
        // view is created. Every lookup below indexes into them directly.
        app = requireActivity().application as ApplicationEPrirocnik

        tvMonitoringOpombe = v.findViewById(R.id.tvMonitoringOpombe)
        tvOrganizemName = v.findViewById(R.id.tvOrganizemName)
        tvMonitoringDesc = v.findViewById(R.id.tvMonitoringDesc)
        tilPragSkodljivosti = v.findViewById(R.id.tilPragSkodljivosti)
        etPragSkodljivosti = v.findViewById(R.id.etPragSkodljivosti)
        tvPragSkodljivostiIme = v.findViewById(R.id.tvPragSkodljivostiIme)

        // set name of studied organisem
        tvOrganizemName.text =
            app.currentMonitorings[app.currentMonitoringPosition].organisemName

        val besednaEnota =
            app.currentMonitorings[app.currentMonitoringPosition].besednaEnota
        println("besedna enota: ${besednaEnota}")
        // "/" marks a monitoring without a numeric unit. The threshold input and its label are
        // then hidden and no watcher is attached.
        if (besednaEnota == "/") {
            tilPragSkodljivosti.visibility = View.GONE
            tvPragSkodljivostiIme.visibility = View.GONE
        } else {
            tilPragSkodljivosti.helperText = besednaEnota
            if (besednaEnota == "/") {
                tilPragSkodljivosti.isEnabled = false
            }
            tilPragSkodljivosti.setHelperTextColor(
                ColorStateList.valueOf(
                    Color.BLACK
                )
            )
            etPragSkodljivosti.addTextChangedListener(object : TextWatcher {
                // whether the value entered so far is over the threshold, so that it is reported once
                private var pragPresezen = false

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                    // ob ne praznem vnosu ponastavimo besedilo pomoci na enoto
                    if (s.toString().trim().isNotEmpty()) {
                        tilPragSkodljivosti.helperText = besednaEnota

                    }
                }

                // This runs on every edit, but only a change from a value under minPrag (or no
                // number) to one at or above it calls doOutbreakReporting. Typing "120" over a min
                // of 10 reports once, at "12".
                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    try {
                        // ob vnosu v edit text preverimo, ali je prag skodljivosti presežen
                        println("prag škodljivosti: ${etPragSkodljivosti.text}")
                        // toFloat accepts "2.5" but throws on "", "-" or "2,5". Those inputs land
                        // in the catch below and leave only the black helper color.
                        val vnesenPrag = etPragSkodljivosti.text.toString().toFloat()
                        val minPrag =
                            app.currentMonitorings[app.currentMonitoringPosition].stevilcnaEnotaMin?.toFloat()
                                ?: 0f
                        val maxPrag =
                            app.currentMonitorings[app.currentMonitoringPosition].stevilcnaEnotaMax?.toFloat()
                                ?: 100f
                        // max se uporablja samo za izpis, privzeto 100 ce v bazi ni nastavljen

                        println("vnesen prag: ${vnesenPrag} min: $minPrag max: $maxPrag")
                        // A value equal to minPrag takes the else branch and counts as exceeded.
                        // For example, with min 5 an input of 5 turns red and starts reporting.
                        // Only min decides; max never does.
                        if (vnesenPrag < minPrag) {
                            pragPresezen = false
                            tilPragSkodljivosti.setHelperTextColor(
                                ColorStateList.valueOf(
                                    Color.GREEN
                                )
                            )
                            tilPragSkodljivosti.helperText =
                                "${besednaEnota}. Prag škodljivosti ni presežen"
                            tilPragSkodljivosti.setEndIconDrawable(
                                R.drawable.ic_baseline_check_24
                            )

                        } else {
                            tilPragSkodljivosti.setHelperTextColor(
                                ColorStateList.valueOf(
                                    Color.RED
                                )
                            )
                            tilPragSkodljivosti.helperText =
                                "${besednaEnota}. Prag škodljivosti je presežen"
                            tilPragSkodljivosti.setEndIconDrawable(
                                R.drawable.ic_baseline_cancel_24
                            )
                            // vrednost je čez prag škodljivosti, sprožimo poročanje o izbruhu
                            if (!pragPresezen) doOutbreakReporting()
                            pragPresezen = true
                        }
                    } catch (e: java.lang.NumberFormatException) {
                        pragPresezen = false
                        // ignoriramo ce se tu zgodi napaka in to vidimo na ne vnovcenem vnosu v edit text, ne potrebeujemo posebej komunicirati tega uporabniku
                        tilPragSkodljivosti.setHelperTextColor(
                            ColorStateList.valueOf(
                                Color.BLACK
                            )
                        )
                    }
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })

        }

        // showing images of monitoring which are located inside the monitoring
        rvMonitoringImages = v.findViewById(R.id.rvMonitoringImages)
        // The adapter receives the whole monitoring entry rather than a list of images.
        adapterImages = AdapterImages(
            monitoring = app.currentMonitorings[app.currentMonitoringPosition]
        )
        rvMonitoringImages.adapter = adapterImages
        rvMonitoringImages.layoutManager = LinearLayoutManager(
            context, LinearLayoutManager.HORIZONTAL, false
        )

        // set description and remarks of monitoring
        tvMonitoringDesc.text =
            app.currentMonitorings[app.currentMonitoringPosition].opis
        tvMonitoringOpombe.text =
            app.currentMonitorings[app.currentMonitoringPosition].opombe


        return v
    }


    private fun showReportingPermissionDialog() {

        context?.let {
            MaterialAlertDialogBuilder(it)
                .setTitle(resources.getString(R.string.dialog_porocanje_naslov))
                .setMessage(resources.getString(R.string.dialog_porocanje_vsebina))
                .setNeutralButton(resources.getString(R.string.dialog_porocanje_ne_dovoli)) { dialog, which ->

                    // ne dovoli opcija je izbrana, torej izbruha ne pošiljamo in to shranimo v preference
                    val job = GlobalScope.launch(Dispatchers.IO) {
                        saveToDataStore("neDovoli")
                    }
                    // treba pocakati da je shranjevanje prefferences datastora konec
                    CoroutineScope(Dispatchers.Main).launch {
                        job.join() // This will suspend until the job is done
                    }

                }
                .setNegativeButton(resources.getString(R.string.dialog_porocanje_dovoli_enkrat)) { dialog, which ->

                    // dovoli opcija je izbrana za enkrat
                    // pošlji v bazo obvestilo o izbruhu in izpiši kaj se je zgodilo
                    val job = GlobalScope.launch(Dispatchers.IO) {
                        saveToDataStore("enkratDovoli")
                    }

                    // treba počakati da je shranjevanje v store koncano
                    CoroutineScope(Dispatchers.Main).launch {
                        job.join() // This will suspend until the job is done
                        handleOutbreakSendingAndResponse()

                    }


                }
                .setPositiveButton(resources.getString(R.string.dialog_porocanje_dovoli_vedno)) { dialog, which ->
                    // pošlji v bazo obvestilo o izbruhu in izpiši kaj se je zgodilo
                    // sinhroniziramo korutine
                    val job = GlobalScope.launch(Dispatchers.IO) {
                        saveToDataStore("vednoDovoli")
                    }
                    // treba pocakati da je shranjevanje v store koncano
                    CoroutineScope(Dispatchers.Main).launch {
                        job.join() // This will suspend until the job is done
                        handleOutbreakSendingAndResponse()
                    }


                }

                .show()
        }
    }

    suspend fun saveToDataStore(value: String) {
        // A detached fragment has no context, so the choice is silently not stored.
        context?.let {
            it.dataStore.edit { settings ->
                settings[DSK_ALWAYS_SEND_PF] = value
            }
        }
    }


    // klic funkcij za izbruh, uporabnik je v monitoringu vnesel vrednost nad pragom škodljivosti
    private fun doOutbreakReporting() {
        // pridobimo odgovor iz datastora glede dovoljenja poročanja o izbruhu pragu škodljivosti
        val okOptionValueInStore = runBlocking {
            // This blocks the calling thread, here the UI thread, until DataStore delivers its
            // first snapshot. With no context it yields "", which is treated as no choice made
            // yet.
            context?.let {
                return@runBlocking it.dataStore.data.first()[DSK_ALWAYS_SEND_PF] ?: ""
            } ?: ""
        }
        println("klic funkcije za izbruhe ${okOptionValueInStore}")

        // ce ni vrednosti ali je bilo dovoljeno le enkrat, uporabnika vprasamo z dialogom
        if (okOptionValueInStore == "" || okOptionValueInStore == "enkratDovoli") {
            showReportingPermissionDialog()
        }
        // ce je vedno dovoli, izbruh posljemo avtomatsko
        if (okOptionValueInStore == "vednoDovoli") {
            // pošlji v bazo obvestilo o izbruhu in izpiši kaj se je zgodilo
            CoroutineScope(Dispatchers.Main).launch {
                handleOutbreakSendingAndResponse()
            }
        }
    }


    /**
     * This shows toasts, so it is always launched on Dispatchers.Main. They are made with the
     * application, so they show also when the person has left this screen meanwhile.
     */
    suspend fun handleOutbreakSendingAndResponse() {
        val result =
            sendOutbreakWebRequest(app.currentMonitorings[app.currentMonitoringPosition].idmonitoring ?: -1)
        when (result) {

            OutbreakResponse.CREATED -> {
                Toast.makeText(app, "Uspešno objavili izbruh!", Toast.LENGTH_SHORT).show()
            }
            OutbreakResponse.LOCATION_NOT_KNOWN -> {
                Toast.makeText(app, "Lokacija ni podana, ne moremo objaviti izbruha.", Toast.LENGTH_SHORT).show()
            }
            OutbreakResponse.ALREADY_EXISTS -> {
                Toast.makeText(app, "Izbruh škodljivega organizma v okolici je že objavljen.", Toast.LENGTH_SHORT).show()

            }
            OutbreakResponse.NO_MONITORING_ID -> {
                Toast.makeText(app, "Ni podan ID monitoringa", Toast.LENGTH_SHORT).show()

            }
            OutbreakResponse.UNKNOWN_STATUS -> {
                Toast.makeText(app, "Neznani status pri dodajanju izbruha.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The checks run in this order: the id first, then the location, and only then the network
     * request.
     */
    private suspend fun sendOutbreakWebRequest(idMonitoring: Int): OutbreakResponse {
        if (idMonitoring == -1) {
            // ID monitoringa ni podan
            return OutbreakResponse.NO_MONITORING_ID
        }
        // brez lokacije izbruha ne moremo poslati
        if (!::lastKnownLocation.isInitialized) {
            return OutbreakResponse.LOCATION_NOT_KNOWN
        }
        var result:OutbreakResponse = OutbreakResponse.UNKNOWN_STATUS

        // The result is written inside this job, so the join below must finish before it is read.
        // Any status other than 201 or 200 stays UNKNOWN_STATUS, as does a request that fails.
        val job = CoroutineScope(Dispatchers.Main).launch {

            val urlString = "${ApplicationEPrirocnik.BASE_URL}/izbruh"

            // posljemo izbruh na streznik
            val response = try {
                app.client.submitForm(
                    url = urlString,
                    formParameters = parameters {
                        append("zemljepisna_sirina", lastKnownLocation.latitude.toString())
                        append("zemljepisna_dolzina", lastKnownLocation.longitude.toString())
                        append("monitoringId", idMonitoring.toString())
                        // This is the device's local time with no zone or offset, formatted as
                        // "yyyy-MM-dd HH:mm:ss".
                        val currentDateTime =
                            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        append("datum_izbruha", currentDateTime)
                    }
                )
            } catch (e: Exception) {
                println("NAPAKA: ${e.message}")
                return@launch
            }

            println("odziv: ${response.status.value}")
            // 201 means the outbreak was created. 200 means a nearby outbreak is already
            // published.
            if(response.status.value == 201){
                result = OutbreakResponse.CREATED
            }else if(response.status.value == 200){
                result = OutbreakResponse.ALREADY_EXISTS
            }
        }

        job.join()
        println("odziv zunaj: $result")
        return result


    }

    private lateinit var app: ApplicationEPrirocnik
    private lateinit var mainActivity: MainActivity
    private lateinit var tvMonitoringOpombe: TextView
    private lateinit var tvOrganizemName: TextView
    private lateinit var tvMonitoringDesc: TextView
    private lateinit var adapterImages: AdapterImages
    private lateinit var rvMonitoringImages: RecyclerView

    //preference dataStore
    companion object {
        // za label z nastavitev shrani kako je nastavljen
        private val DSK_ALWAYS_SEND = "dskAlwaysSendOutbreaks"
        private val DSK_ALWAYS_SEND_PF = stringPreferencesKey(DSK_ALWAYS_SEND)
        /**
         * A single delegate for the "settings" file lives in the companion object, so every
         * instance of this fragment shares one DataStore for that file.
         */
        private val Context.dataStore: DataStore<Preferences> by preferencesDataStore("settings")
    }
}
