// Stand-in van de relay op 127.0.0.1: de aanroepen van Relay.kt, en de kant van de servicedesk voor runs en tests.
package nl.raltavan.meekijken

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.*
import org.json.JSONArray
import org.json.JSONObject

class RelayStandIn : AutoCloseable {
    class DeskSessie(val code: String, val antwoord: JSONObject, val verlooptOp: Long) {
        val id = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString()
        @Volatile var gekoppeld = false
        @Volatile var akkoord: Boolean? = null
        @Volatile var gestopt = false
        val signalen = CopyOnWriteArrayList<JSONObject>()
        val stroom = LinkedBlockingQueue<String>() // "" verbreekt de stroom
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val sessies = ConcurrentHashMap<String, DeskSessie>()
    @Volatile private var foutePogingen = 0
    val adres get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/api/apparaat/") { runCatching { it.behandel() }; it.close() }
        server.start()
    }

    fun maakSessie(medewerker: String, notitie: String = "", klantnaam: String = "", ijsservers: String = "[]", geldigMs: Long = 600_000): DeskSessie {
        val code = generateSequence { "%06d".format((0..999_999).random()) }.first { !sessies.containsKey(it) }
        val j = JSONObject().put("medewerker", medewerker).put("notitie", notitie).put("klantnaam", klantnaam).put("ijsservers", JSONArray(ijsservers))
        return DeskSessie(code, j, System.currentTimeMillis() + geldigMs).also { sessies[code] = it }
    }

    fun stuur(s: DeskSessie, bericht: JSONObject) = s.stroom.add(bericht.toString())
    fun verbreek(s: DeskSessie) = s.stroom.add("")
    fun stop(s: DeskSessie) { s.gestopt = true; stuur(s, JSONObject().put("type", "stop")) }

    private fun HttpExchange.behandel() {
        val pad = requestURI.path.substringAfterLast('/')
        val body = JSONObject(requestBody.readBytes().decodeToString().ifEmpty { "{}" })
        if (pad == "koppel") return koppel(body.getString("code"))
        val id = requestURI.query?.removePrefix("sessie=") ?: body["sessie"]
        val s = sessies.values.find { it.gekoppeld && it.id == id } ?: return schrijf(404, null)
        if (requestHeaders.getFirst("X-Apparaat-Token") != s.token) return schrijf(401, null)
        when (pad) {
            "toestemming" -> s.akkoord = body.getBoolean("akkoord")
            "signal" -> s.signalen.add(body.getJSONObject("bericht"))
            "stop" -> { s.gestopt = true; verbreek(s) }
            "events" -> { // te grote lengte: verbreken is een echte breuk
                sendResponseHeaders(200, 1L shl 40)
                var regel = ": verbonden"
                while (regel != "data: ") { responseBody.run { write("$regel\n\n".toByteArray()); flush() }; regel = "data: " + s.stroom.take() }
                return
            }
        }
        schrijf(200, null)
    }

    private fun HttpExchange.koppel(code: String) {
        val s = sessies[code]
        when {
            foutePogingen >= MAX_FOUTE_POGINGEN -> schrijf(429, "te_veel_pogingen")
            s == null -> { foutePogingen++; schrijf(404, "code_onbekend") }
            s.gekoppeld || System.currentTimeMillis() > s.verlooptOp -> schrijf(410, "code_verlopen")
            else -> { s.gekoppeld = true; schrijf(200, null, s.antwoord.put("sessieId", s.id).put("token", s.token)) }
        }
    }

    private fun HttpExchange.schrijf(status: Int, fout: String?, j: JSONObject = JSONObject().put("fout", fout)) =
        j.toString().toByteArray().let { sendResponseHeaders(status, it.size.toLong()); responseBody.write(it) }

    override fun close() = server.stop(0)

    companion object { const val MAX_FOUTE_POGINGEN = 5 }
}
