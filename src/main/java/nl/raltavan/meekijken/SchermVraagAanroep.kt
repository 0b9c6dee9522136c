/*
 * Wraps Android's screen-capture consent request as a no-argument action; the user's answer goes
 * to the given result launcher and is not returned here.
 */
package nl.raltavan.meekijken

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

data class SchermVraagAanroep(
    val context: Context,
    val schermRecht: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() = vraagScherm(context, schermRecht)
}

/** Vraagt Android om het scherm op te nemen; het antwoord komt bij [schermRecht]. */
fun vraagScherm(context: Context, schermRecht: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    // Without a MediaProjectionManager the request is silently skipped and no answer arrives.
    val beheer = context.getSystemService(MediaProjectionManager::class.java) ?: return
    schermRecht.launch(beheer.createScreenCaptureIntent())
}
