/*
 * Holds three trust-and-safety controls: a report dialog that collects a reason and optional
 * details, a confirmation dialog before blocking, and a two-item dropdown that offers block or
 * report. None of them acts on its own. Each passes the user's choice to its callbacks, and the
 * caller closes dialogs and controls the menu through expanded. The report dialog keeps the picked
 * reason and the typed details in remembered state, so both survive recomposition but start empty
 * each time the dialog enters composition again.
 */
package com.zenmevo.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.zenmevo.R
import com.zenmevo.data.TrustSafetyRepository

/**
 * Asks for a report reason, one of [TrustSafetyRepository.REPORT_REASONS] (stored as shown), and
 * optional details. Submit stays disabled until a reason is picked.
 */
@Composable
fun ReportDialog(onDismiss: () -> Unit, onSubmit: (reason: String, details: String) -> Unit) {
    // Null means no reason has been picked yet. The confirm button is disabled while it is null,
    // and its click handler checks again before calling onSubmit.
    var reason by remember { mutableStateOf<String?>(null) }
    var details by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.trust_report_2)) },
        text = {
            Column {
                Text(stringResource(R.string.trust_tell_us_what_s_wrong_your_report_goes_to_our))
                // The whole row is selectable, so tapping the label picks the reason as well as
                // tapping the radio button.
                TrustSafetyRepository.REPORT_REASONS.forEach { r ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = reason == r, onClick = { reason = r }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null onClick leaves the tap to the row's selectable modifier, so one
                        // tap is handled once and the radio only shows the state.
                        RadioButton(selected = reason == r, onClick = null)
                        Text(r)
                    }
                }
                // The details start empty and are sent as they are, so submitting without typing
                // passes an empty string.
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it },
                    label = { Text(stringResource(R.string.trust_details_optional)) },
                    placeholder = { Text(stringResource(R.string.trust_add_anything_that_helps_our_review)) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { reason?.let { onSubmit(it, details) } }, enabled = reason != null) {
                Text(stringResource(R.string.trust_submit_report))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
        },
    )
}

/** Asks before blocking: blocked users' profiles and chats are hidden for good. */
@Composable
fun BlockConfirmDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Both buttons only call back, and an outside tap or back press counts as a dismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.trust_block_2)) },
        text = { Text(stringResource(R.string.trust_you_won_t_see_their_profile_or_chats_again_yo)) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.trust_block)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } },
    )
}

/** The block and report choices of a profile's or chat's more-options menu. */
@Composable
fun BlockReportMenu(expanded: Boolean, onDismiss: () -> Unit, onBlock: () -> Unit, onReport: () -> Unit) {
    // Neither item closes the menu itself, so the caller hides it through expanded.
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        DropdownMenuItem(text = { Text(stringResource(R.string.trust_block)) }, onClick = onBlock)
        DropdownMenuItem(text = { Text(stringResource(R.string.trust_report)) }, onClick = onReport)
    }
}
