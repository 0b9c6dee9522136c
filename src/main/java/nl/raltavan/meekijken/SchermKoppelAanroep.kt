/*
 * Validates the typed code and sets the shared Sessie to KOPPELEN, then asks Relay in a coroutine.
 * On success it stores the Koppeling and waits for consent; on failure it shows the relay's
 * message and returns to LEEG.
 */
package nl.raltavan.meekijken

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

data class SchermKoppelAanroep(
    val context: Context,
    val bereik: CoroutineScope,
    val codeState: MutableState<String>,
    val foutState: MutableState<String?>,
    val relay: Relay,
    val koppelingState: MutableState<Relay.Koppeling?>,
) : () -> Unit {
    override fun invoke() = schermKoppel(context, bereik, codeState, foutState, relay, koppelingState)
}

/** Koppelen met zes cijfers; de relay geeft de sessie of zegt wat er mis is. */
fun schermKoppel(
    context: Context, bereik: CoroutineScope, codeState: MutableState<String>, foutState: MutableState<String?>,
    relay: Relay, koppelingState: MutableState<Relay.Koppeling?>,
) {
    val code = codeState.value.trim()
    // After trimming, " 123456 " passes, while "12345" or "12a456" sets the error and returns
    // before Sessie changes.
    if (code.length != 6 || !code.all { it.isDigit() }) { foutState.value = context.getString(R.string.fout_code_lengte); return }
    // Clears an earlier error so only the new outcome shows.
    foutState.value = null
    Sessie.zet(Sessie.Stand.KOPPELEN)
    bereik.launch {
        when (val uitkomst = relay.koppel(code)) {
            is Relay.KoppelUitkomst.Gelukt -> with(uitkomst.koppeling) {
                koppelingState.value = this
                Sessie.zet(Sessie.Stand.WACHT_OP_TOESTEMMING, medewerker = medewerker, notitie = notitie)
            }
            is Relay.KoppelUitkomst.Mislukt -> { foutState.value = uitkomst.melding; Sessie.zet(Sessie.Stand.LEEG) }
        }
    }
}
