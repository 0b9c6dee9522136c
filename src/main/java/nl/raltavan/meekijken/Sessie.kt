package nl.raltavan.meekijken

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** De staat van de lopende sessie, zodat het scherm de voortgang kan tonen. */
object Sessie {

    // Een enkel, app-breed bron van waarheid, zodat het scherm niets aan elkaar hoeft te knopen.
    data class Toestand(
        val stand: Stand = Stand.LEEG,
        val medewerker: String = "",
        val notitie: String = "",
        // Een korte, directe melding bij de knoppen.
        val melding: String = "",
        val beeldLoopt: Boolean = false,
    )

    enum class Stand { LEEG, KOPPELEN, WACHT_OP_TOESTEMMING, ACTIEF, ONDERBROKEN, GESTOPT }

    private val _toestand = MutableStateFlow(Toestand())
    val toestand: StateFlow<Toestand> = _toestand.asStateFlow()

    /** Een code uit een koppel-link: alleen geldig als er precies zes cijfers uit te halen zijn. */
    private val _codeUitLink = MutableStateFlow<String?>(null)
    val codeUitLink: StateFlow<String?> = _codeUitLink.asStateFlow()

    fun zetCodeUitLink(code: String?) {
        _codeUitLink.value = code?.filter { it.isDigit() }?.take(6)?.takeIf { it.length == 6 }
    }

    /** Geeft de code uit de link eenmalig uit en wist 'm. */
    fun neemCodeUitLink(): String? = _codeUitLink.value.also { _codeUitLink.value = null }

    /** Werk alleen de velden bij die zijn opgegeven; de rest blijft staan. */
    fun zet(
        stand: Stand,
        melding: String = "",
        medewerker: String? = null,
        notitie: String? = null,
    ) {
        _toestand.value = _toestand.value.copy(
            stand = stand,
            medewerker = medewerker ?: _toestand.value.medewerker,
            notitie = notitie ?: _toestand.value.notitie,
            melding = melding,
            // Buiten de actieve stand loopt er geen beeld.
            beeldLoopt = if (stand == Stand.ACTIEF) _toestand.value.beeldLoopt else false,
        )
    }

    fun zetBeeldLoopt(loopt: Boolean) {
        _toestand.value = _toestand.value.copy(beeldLoopt = loopt)
    }

    /** Terug naar het beginscherm. */
    fun herstel() {
        _toestand.value = Toestand()
    }
}
