package com.zenmevo.profile

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.zenmevo.R
import com.zenmevo.auth.MessageBanner
import com.zenmevo.data.LalitaConstants
import com.zenmevo.data.UserProfile
import com.zenmevo.ui.components.DropdownField
import com.zenmevo.ui.components.FormSpacer
import com.zenmevo.ui.components.MultiSelectField
import com.zenmevo.ui.components.SectionTitle
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone

/**
 * The profile form for uid. With showSkip (first setup) it ends in save and continue (onDone) and
 * a way back to the welcome screen (onBackToWelcome); without it, it edits the profile and offers
 * save (onProfileSaved), the donations total (onSupport), sign out and back. Every edit goes to
 * the view model, which autosaves it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    uid: String,
    showSkip: Boolean,
    onDone: () -> Unit = {},
    onBackToWelcome: () -> Unit = {},
    onProfileSaved: () -> Unit = {},
    onSignOut: () -> Unit = {},
    onBack: () -> Unit = {},
    onSupport: () -> Unit = {},
    viewModel: ProfileViewModel = viewModel(),
) {
    val stateHolder = viewModel.state.collectAsState()
    val state = stateHolder.value
    LaunchedEffect(uid) { viewModel.load(uid) }

    val context = LocalContext.current
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) viewModel.uploadPhoto(context.applicationContext, uri)
    }
    val pickerItem = remember(pickLauncher) { ProfilePhotoPickerItem(pickLauncher, stateHolder) }
    // Pending edits are saved before leaving, by the back arrow and by the system back alike.
    val back = { viewModel.saveNow(); onBack() }
    BackHandler(enabled = !showSkip, onBack = back)
    var photoToRemove by remember { mutableStateOf<String?>(null) }
    var pickingDate by remember { mutableStateOf(false) }
    // Every edit goes through updateProfile, which also schedules the autosave.
    val set = { change: UserProfile.() -> UserProfile -> viewModel.updateProfile { it.change() } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(stringResource(if (showSkip) R.string.profile_complete_your_profile else R.string.profile_edit_profile))
                },
                navigationIcon = {
                    if (!showSkip) {
                        IconButton(onClick = back) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
                        }
                    }
                },
            )
        },
    ) { padding ->
        val p = state.profile
        if (p == null) {
            Column(
                Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (state.isLoading) CircularProgressIndicator()
                state.error?.let {
                    Text(it.asString(), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { viewModel.load(uid) }) {
                        Text(stringResource(R.string.common_try_again))
                    }
                }
            }
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (showSkip) Text(stringResource(R.string.profile_add_a_photo_your_name_and_your_date_of_birth))

            SectionTitle(stringResource(R.string.profile_photos))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = p.photos.size,
                    key = ProfileItemKey(p.photos) { _, url -> url },
                    contentType = ProfileItemContentType(p.photos),
                ) { index ->
                    val main = index == p.primaryPhotoIndex
                    val shape = RoundedCornerShape(16.dp)
                    Box(Modifier.size(96.dp)) {
                        // The main photo is outlined in the primary colour; a tap on another one makes it the
                        // main one.
                        AsyncImage(
                            model = p.photos[index],
                            contentDescription = stringResource(
                                if (main) R.string.profile_main_photo else R.string.profile_profile_photo,
                            ),
                            modifier = Modifier.matchParentSize().clip(shape)
                                .border(3.dp, if (main) MaterialTheme.colorScheme.primary else Color.Transparent, shape)
                                .clickable { viewModel.setPrimaryPhoto(index) },
                            contentScale = ContentScale.Crop,
                        )
                        IconButton(
                            onClick = { photoToRemove = p.photos[index] },
                            modifier = Modifier.align(Alignment.TopEnd),
                        ) {
                            Icon(Icons.Filled.Close, stringResource(R.string.profile_remove_photo))
                        }
                    }
                }
                item(key = "add") { pickerItem(this) }
            }
            Text(
                stringResource(R.string.profile_tap_a_photo_to_make_it_your_main_photo_at_lea),
                style = MaterialTheme.typography.bodySmall,
            )

            SectionTitle(stringResource(R.string.profile_about_you))
            ProfileTextField(R.string.profile_name, p.name, R.string.profile_at_least_2_characters) {
                set { copy(name = it) }
            }
            // The field only shows the date; the overlay on top of it opens the picker.
            Box {
                ProfileTextField(
                    R.string.profile_date_of_birth,
                    p.dateOfBirth?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(it) } ?: "",
                    R.string.profile_you_must_be_at_least_18_years_old_tap_to_pick,
                    readOnly = true,
                ) {}
                val pickDate = stringResource(R.string.profile_date_of_birth)
                Box(
                    Modifier.matchParentSize()
                        .semantics { contentDescription = pickDate }
                        .clickable { pickingDate = true },
                )
            }
            OutlinedTextField(
                value = p.bio,
                onValueChange = { set { copy(bio = it) } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.profile_bio)) },
                supportingText = { Text(stringResource(R.string.profile_bio_count, p.bio.length, 500)) },
                minLines = 3,
            )

            SectionTitle(stringResource(R.string.profile_identity))
            Choice(R.string.profile_gender, LalitaConstants.genders, p.genderIdentity) { set { copy(genderIdentity = it) } }
            Choice(R.string.profile_sexual_orientation, LalitaConstants.sexualOrientations, p.sexualOrientation) {
                set { copy(sexualOrientation = it) }
            }
            Choice(R.string.profile_ethnicity, LalitaConstants.ethnicity, p.ethnicity) { set { copy(ethnicity = it) } }
            Choice(R.string.profile_religion, LalitaConstants.religion, p.religion) { set { copy(religion = it) } }
            Choice(R.string.profile_relationship_status, LalitaConstants.relationshipStatus, p.relationshipStatus) {
                set { copy(relationshipStatus = it) }
            }
            Choices(R.string.profile_languages_spoken, LalitaConstants.languages, p.languagesSpoken) {
                set { copy(languagesSpoken = it) }
            }

            SectionTitle(stringResource(R.string.profile_work_education))
            ProfileTextField(R.string.profile_job_title, p.jobTitle) { set { copy(jobTitle = it) } }
            ProfileTextField(R.string.profile_company, p.company) { set { copy(company = it) } }
            ProfileTextField(R.string.profile_school, p.school) { set { copy(school = it) } }
            Choice(R.string.profile_education, LalitaConstants.education, p.education) { set { copy(education = it) } }

            SectionTitle(stringResource(R.string.profile_lifestyle))
            Choice(R.string.profile_drinking, LalitaConstants.drinker, p.drinker) { set { copy(drinker = it) } }
            Choice(R.string.profile_smoking, LalitaConstants.smoking, p.smoking) { set { copy(smoking = it) } }
            Choice(R.string.profile_pets, LalitaConstants.pets, p.pets) { set { copy(pets = it) } }
            Choices(R.string.profile_dietary_preferences, LalitaConstants.dietaryPreferences, p.dietaryPreferences) {
                set { copy(dietaryPreferences = it) }
            }
            Choices(R.string.profile_favorite_foods, LalitaConstants.favoriteFoods, p.favoriteFoods) {
                set { copy(favoriteFoods = it) }
            }
            Choices(R.string.profile_hobbies, LalitaConstants.hobbies, p.hobbies) { set { copy(hobbies = it) } }
            Choices(R.string.profile_interests, LalitaConstants.interests, p.interests) { set { copy(interests = it) } }

            SectionTitle(stringResource(R.string.profile_personality_preferences))
            Choice(R.string.profile_personality_trait, LalitaConstants.personalityTraits, p.personalityTrait) {
                set { copy(personalityTrait = it) }
            }
            Choice(R.string.profile_looking_for, LalitaConstants.lookingFor, p.lookingFor) { set { copy(lookingFor = it) } }
            Choices(R.string.profile_family_plans, LalitaConstants.familyPlans, p.familyPlans) { set { copy(familyPlans = it) } }
            Choice(R.string.profile_lust_level, LalitaConstants.lustLevel, p.lustLevel) { set { copy(lustLevel = it) } }

            SectionTitle(stringResource(R.string.profile_body))
            // Only digits are kept; an empty field clears the value.
            val heightCm = state.heightCm?.toString() ?: ""
            ProfileTextField(R.string.profile_height_cm, heightCm, R.string.profile_stored_as_e_g_175_cm, number = true) {
                viewModel.setHeightCm(it.filter(Char::isDigit).take(3).toIntOrNull())
            }
            val weightKg = state.weightKg?.toString() ?: ""
            ProfileTextField(R.string.profile_weight_kg, weightKg, R.string.profile_stored_as_e_g_75_kg, number = true) {
                viewModel.setWeightKg(it.filter(Char::isDigit).take(3).toIntOrNull())
            }
            Choice(R.string.profile_health, LalitaConstants.healthStatus, p.healthStatus) { set { copy(healthStatus = it) } }

            SectionTitle(stringResource(R.string.profile_location))
            Choice(R.string.profile_country, LalitaConstants.countries, p.currentCountry) { set { copy(currentCountry = it) } }
            ProfileTextField(R.string.profile_city, p.currentCity) { set { copy(currentCity = it) } }
            Row(
                Modifier.fillMaxWidth().toggleable(p.isNomad, role = Role.Switch) { set { copy(isNomad = it) } },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.profile_i_am_a_nomad), Modifier.weight(1f))
                Switch(checked = p.isNomad, onCheckedChange = null)
            }

            if (!showSkip) {
                SectionTitle(stringResource(R.string.profile_donations))
                Text(
                    stringResource(R.string.profile_total_donated, p.totalDonationAmount),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    stringResource(R.string.profile_this_total_shows_on_your_profile_as_your_gene),
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = onSupport) {
                    Text(stringResource(R.string.profile_give_to_any_charity_via_pledge_it_shows_on_yo))
                }
            }

            FormSpacer()
            state.error?.let { MessageBanner(it.asString(), isError = true) }
            state.message?.let { MessageBanner(it.asString(), isError = false) }
            Button(
                onClick = {
                    viewModel.clearMessages()
                    viewModel.validateAndContinue(if (showSkip) onDone else onProfileSaved)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSaving,
            ) {
                Text(stringResource(if (showSkip) R.string.profile_save_continue else R.string.profile_save_profile))
            }
            if (showSkip) {
                TextButton(onClick = onBackToWelcome, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.common_back_to_sign_in))
                }
            } else {
                OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.common_sign_out))
                }
            }
        }

        photoToRemove?.let { url ->
            AlertDialog(
                onDismissRequest = { photoToRemove = null },
                title = { Text(stringResource(R.string.profile_remove_this_photo)) },
                text = { Text(stringResource(R.string.profile_this_photo_will_be_removed_from_your_profile)) },
                confirmButton = {
                    TextButton(onClick = { photoToRemove = null; viewModel.removePhoto(url) }) {
                        Text(stringResource(R.string.common_remove))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { photoToRemove = null }) { Text(stringResource(R.string.common_cancel)) }
                },
            )
        }

        if (pickingDate) {
            // The picker works in UTC midnights; the profile keeps the local midnight of the same day.
            val tz = TimeZone.getDefault()
            val pickerState = rememberDatePickerState(p.dateOfBirth?.let { it.time + tz.getOffset(it.time) })
            DatePickerDialog(
                onDismissRequest = { pickingDate = false },
                confirmButton = {
                    TextButton(onClick = {
                        pickingDate = false
                        pickerState.selectedDateMillis?.let { ms -> set { copy(dateOfBirth = Date(ms - tz.getOffset(ms))) } }
                    }) { Text(stringResource(R.string.common_done)) }
                },
                dismissButton = {
                    TextButton(onClick = { pickingDate = false }) { Text(stringResource(R.string.common_cancel)) }
                },
            ) {
                DatePicker(pickerState)
            }
        }
    }
}

/** A DropdownField labelled with the string label. */
@Composable
private fun Choice(label: Int, options: List<String>, value: String, onPick: (String) -> Unit) =
    DropdownField(stringResource(label), options, value, onPick)

/** A MultiSelectField labelled with the string label. */
@Composable
private fun Choices(label: Int, options: List<String>, selected: List<String>, onPick: (List<String>) -> Unit) =
    MultiSelectField(stringResource(label), options, selected, onPick)

/** A single-line outlined field labelled label, with an optional hint below it. */
@Composable
private fun ProfileTextField(
    label: Int,
    value: String,
    hint: Int? = null,
    number: Boolean = false,
    readOnly: Boolean = false,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        readOnly = readOnly,
        label = { Text(stringResource(label)) },
        supportingText = hint?.let { { Text(stringResource(it)) } },
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        singleLine = true,
    )
}
