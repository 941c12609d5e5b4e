/*
 * Keeps shared data for the app on the Application instance and fetches text from a backend over
 * HTTP GET. The lists of phases, pests and monitorings, along with their position counters, live
 * here so any component holding the Application can read or replace them. onCreate sets the lists
 * to empty so the lateinit fields are readable before any fetch. makeRequest runs a GET through
 * the one shared CIO client and returns either the body text or an empty string after showing a
 * toast.
 */
package org.teldenex.e_prirocnik

import android.app.Application
import android.util.Log
import android.widget.Toast
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.endpoint
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.logging.DEFAULT
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import java.nio.channels.UnresolvedAddressException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.teldenex.e_prirocnik.pojos.Fenofaze
import org.teldenex.e_prirocnik.pojos.Monitoring
import org.teldenex.e_prirocnik.pojos.Skodljivec

class ApplicationEPrirocnik: Application() {
    lateinit var allPhases: ArrayList<Fenofaze>
    var currentPhasePosition = 0
    lateinit var currentPests: ArrayList<Skodljivec>
    var currentPestPosition = 0

    var currentKoristniPosition = 0
    lateinit var currentMonitorings: ArrayList<Monitoring>
    var currentMonitoringPosition = 0
    companion object{
        // the server's address: the JVM system property e_prirocnik.baseUrl, else the default
        val BASE_URL: String = System.getProperty("e_prirocnik.baseUrl", "https://api.example")
        /**
         * BASE_URL is read once, when the companion object is initialized, so these URLs do not
         * change if the system property is set later.
         */
        val URL_ALL_PHASES = "$BASE_URL/fenofaza/vsi/"
        val URL_PESTS_IN_PHASE = "$BASE_URL/skodljivci/vsiVFenofazi/"
        val URL_MONITORINGS_IN_PHASE = "$BASE_URL/monitoring/vsiVFenofazi/"
    }

    override fun onCreate() {
        super.onCreate()
        // Reading these lateinit lists before onCreate runs throws
        // UninitializedPropertyAccessException.
        allPhases = arrayListOf()
        currentPests = arrayListOf()
        currentMonitorings = arrayListOf()
    }

    suspend fun makeRequest(link: String): String {
        try{
            // The client property is set by its initializer when the Application is constructed,
            // so it is ready before any call to makeRequest.
            val request = HttpStatement(HttpRequestBuilder().apply {
                url(link)
                method = HttpMethod.Get
            }, client)

            val response = request.execute()
            // The inner returns leave the function directly, so only the else branch supplies the
            // value of the outer return. A status of 204 or 504 is reported as no data for the
            // phase.
            return if (response.status.value == 204 || response.status.value == 504) {
                // Toasts must be shown on the main thread, so the code switches to
                // Dispatchers.Main while the suspend call can keep running elsewhere.
                withContext(Dispatchers.Main){
                    Toast.makeText(baseContext, "Ni podatkov za to fenofazo!", Toast.LENGTH_SHORT).show()
                }
                return ""
            }
            else if (response.status.value == 400) {
                withContext(Dispatchers.Main){
                    Toast.makeText(baseContext, "Napaka pri pridobivanju zahteve!", Toast.LENGTH_SHORT).show()
                }
                return ""
            }
            else{
                // Any other status, such as 404 or 500, returns its body as text without a toast.
                response.bodyAsText()
            }
        } catch (ex: UnresolvedAddressException) {
            Log.d("NAPAKA", "Napaka neznani naslov ${ex.message}")
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    baseContext,
                    "Napaka neznani naslov ${ex.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (ex: ConnectTimeoutException) {
            withContext(Dispatchers.Main){
                Toast.makeText(baseContext, "Čas povezave je potekel!", Toast.LENGTH_SHORT).show()
            }
        } catch (ex: HttpRequestTimeoutException) {
            println("NAPAKA: ${ex.message}")
            withContext(Dispatchers.Main){
                Toast.makeText(baseContext, "Čas zahteve je potekel!", Toast.LENGTH_SHORT).show()
            }
        } catch (ex: Exception) {
            // This catch is last, so the more specific handlers above take precedence over it.
            println("NAPAKA: ${ex.message}")
            withContext(Dispatchers.Main){
                Toast.makeText(baseContext, "Neznana napaka pri pošiljanju zahteve! ${ex.message}", Toast.LENGTH_SHORT).show()
            }
        }
        // Reached only after a caught exception. An empty result can mean no data, a 400 status or
        // any failure, and callers cannot tell these apart.
        return ""
    }


    val client: HttpClient = HttpClient(CIO) {
        install(Logging){
            logger = Logger.DEFAULT
            level = LogLevel.HEADERS
            filter { request ->
                // samo zapise za zahteve, ki vsebujejo dani host
                request.url.host.contains(BASE_URL.substringAfter("://"))
            }
        }
        engine{
            //nastavljiva maksimalna stevilo povezav
            this.maxConnectionsCount = 1000
            endpoint{
                maxConnectionsPerRoute = 100
                pipelineMaxSize = 2000
                // Times are in milliseconds. A connection can make up to five connect attempts,
                // each limited to 5000 ms.
                keepAliveTime = 50000
                connectTimeout = 5000
                connectAttempts = 5
            }
        }

    }
}
