package nl.raltavan.meekijken

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private data class SchermKoppelAanroep(
    val context: Context,
    val bereik: CoroutineScope,
    val codeState: MutableState<String>,
    val foutState: MutableState<String?>,
    val relay: Relay,
    val koppelingState: MutableState<Relay.Koppeling?>,
) : () -> Unit {
    override fun invoke() = schermKoppel(context, bereik, codeState, foutState, relay, koppelingState)
}
