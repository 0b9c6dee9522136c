/*
 * Client for the relay's device API. `koppel` comes first: it posts the entered code with a
 * description of this device and returns the session id and token. Every later call needs that
 * pair: the POST helpers send the token as a header and the session in the body, and `luister`
 * reads the session's server-sent event stream on its own thread. The ICE server list is kept as
 * raw JSON in `Koppeling` and is turned into `IjsServer` objects later by the companion parser.
 */
package nl.raltavan.meekijken

import android.os.Build
import java.io.Closeable
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Praat met de meekijken-relay (`/api/apparaat/...`).
 */
class Relay(basisUrl: String) {
    /**
     * Trimming trailing slashes lets each path below start with "/" without producing a double
     * slash when the base URL ends in "/".
     */
    private val basis = basisUrl.trimEnd('/')
    /**
     * One client serves every request with 15-second timeouts; `luister` derives a copy of it that
     * has no read timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    data class Koppeling(
        val sessieId: String,
        val token: String,
        val ijsserversJson: String,
        val medewerker: String,
        val klantnaam: String,
        val notitie: String
    )

    /** Eén ICE-server zoals de relay hem teruggeeft. */
    data class IjsServer(val urls: List<String>, val gebruiker: String?, val wachtwoord: String?)

    /**
     * GEEN_VERBINDING is set only by the catch branch of `koppel`; ONBEKEND covers any rejection
     * whose "fout" value is not one of the three known codes.
     */
    enum class KoppelFout { CODE_ONBEKEND, CODE_VERLOPEN, TE_VEEL_POGINGEN, GEEN_VERBINDING, ONBEKEND }

    sealed class KoppelUitkomst {
        data class Gelukt(val koppeling: Koppeling) : KoppelUitkomst()
        data class Mislukt(val fout: KoppelFout, val melding: String) : KoppelUitkomst()
    }

    /**
     * The Build fields can be null, so each falls back to a string: "onbekend" for the model and
     * an empty string for the others.
     */
    private fun apparaatJson(): JSONObject {
        val d = JSONObject()
        d.put("model", Build.MODEL ?: "onbekend")
        d.put("fabrikant", Build.MANUFACTURER ?: "")
        d.put("androidVersie", Build.VERSION.RELEASE ?: "")
        d.put("appVersie", BuildConfig.VERSION_NAME)
        d.put("naam", Build.DEVICE ?: "")
        return d
    }

    /**
     * Runs the blocking call on the IO dispatcher and always returns an outcome; exceptions raised
     * inside the try never reach the caller.
     */
    suspend fun koppel(code: String): KoppelUitkomst = withContext(Dispatchers.IO) {
        val body = JSONObject()
        body.put("code", code)
        body.put("apparaat", apparaatJson())
        try {
            val verzoek = Request.Builder()
                .url("$basis/api/apparaat/koppel")
                .post(body.toString().toRequestBody(jsonType))
                .build()
            client.newCall(verzoek).execute().use { antwoord ->
                val tekst = antwoord.body?.string() ?: ""
                if (!antwoord.isSuccessful) {
                    // An error body that is not JSON, or has no "fout" field, yields an empty
                    // string. That selects ONBEKEND with a message that includes the HTTP status,
                    // so a 500 gives "Koppelen lukte niet (500)."
                    val fout = runCatching { JSONObject(tekst).optString("fout") }.getOrDefault("")
                    val keus = when (fout) {
                        "code_onbekend" -> KoppelFout.CODE_ONBEKEND
                        "code_verlopen" -> KoppelFout.CODE_VERLOPEN
                        "te_veel_pogingen" -> KoppelFout.TE_VEEL_POGINGEN
                        else -> KoppelFout.ONBEKEND
                    }
                    val melding = when (fout) {
                        "code_onbekend" -> "Deze code kennen we niet. Controleer de zes cijfers en probeer het opnieuw."
                        "code_verlopen" -> "Deze code is verlopen. Vraag de servicedesk om een nieuwe."
                        "te_veel_pogingen" -> "Te veel pogingen. Wacht een paar minuten en probeer het dan opnieuw."
                        else -> "Koppelen lukte niet (${antwoord.code})."
                    }
                    return@withContext KoppelUitkomst.Mislukt(keus, melding)
                }
                // getString throws when sessieId or token is absent, and the catch below then
                // reports GEEN_VERBINDING. A missing ijsservers array becomes "[]", and the text
                // fields become empty strings.
                val j = JSONObject(tekst)
                KoppelUitkomst.Gelukt(
                    Koppeling(
                        sessieId = j.getString("sessieId"),
                        token = j.getString("token"),
                        ijsserversJson = j.optJSONArray("ijsservers")?.toString() ?: "[]",
                        medewerker = j.optString("medewerker"),
                        klantnaam = j.optString("klantnaam"),
                        notitie = j.optString("notitie")
                    )
                )
            }
        } catch (e: Exception) {
            // Network errors, timeouts and JSON parse failures all end here with the same
            // connection message.
            KoppelUitkomst.Mislukt(
                KoppelFout.GEEN_VERBINDING,
                "Geen verbinding met de servicedesk. Controleer of dit apparaat internet heeft."
            )
        }
    }

