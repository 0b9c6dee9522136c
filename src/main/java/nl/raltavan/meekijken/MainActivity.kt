package nl.raltavan.meekijken

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    override fun onCreate(opgeslagen: Bundle?) {
        super.onCreate(opgeslagen)
        // Als de app wordt geopend vanuit een koppel-link, leest hij de code alvast uit.
        leesCodeUitLink(intent)

        setContent {
            BasisApp()
        }
    }

    /** Als de app al open staat en er opnieuw een link binnenkomt, komt die URI hier binnen. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        leesCodeUitLink(intent)
    }

    /** Pakt de `code`-parameter uit de link en bewaart 'm; verder is een link-tik veilig genegeerd. */
    private fun leesCodeUitLink(intent: Intent?) {
        val code = intent?.data?.getQueryParameter("code")
        if (!code.isNullOrBlank()) Sessie.zetCodeUitLink(code)
    }
}
