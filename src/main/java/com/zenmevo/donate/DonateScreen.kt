/*
 * Shows the user's donation total and history plus a charity search, all read from
 * DonateViewModel's state. Loading starts once per uid, and a lifecycle observer calls refresh on
 * every resume, so coming back from the browser that a result card opened reloads the figures.
 * Each keystroke in the search field goes to the view model, and the keyboard's search action asks
 * it to search at once. One LazyColumn lays out the total, the search, the results and the history
 * in that order, and the state's flags choose which status row appears in each section.
 */
package com.zenmevo.donate

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenmevo.R
import com.zenmevo.ui.components.BackTopBar
import com.zenmevo.data.DonationRecord
import java.text.DateFormat
import kotlinx.coroutines.launch

/**
 * The user's total donated and donation history, and a charity search whose results open the
 * charity's donation page in the browser. Returning from the browser refreshes the history.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DonateScreen(
    uid: String,
    onBack: () -> Unit,
    viewModel: DonateViewModel = viewModel(),
) {
    // collectAsState turns the view model's flow into Compose state, so each new state value
    // recomposes this body and every `state.` read below sees it.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember keeps both Animatables across recompositions; without it each recomposition would
    // reset the content to fully transparent and 24 pixels lower.
    val contentAlpha = remember { Animatable(0f) }
    val contentOffsetY = remember { Animatable(24f) }

    // Keyed on Unit, the entrance animation runs once each time the screen enters composition; the
    // two launch calls run the alpha and offset animations side by side rather than one after the
    // other.
    LaunchedEffect(Unit) {
        launch { contentAlpha.animateContentAlphaIn() }
        launch { contentOffsetY.animateContentOffsetYToZero() }
    }
    // Keyed on uid: a different uid cancels this effect and loads again, while recompositions with
    // the same uid do not reload.
    LaunchedEffect(uid) { viewModel.load(uid) }
    // Keyed on the lifecycle owner, so a new owner disposes the old observer before registering a
    // fresh one.
    DisposableEffect(lifecycleOwner) {
        // A newly added observer is brought up to the lifecycle's current state, so if the owner
        // is already resumed, refresh also runs right after registration, close to the initial
        // load.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The block's last expression must be the DisposableEffectResult that Compose runs when
        // the effect leaves composition or its key changes; here it is built from this owner and
        // observer.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // The list's graphicsLayer reads the animated values inside its lambda, so each animation
    // frame only updates the drawing layer instead of recomposing the list.
    Scaffold(
        topBar = { BackTopBar(R.string.donate_donate, onBack) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .graphicsLayer { alpha = contentAlpha.value; translationY = contentOffsetY.value },
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(stringResource(R.string.donate_total_donated), style = MaterialTheme.typography.titleMedium)
                        // Formats with the default locale and two decimals, e.g. 12.5 becomes
                        // "12.50", or "12,50" where a comma is the decimal separator.
                        Text(
                            "%.2f".format(state.totalDonated),
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        // Only a total above zero picks the thank-you line; zero picks the
                        // not-yet-donated line.
                        Text(
                            stringResource(
                                if (state.totalDonated > 0) R.string.donate_thank_you_this_is_the_total_shown_on_your_pro
                                else R.string.donate_you_haven_t_donated_yet_your_first_gift_will
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // The refreshing and load-error rows are independent, so both can show at once.
            if (state.refreshing) item { Text(stringResource(R.string.donate_refreshing)) }
            state.loadError?.let { error ->
                item { Text(error.asString(), color = MaterialTheme.colorScheme.error) }
            }

            item {
                Text(stringResource(R.string.donate_make_a_donation), style = MaterialTheme.typography.titleLarge)
                Text(
                    stringResource(R.string.donate_support_a_cause_via_pledge_lalita_does_not_re),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The field shows state.searchQuery, so typed text appears only once the view
                // model stores what onValueChange passes it.
                OutlinedTextField(
                    value = state.searchQuery,
                    onValueChange = viewModel::onSearchQueryChange,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text(stringResource(R.string.donate_search_for_a_charity)) },
                    placeholder = { Text(stringResource(R.string.donate_search_for_a_charity_tap_to_donate)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { viewModel.searchNow() }),
                )
                Text(
                    stringResource(R.string.donate_the_donation_page_opens_in_your_browser_pick),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            when {
                // At most one status row shows, checked in order: spinner while searching, then
                // the error, then "none found" only once a search has finished. Before any search,
                // searched is false, so an empty result list shows nothing.
                state.searching -> item { CircularProgressIndicator() }
                state.searchError != null -> item {
                    // The non-null check in the condition does not smart-cast through the
                    // delegated state property, hence the !!.
                    Text(state.searchError!!.asString(), color = MaterialTheme.colorScheme.error)
                }
                state.searched && state.searchResults.isEmpty() -> item {
                    Text(stringResource(R.string.donate_no_charities_found))
                }
            }
            // The prefixes keep charity and donation keys distinct within this one LazyColumn,
            // where keys must be unique. Tapping a card opens the charity's profileUrl with
            // ACTION_VIEW.
            items(state.searchResults, key = { "charity_" + it.id }) { charity ->
                Card(
                    onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(charity.profileUrl))) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(charity.name, fontWeight = FontWeight.Bold)
                        // Charities with a blank mission show only their name.
                        if (charity.mission.isNotBlank()) Text(charity.mission, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            item { Text(stringResource(R.string.donate_donation_history), style = MaterialTheme.typography.titleLarge) }
            when {
                // A spinner while loading, or the empty-history text when there are no rows; with
                // history present neither shows and only the rows follow.
                state.loading -> item { CircularProgressIndicator() }
                state.history.isEmpty() -> item {
                    Text(stringResource(R.string.donate_no_donations_recorded_yet_your_successful_don))
                }
            }
            // Donation rows come after the history header and status row, keyed with their own
            // prefix.
            items(state.history, key = { "donation_" + it.id }) { DonationRow(it) }
        }
    }
}

/** One donation: charity, amount and currency, date and status. */
@Composable
private fun DonationRow(donation: DonationRecord) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // A blank charity name falls back to the "unknown charity" label.
            Text(
                donation.charityName.ifBlank { stringResource(R.string.donate_unknown_charity) },
                fontWeight = FontWeight.Bold,
            )
            // Amount with two decimals, then the currency as given, e.g. 5.0 and "USD" give "5.00
            // USD".
            Text("%.2f %s".format(donation.amount, donation.currency))
            // The date uses the device locale's medium style; a null date leaves the text starting
            // with " · ", and a blank status falls back to the "unknown" label.
            Text(
                (donation.donationDate?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(it) } ?: "") + " · " +
                    donation.status.ifBlank { stringResource(R.string.donate_unknown) },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