    /**
     * Adds "sessie" to the caller's body object, so each wrapper passes a new JSONObject. The
     * result is true only for a 2xx status; a rejection and an exception both give false.
     */
    private suspend fun post(pad: String, sessieId: String, token: String, body: JSONObject): Boolean =
        withContext(Dispatchers.IO) {
            body.put("sessie", sessieId)
            try {
                val verzoek = Request.Builder()
                    .url("$basis$pad")
                    .header("X-Apparaat-Token", token)
                    .post(body.toString().toRequestBody(jsonType))
                    .build()
                client.newCall(verzoek).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                false
            }
        }

    suspend fun meldToestemming(sessieId: String, token: String, akkoord: Boolean): Boolean =
        post("/api/apparaat/toestemming", sessieId, token, JSONObject().put("akkoord", akkoord))

    /**
     * The signalling message is nested under "bericht" rather than sent as the top-level body.
     */
    suspend fun stuurSignaal(sessieId: String, token: String, bericht: JSONObject): Boolean =
        post("/api/apparaat/signal", sessieId, token, JSONObject().put("bericht", bericht))

    suspend fun stop(sessieId: String, token: String): Boolean =
        post("/api/apparaat/stop", sessieId, token, JSONObject())

    /**
     * Luister op de SSE-stream. [opBericht] krijgt elk JSON-bericht; [opFout]
     * wordt aangeroepen als de stream wegvalt of geweigerd wordt.
     * Sluit af met [Closeable.close].
     */
    fun luister(
        sessieId: String,
        token: String,
        opBericht: (JSONObject) -> Unit,
        opFout: (String) -> Unit
    ): Closeable {
        val verzoek = Request.Builder()
            .url("$basis/api/apparaat/events?sessie=$sessieId")
            .header("X-Apparaat-Token", token)
            .header("Accept", "text/event-stream")
            .build()
        // de SSE-stream mag oneindig blijven staan
        val oproep = client.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build().newCall(verzoek)
        // execute blocks until the stream ends, so it runs on a separate thread, and both
        // callbacks are called on that thread.
        thread(name = "relay-sse") {
            try {
                oproep.execute().use { antwoord ->
                    if (!antwoord.isSuccessful) {
                        opFout("De servicedesk verbrak de sessie (${antwoord.code}).")
                        return@thread
                    }
                    // A response without a body reports an error and ends the thread without
                    // reading.
                    val bron = antwoord.body?.source() ?: run {
                        opFout("Lege verbinding met de servicedesk.")
                        return@thread
                    }
                    // Reading stops at end of stream (readUtf8Line returns null) or after cancel;
                    // a cancel during a blocking read throws instead and lands in the catch.
                    while (!oproep.isCanceled()) {
                        val regel = bron.readUtf8Line() ?: break
                        if (regel.startsWith("data: ")) {
                            val nuttig = regel.removePrefix("data: ").trim()
                            if (nuttig.isNotEmpty()) {
                                // Each "data:" line is parsed on its own, and a line that is not
                                // valid JSON is dropped without calling opFout.
                                runCatching { JSONObject(nuttig) }.onSuccess(opBericht)
                            }
                        }
                        // regels voor id:/event:/comment-keepalive vallen weg
                    }
                }
            } catch (e: Exception) {
                // After `close()` the cancellation exception is expected, so the error callback is
                // suppressed.
                if (!oproep.isCanceled()) opFout("Verbinding met de servicedesk verbroken.")
            }
        }
        // Closing cancels the call, which ends the read loop and the thread.
        return Closeable { oproep.cancel() }
    }

    companion object {
        /** Zet de ijsservers-JSON van de relay om naar een lijst [IjsServer]s. */
        fun leesIjsserversUitJson(json: String?): List<IjsServer> {
            // Null, blank or unparsable input gives an empty list rather than an error.
            if (json.isNullOrBlank()) return emptyList()
            val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
            val lijst = mutableListOf<IjsServer>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // "urls" may be a single string or an array. A string becomes a one-element list,
                // and any other non-array value becomes its toString().
                val u = o.get("urls")
                val urls = when (u) {
                    is JSONArray -> (0 until u.length()).map { u.getString(it) }
                    else -> listOf(u.toString())
                }
                lijst.add(
                    IjsServer(
                        urls = urls,
                        gebruiker = o.optString("username").takeIf { it.isNotBlank() },
                        wachtwoord = o.optString("credential").takeIf { it.isNotBlank() }
                    )
                )
            }
            return lijst
        }
    }
}
