package nl.raltavan.meekijken

import android.app.*
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import nl.raltavan.meekijken.R.string.*
import nl.raltavan.meekijken.Relay.KoppelFout.*
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.PeerConnectionState.*
import org.webrtc.ScreenCapturerAndroid

@RunWith(AndroidJUnit4::class)
class MeekijkenTest {
    @get:Rule val scherm = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val relay = RelayStandIn()
    private val s = relay.maakSessie("Sanne", notitie = "Printer stuk")
    private lateinit var activiteit: Activity
    private val dienst by lazy { Robolectric.buildService(DeelDienst::class.java, shadowOf(app).nextStartedService).create() }
    private val meldingen get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun begin() { Sessie.herstel(); Instellingen(app).zetRelayUrl(relay.adres) }
    @After fun einde() = relay.close()

    private fun t(id: Int, vararg a: Any) = app.getString(id, *a)
    private fun wacht(klaar: () -> Boolean) = scherm.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); klaar() }
    private fun zie(vararg x: Any) = x.forEach { wacht { scherm.onAllNodesWithText(if (it is Int) t(it) else "$it", it is String).fetchSemanticsNodes().any() } }
    private fun tik(id: Int) = scherm.onNodeWithText(t(id)).performClick()
    private fun link(code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://relay-server.example/?code=$code"))
    private fun open(i: Intent = Intent()) = Robolectric.buildActivity(MainActivity::class.java, i).setup().also { activiteit = it.get() }
    private fun koppel() { open(link(s.code)); tik(knop_koppelen); zie(knop_weigeren) }
    private fun recht(uitslag: Int) = shadowOf(activiteit).run { receiveResult(nextStartedActivityForResult.intent, uitslag, Intent()) }
    private fun opdracht(i: Intent = shadowOf(app).nextStartedService) = dienst.withIntent(i).startCommand(0, 0)
    private fun aanbod() = s.signalen.count { it["type"] == "offer" }
    private fun melding() = meldingen.allNotifications.single()
    private fun verbind() {
        for (type in listOf("answer", "ice")) relay.stuur(s, JSONObject("""{"type":"$type","sdp":"v=0","candidate":"c","sdpMid":"0","sdpMLineIndex":0}"""))
        zie(melding_actief)
    }

    private fun deel() {
        koppel(); tik(knop_toestaan); recht(Activity.RESULT_OK); opdracht(dienst.intent)
        wacht { aanbod() == 1 }; zie(melding_verbinden); verbind()
    }

    private fun gestopt(reden: Int) {
        zie(gestopt_titel, reden)
        assertFalse(ScreenCapturerAndroid.laatste!!.neemtOp)
        assertEquals(CLOSED, PeerConnection.laatste!!.connectionState())
        wacht { shadowOf(dienst.get()).isStoppedBySelf && s.gestopt }
    }

    @Test fun voorbeeld() { open(link(s.code)); println(scherm.onRoot().printToString()) }

    @Test fun startschermEnKoppelLink() {
        val a = open(); zie(label_code, uitleg_code, knop_koppelen, t(versie, BuildConfig.VERSION_NAME))
        a.newIntent(link("12-34-56")); zie("123456")
        a.newIntent(link("12345")); zie("123456")
    }

    @Test fun koppelenToestemmingWeigeren() {
        koppel()
        zie(toestemming_titel, belofte_alleen_kijken, belofte_gevoelig, belofte_melding, belofte_stoppen, t(toestemming_medewerker, "Sanne"), "Printer stuk")
        tik(knop_weigeren); zie(gestopt_uitleg, melding_geweigerd)
        assertEquals(false, s.akkoord)
        tik(knop_opnieuw); zie(uitleg_code)
    }

    @Test fun foutBijKoppelen() {
        open()
        for ((code, fout) in listOf("12345" to fout_code_lengte, "000000" to "Deze code kennen we niet")) {
            scherm.onNodeWithText(t(label_code)).performTextReplacement(code)
            tik(knop_koppelen); zie(fout)
        }
    }

    @Test fun androidWeigertOpname() {
        koppel(); tik(knop_toestaan); recht(Activity.RESULT_CANCELED)
        zie(melding_geweigerd); wacht { s.akkoord == false }
    }

    @Test fun delenTotDeKlantStopt() {
        deel()
        wacht { s.akkoord!! && s.signalen.any { it["type"] == "ice" } && Sessie.toestand.value.beeldLoopt }
        zie(actief_titel, t(actief_uitleg_met_naam, "Sanne"))
        assertEquals(t(kanaal_naam) + t(melding_titel), "${meldingen.notificationChannels[0].name}${melding().extras[Notification.EXTRA_TITLE]}")
        tik(knop_stoppen_lang) // de stopknop in de melding geeft dezelfde opdracht
        assertTrue(shadowOf(app).peekNextStartedService().filterEquals(shadowOf(melding().actions[0].actionIntent).savedIntent))
        opdracht(); gestopt(melding_gestopt_klant)
        ScreenCapturerAndroid.laatste!!.stopDoorAndroid() // niet nog eens
        zie(melding_gestopt_klant)
    }

    @Test fun servicedeskStopt() { deel(); relay.stop(s); gestopt(melding_gestopt_desk) }

    @Test fun androidBeeindigtOpname() { deel(); ScreenCapturerAndroid.laatste!!.stopDoorAndroid(); gestopt(melding_opname_mislukt) }

    @Test fun onderbrekenEnHervatten() {
        deel(); relay.verbreek(s)
        zie(onderbroken_titel, onderbroken_uitleg, knop_stoppen)
        assertEquals(t(melding_onderbroken), melding().extras[Notification.EXTRA_TEXT])
        tik(knop_hervatten); opdracht()
        wacht { aanbod() == 2 }; verbind()
    }

    @Test fun verbindingHapertEnValtWeg() {
        deel()
        PeerConnection.laatste!!.zetStand(DISCONNECTED); zie(melding_hapert, actief_titel)
        PeerConnection.laatste!!.zetStand(FAILED); gestopt(melding_geen_verbinding)
    }

    @Test fun koppelFoutenVanDeRelay() {
        fun fout(code: String, adres: String = relay.adres) = runBlocking { (Relay(adres).koppel(code) as? Relay.KoppelUitkomst.Mislukt)?.fout }
        assertEquals(CODE_VERLOPEN, fout(relay.maakSessie("", geldigMs = -1).code))
        repeat(RelayStandIn.MAX_FOUTE_POGINGEN) { assertEquals(CODE_ONBEKEND, fout("000000")) }
        assertEquals(TE_VEEL_POGINGEN, fout(relay.maakSessie("").code))
        assertEquals(ONBEKEND, fout("000000", relay.adres + "/elders"))
        relay.close()
        assertEquals(GEEN_VERBINDING, fout("000000"))
    }

    @Test fun eigenRelayAdres() = Instellingen(app).run {
        assertTrue(isAangepast()); zetRelayUrl(" ")
        assertEquals(BuildConfig.RELAY_URL, relayUrl()); assertFalse(isAangepast())
    }
}
