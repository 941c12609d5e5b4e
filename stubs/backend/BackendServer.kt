// Stand-in for the app's backend server, which can't be had here: a small HTTP server on the JDK's
// com.sun.net.httpserver that serves data.json and the images beside this file, filters pests and
// monitorings by phase and stores the outbreaks that are reported.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlin.math.abs

class BackendServer(private val dir: File = File("stubs/backend")) {
    /** fenofaze, skodljivci and monitoringi as in data.json; monitorings name their phases and pest. */
    val data: JsonObject = JsonParser.parseString(File(dir, "data.json").readText()).asJsonObject
    /** The reported outbreaks, each as {izbruh, monitoring, skodljivec}. */
    val outbreaks = mutableListOf<JsonObject>()

    fun start(port: Int): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            executor = Executors.newFixedThreadPool(4)
            start()
        }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/fenofaza/vsi/" -> send(exchange, 200, data["fenofaze"])
            path.startsWith("/skodljivci/vsiVFenofazi/") -> inPhase(exchange, "skodljivci") { pest, id ->
                pest["razvojniStadiji"].asJsonArray.any { it.asJsonObject.hasPhase(id) }
            }
            path.startsWith("/monitoring/vsiVFenofazi/") -> inPhase(exchange, "monitoringi") { m, id -> m.hasPhase(id) }
            path == "/izbruh" && exchange.requestMethod == "POST" -> report(exchange)
            path == "/izbruh" -> nearby(exchange)
            File(dir, path).isFile -> {
                val bytes = File(dir, path).readBytes()
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun JsonObject.hasPhase(id: Int) = get("idijFenofaz")?.asJsonArray?.any { it.asInt == id } == true

    private fun inPhase(exchange: HttpExchange, key: String, matches: (JsonObject, Int) -> Boolean) {
        val id = exchange.requestURI.path.substringAfterLast('/').toIntOrNull()
            ?: return exchange.sendResponseHeaders(400, -1)
        val found = JsonArray()
        data[key].asJsonArray.map { it.asJsonObject }.filter { matches(it, id) }.forEach(found::add)
        if (found.isEmpty) exchange.sendResponseHeaders(204, -1) else send(exchange, 200, found)
    }

    /** A stored outbreak of the same monitoring within 0.1 degree counts as already published: 200. */
    private fun report(exchange: HttpExchange) {
        val form = query(exchange.requestBody.readBytes().decodeToString())
        val lat = form["zemljepisna_sirina"]?.toDoubleOrNull()
        val lon = form["zemljepisna_dolzina"]?.toDoubleOrNull()
        val monitoring = data["monitoringi"].asJsonArray.map { it.asJsonObject }
            .firstOrNull { it["idmonitoring"]?.asInt == form["monitoringId"]?.toIntOrNull() }
        if (lat == null || lon == null || monitoring == null) return exchange.sendResponseHeaders(400, -1)
        val known = synchronized(outbreaks) {
            outbreaks.any { it["monitoring"] == monitoring && it.near(lat, lon) }.also { known ->
                if (!known) outbreaks += JsonObject().apply {
                    add("izbruh", JsonObject().apply {
                        addProperty("zemljepisna_sirina", lat.toString())
                        addProperty("zemljepisna_dolzina", lon.toString())
                        addProperty("datum_izbruha", form["datum_izbruha"])
                    })
                    add("monitoring", monitoring)
                    add("skodljivec", data["skodljivci"].asJsonArray.firstOrNull {
                        it.asJsonObject["idskodljivci"] == monitoring["idskodljivci"]
                    })
                }
            }
        }
        send(exchange, if (known) 200 else 201, JsonObject())
    }

    private fun nearby(exchange: HttpExchange) {
        val q = query(exchange.requestURI.rawQuery ?: "")
        val lat = q["lat"]?.toDoubleOrNull()
        val lon = q["lon"]?.toDoubleOrNull()
        if (lat == null || lon == null) return exchange.sendResponseHeaders(400, -1)
        val found = JsonArray()
        synchronized(outbreaks) { outbreaks.filter { it.near(lat, lon) }.forEach(found::add) }
        send(exchange, 200, found)
    }

    private fun JsonObject.near(lat: Double, lon: Double): Boolean {
        val izbruh = getAsJsonObject("izbruh")
        return abs(izbruh["zemljepisna_sirina"].asDouble - lat) < 0.1 &&
            abs(izbruh["zemljepisna_dolzina"].asDouble - lon) < 0.1
    }

    private fun query(text: String): Map<String, String> = text.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(exchange: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
