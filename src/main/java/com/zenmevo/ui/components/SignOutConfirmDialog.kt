package com.zenmevo.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zenmevo.R

/**
 * Asks before signing out. Dismissing (cancel, outside tap, back) calls onDismiss; the caller
 * closes the dialog in both callbacks.
 */
@Composable
fun SignOutConfirmDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.fields_are_you_sure_you_want_to_sign_out_of_lalita)) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.common_sign_out_2)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
    )
}
