/*
 * Lets the user choose exactly three entries from CORE_PRIORITIES and save them, or view the saved
 * set. PrioritiesViewModel holds the selection: each chip calls toggle with its stored id, and the
 * screen reads state.selected back to mark chips and count them. While loading, only a spinner
 * shows; with a saved set and no edit in progress, the saved view appears, otherwise the picker.
 * The saved view's change button enters editing, and the picker's cancel returns to the saved
 * view.
 */
package com.zenmevo.priorities

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenmevo.R
import com.zenmevo.ui.components.BackTopBar

/** The twenty core priorities: stored value (the R id without its "priority_" prefix) to label. */
private val CORE_PRIORITIES = listOf(
    "career_growth" to R.string.priority_career_growth,
    "community_friendship" to R.string.priority_community_friendship,
    "creativity_self_expression" to R.string.priority_creativity_self_expression,
    "emotional_intimacy" to R.string.priority_emotional_intimacy,
    "entrepreneurship" to R.string.priority_entrepreneurship,
    "environmental_responsibility" to R.string.priority_environmental_responsibility,
    "family_parenting" to R.string.priority_family_parenting,
    "financial_stability" to R.string.priority_financial_stability,
    "freedom_flexibility" to R.string.priority_freedom_flexibility,
    "lifelong_learning" to R.string.priority_lifelong_learning,
    "loyalty_trust" to R.string.priority_loyalty_trust,
    "mental_health" to R.string.priority_mental_health,
    "peace_harmony" to R.string.priority_peace_harmony,
    "physical_fitness" to R.string.priority_physical_fitness,
    "romantic_connection" to R.string.priority_romantic_connection,
    "self_awareness_mindfulness" to R.string.priority_self_awareness_mindfulness,
    "simplicity_minimalism" to R.string.priority_simplicity_minimalism,
    "social_justice_equity" to R.string.priority_social_justice_equity,
    "spirituality_faith" to R.string.priority_spirituality_faith,
    "travel_exploration" to R.string.priority_travel_exploration,
)

/**
 * Picks and saves the user's three core priorities. Once saved, shows them with the way to
 * priority matches and a button to change them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrioritiesScreen(
    uid: String,
    onBack: () -> Unit,
    onNavigateToPriorityMatches: () -> Unit,
    viewModel: PrioritiesViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    // Loads for this uid; a different uid restarts the load.
    LaunchedEffect(uid) { viewModel.load(uid) }

    Scaffold(
        topBar = { BackTopBar(R.string.priorities_find_deeper_connections, onBack) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // return@Column leaves the content lambda early, so nothing but the spinner is drawn
            // while loading.
            if (state.isLoading) {
                CircularProgressIndicator()
                return@Column
            }
            // Error and info messages are independent and can both show above either mode.
            state.errorMessage?.let { Text(it.asString(), color = MaterialTheme.colorScheme.error) }
            state.infoMessage?.let { Text(it.asString(), color = MaterialTheme.colorScheme.primary) }
            // Copied to a local so the null check below smart-casts; the delegated state property
            // would not.
            val existing = state.existing
            // The saved view needs both a saved set and no edit in progress; starting an edit
            // switches to the picker even though a set is saved.
            if (!state.isEditing && existing != null) {
                Text(stringResource(R.string.priorities_your_priorities_are_set), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.priorities_your_selected_priorities), style = MaterialTheme.typography.titleMedium)
                // Each saved id is looked up in CORE_PRIORITIES; an id not in the list is printed
                // as stored, with no label.
                existing.forEach { id ->
                    val label = CORE_PRIORITIES.firstOrNull { it.first == id }?.second
                    Text("• " + (label?.let { stringResource(it) } ?: id))
                }
                Text(stringResource(R.string.priorities_your_choices_are_saved_we_will_notify_you_abo))
                Button(onClick = onNavigateToPriorityMatches, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.priorities_view_your_priority_matches))
                }
                OutlinedButton(onClick = viewModel::startEditing, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.priorities_change_my_priorities))
                }
            } else {
                Text(stringResource(R.string.priorities_what_matters_most_to_you_in_life_right_now_se))
                // The count comes from the selection's size, so it updates with each toggle.
                Text(
                    stringResource(R.string.priorities_selected_count, state.selected.size),
                    style = MaterialTheme.typography.titleMedium,
                )
                // One chip per entry, in list order; a chip is marked when its stored id is in the
                // selection.
                CORE_PRIORITIES.forEach { (id, label) ->
                    FilterChip(
                        selected = id in state.selected,
                        onClick = { viewModel.toggle(id) },
                        label = { Text(stringResource(label)) },
                    )
                }
                // Saving is enabled only with exactly three selected and no save in progress; two
                // or four keep it disabled.
                Button(
                    onClick = viewModel::save,
                    enabled = state.selected.size == 3 && !state.isSaving,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.priorities_save_my_priorities))
                }
                // Cancel appears only when a saved set exists to return to; a first-time picker
                // has none.
                if (existing != null) {
                    OutlinedButton(onClick = viewModel::cancelEditing, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.common_cancel))
                    }
                }
            }
        }
    }
}
