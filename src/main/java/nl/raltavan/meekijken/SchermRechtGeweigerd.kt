package nl.raltavan.meekijken

import android.content.Context

/** Geen toestemming voor het opnemen van het scherm: meld dit aan de server en zet de sessie op gestopt. */
suspend fun schermRechtGeweigerd(
    relay: Relay,
    k: Relay.Koppeling,
    context: Context,
) {
    relay.meldToestemming(k.sessieId, k.token, false)
    Sessie.zet(Sessie.Stand.GESTOPT, melding = context.getString(R.string.melding_geweigerd))
}
