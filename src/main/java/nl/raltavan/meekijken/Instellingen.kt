package nl.raltavan.meekijken

import android.content.Context
import android.content.SharedPreferences

/**
 * De instellingen van de app. Vandaag één: het adres van de relayserver. Als er geen eigen adres is
 * ingevuld, gebruikt de app het ingebouwde adres. Opgeslagen in de telefoon zelf.
 */
class Instellingen(context: Context) {

    private val voorkeuren: SharedPreferences =
        context.getSharedPreferences("meekijken", Context.MODE_PRIVATE)

    /** De relayserver die de app gebruikt: jouw eigen adres, of het ingebouwde adres als je er niet een hebt. */
    fun relayUrl(): String =
        voorkeuren.getString(SLEUTEL_RELAY, null) ?: BuildConfig.RELAY_URL

    /** Bewaart je eigen relay-adres. Leeg maakt dat je weer het ingebouwde adres gebruikt. */
    fun zetRelayUrl(url: String?) {
        val schoon = url?.trim()
        voorkeuren.edit().apply {
            if (schoon.isNullOrBlank()) remove(SLEUTEL_RELAY) else putString(SLEUTEL_RELAY, schoon)
        }.apply()
    }

    /** True als de supporter zelf een relayserver heeft ingevuld. */
    fun isAangepast(): Boolean = voorkeuren.getString(SLEUTEL_RELAY, null) != null

    private companion object {
        const val SLEUTEL_RELAY = "relay_url"
    }
}
