package nl.raltavan.meekijken

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

private data class SchermVraagAanroep(
    val context: Context,
    val schermRecht: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() = vraagScherm(context, schermRecht)
}
