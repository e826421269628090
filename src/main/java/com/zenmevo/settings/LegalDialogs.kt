/*
 * Builds modal legal-text dialogs in Compose from string resource IDs. Three entry composables
 * each pick a title, an optional intro resource and a section list, then pass them to one shared
 * dialog builder that renders everything in a single scrolling column. Every way of dismissing
 * calls the same caller-supplied callback.
 */
package com.zenmevo.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmevo.R

// Theme-aware, scrollable legal document viewer.
// Used for the Privacy Policy and the Terms/User-Agreement docs.
@Composable
fun LegalDocumentDialog(
    title: String,
    introRes: Int?,
    sections: List<LegalSection>,
    onDismiss: () -> Unit
) {
    // Both the OK button and an outside tap or back press call onDismiss, and the dialog keeps no
    // visibility state of its own, so the caller must stop composing it to close it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.legal_ok)) } },
        title = { Text(text = title, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // A null introRes skips the intro paragraph entirely, as in the privacy dialog.
                introRes?.let {
                    Text(
                        stringResource(it),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The same last-updated string is shown for every document, whichever one is open.
                Text(
                    stringResource(R.string.legal_last_updated),
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Sections render in list order; an empty list leaves only the intro and date
                // lines.
                sections.forEach { section ->
                    Text(
                        stringResource(section.heading),
                        modifier = Modifier.padding(top = 12.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // Each resource ID in paragraphs becomes its own paragraph beneath the section
                    // heading.
                    section.paragraphs.forEach { line ->
                        Text(
                            stringResource(line),
                            modifier = Modifier.padding(top = 4.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    )
}

@Composable
fun PrivacyPolicyDialog(onDismiss: () -> Unit) {
    LegalDocumentDialog(
        title = stringResource(R.string.settings_privacy_policy),
        introRes = null,
        sections = PRIVACY_SECTIONS,
        onDismiss = onDismiss
    )
}

@Composable
fun TermsDialog(onDismiss: () -> Unit) {
    // Uses the same section list as the disclaimer dialog; only the title and intro text differ.
    LegalDocumentDialog(
        title = stringResource(R.string.settings_terms_of_service),
        introRes = R.string.terms_intro,
        sections = DISCLAIMER_SECTIONS,
        onDismiss = onDismiss
    )
}

@Composable
fun DisclaimerDialog(onDismiss: () -> Unit) {
    LegalDocumentDialog(
        title = stringResource(R.string.settings_user_agreement_and_disclaimer),
        introRes = R.string.settings_by_accessing_using_or_registering_on_this_app,
        sections = DISCLAIMER_SECTIONS,
        onDismiss = onDismiss
    )
}
