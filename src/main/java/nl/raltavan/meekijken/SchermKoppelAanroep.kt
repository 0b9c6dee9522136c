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
    foutState.value = if (code.length == 6 && code.all { it.isDigit() }) null else context.getString(R.string.fout_code_lengte)
    if (foutState.value != null) return
    Sessie.zet(Sessie.Stand.KOPPELEN)
    bereik.launch {
        val uitkomst = relay.koppel(code)
        val k = (uitkomst as? Relay.KoppelUitkomst.Gelukt)?.koppeling.also { koppelingState.value = it }
        foutState.value = (uitkomst as? Relay.KoppelUitkomst.Mislukt)?.melding
        Sessie.zet(if (k == null) Sessie.Stand.LEEG else Sessie.Stand.WACHT_OP_TOESTEMMING, medewerker = k?.medewerker, notitie = k?.notitie)
    }
}
