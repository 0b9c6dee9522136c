package nl.raltavan.meekijken

import android.app.Activity

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch
import nl.raltavan.meekijken.Sessie.Stand.*

/** Het hele scherm: één deel per stand van de sessie. */
@Composable
fun BasisApp() {
    val context = LocalContext.current
    val bereik = rememberCoroutineScope()
    val toestand by Sessie.toestand.collectAsState()
    val relay = remember { Relay(Instellingen(context).relayUrl()) }
    val codeState = remember { mutableStateOf("") }
    val foutState = remember { mutableStateOf<String?>(null) }
    val koppelingState = remember { mutableStateOf<Relay.Koppeling?>(null) }

    val codeUitLink by Sessie.codeUitLink.collectAsState()
    LaunchedEffect(codeUitLink) { Sessie.neemCodeUitLink()?.let { codeState.value = it } }

    val schermRecht = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { uitslag ->
        val k = koppelingState.value ?: return@rememberLauncherForActivityResult
        val recht = uitslag.data
        if (uitslag.resultCode == Activity.RESULT_OK && recht != null) DeelDienst.start(context, k, recht)
        else bereik.launch { schermRechtGeweigerd(relay, k, context) }
    }

    Column(Modifier.padding(24.dp)) {
        when (toestand.stand) {
            LEEG, KOPPELEN -> {
                Text(stringResource(R.string.uitleg_code))
                OutlinedTextField(
                    codeState.value, { codeState.value = it },
                    label = { Text(stringResource(R.string.label_code)) },
                )
                foutState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Knop(R.string.knop_koppelen, SchermKoppelAanroep(context, bereik, codeState, foutState, relay, koppelingState), toestand.stand == LEEG)
                Text(stringResource(R.string.versie, BuildConfig.VERSION_NAME))
            }
            WACHT_OP_TOESTEMMING -> {
                Titel(R.string.toestemming_titel)
                Text(stringResource(R.string.toestemming_medewerker, toestand.medewerker))
                if (toestand.notitie.isNotBlank()) Text(toestand.notitie)
                for (b in listOf(R.string.belofte_alleen_kijken, R.string.belofte_gevoelig, R.string.belofte_melding, R.string.belofte_stoppen)) Text(stringResource(b))
                Knop(R.string.knop_toestaan, SchermVraagAanroep(context, schermRecht))
                Knop(R.string.knop_weigeren, { bereik.launch { schermGeweigerd(relay, koppelingState.value, context) } })
            }
            ACTIEF -> {
                Titel(R.string.actief_titel)
                Text(
                    if (toestand.medewerker.isBlank()) stringResource(R.string.actief_uitleg)
                    else stringResource(R.string.actief_uitleg_met_naam, toestand.medewerker)
                )
                Text(toestand.melding)
                Knop(R.string.knop_stoppen_lang, { DeelDienst.stuur(context, DeelDienst.ACTIE_STOP) })
            }
            ONDERBROKEN -> {
                Titel(R.string.onderbroken_titel)
                Text(stringResource(R.string.onderbroken_uitleg))
                Knop(R.string.knop_hervatten, { DeelDienst.stuur(context, DeelDienst.ACTIE_HERVAT) })
                Knop(R.string.knop_stoppen, { DeelDienst.stuur(context, DeelDienst.ACTIE_STOP) })
            }
            GESTOPT -> {
                Titel(R.string.gestopt_titel)
                Text(stringResource(R.string.gestopt_uitleg))
                Text(toestand.melding)
                Knop(R.string.knop_opnieuw, { Sessie.herstel() })
            }
        }
    }
}

@Composable
private fun Titel(tekst: Int) = Text(stringResource(tekst), style = MaterialTheme.typography.titleLarge)

@Composable
private fun Knop(tekst: Int, opKlik: () -> Unit, aan: Boolean = true) = Button(opKlik, enabled = aan) { Text(stringResource(tekst)) }
