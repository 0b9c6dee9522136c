package nl.raltavan.meekijken

import android.content.Context

/** Geweigerd: meld dat aan de server als er een koppeling is, en zet de sessie op gestopt. */
suspend fun schermGeweigerd(
    relay: Relay,
    k: Relay.Koppeling?,
    context: Context,
) {
    k?.let { relay.meldToestemming(it.sessieId, it.token, false) }
    Sessie.zet(Sessie.Stand.GESTOPT, melding = context.getString(R.string.melding_geweigerd))
}
