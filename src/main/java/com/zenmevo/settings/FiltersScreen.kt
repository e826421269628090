/*
 * Renders the discovery filter editor as one scrolling Compose column bound to FiltersViewModel.
 * State comes in through viewModel.state, and each control writes back by copying the current
 * prefs with one field changed. Sliders and the city field call updatePrefs on every move or
 * keystroke, and call saveNow only when the drag ends or the field loses focus. Dropdowns and
 * multi-selects call updatePrefsAndSave on each pick. The location switch goes through the runtime
 * permission launcher before turning location on, and the back arrow calls saveNow before onBack.
 */
package com.zenmevo.settings

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenmevo.R
import com.zenmevo.data.LalitaConstants
import com.zenmevo.data.LocationHelper
import com.zenmevo.ui.components.DropdownField
import com.zenmevo.ui.components.FormSpacer
import com.zenmevo.ui.components.MultiSelectField
import com.zenmevo.ui.components.SectionTitle
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Entry point for the screen. userId keys the initial load, and onBack is called only from the
 * top-left arrow, after saveNow. viewModel defaults to the instance that viewModel() returns for
 * the current ViewModelStoreOwner, so the same view model survives recomposition.
 */
@Composable
fun FiltersScreen(
    userId: String,
    onBack: () -> Unit,
    viewModel: FiltersViewModel = viewModel(),
) {
    // Delegating with by reads the StateFlow's current value, so every new state emitted by the
    // view model recomposes this function.
    val state by viewModel.state.collectAsState()
    // Drives the layer alpha from 0 to 1 for the entry fade, and is remembered so a recomposition
    // does not restart it.
    val entry = remember { Animatable(0f) }
    // Vertical offset fed to translationY, which graphicsLayer measures in pixels, not dp, so the
    // content starts 24 px low and rises to 0.
    val entryY = remember { Animatable(24f) }

    // Fade the content in while sliding it up into place.
    LaunchedEffect(Unit) {
        // The two launch calls run as sibling coroutines, so the fade and the slide animate at the
        // same time rather than one after the other. LaunchedEffect(Unit) starts them only once
        // while the screen stays in composition.
        launch { entry.animateTo(1f) }
        launch { entryY.animateTo(0f) }
    }

    // Runs on first composition and again whenever userId changes; a change of userId cancels the
    // previous effect's coroutine first.
    LaunchedEffect(userId) {
        viewModel.load(userId)
    }

    // Read once per composition and captured by the location lambdas below. Those lambdas are
    // remembered with context as a key, so they are rebuilt if the context changes.
    val context = LocalContext.current
    // Callback for the system permission dialog. It only runs after
    // locationPermissionLauncher.launch, which the location switch calls when permission is
    // missing.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Location is switched on before the refresh, so the refresh runs with the new setting
            // already applied. The application context outlives this screen's activity.
            viewModel.setUseLocation(true)
            viewModel.refreshDeviceLocation(context.applicationContext)
        } else {
            // A refusal is handed to the view model; the switch itself does not change here.
            viewModel.onLocationPermissionDenied()
        }
    }

    // The lambda is remembered with viewModel and onBack as keys, so IconButton gets the same
    // instance across recompositions unless one of them changes. saveNow comes before onBack, so
    // edits made only through updatePrefs, such as city text typed while the field still has
    // focus, are passed on before the caller navigates away.
    val onBackClick = remember(viewModel, onBack) {
        {
            viewModel.saveNow()
            onBack()
        }
    }

    // Copying to a local val lets the null check below smart-cast prefs to non-null. A property
    // read through the delegated state could not be smart-cast.
    val prefs = state.prefs

    // Padding is applied inside verticalScroll, so it scrolls with the content. graphicsLayer
    // comes last, so the fade and slide apply to the whole column. Its lambda form reads the
    // animated values during drawing, so the animation does not recompose the column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .graphicsLayer { alpha = entry.value; translationY = entryY.value },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_back))
            }
            Text(
                text = stringResource(R.string.discovery_filters),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
        }

        Text(
            text = stringResource(R.string.settings_these_decide_who_shows_up_in_your_discovery_f),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // While loading, or before any prefs exist, only the header, the subtitle and a spinner
        // are drawn. return@Column skips everything below for this composition.
        if (state.isLoading || prefs == null) {
            Spacer(Modifier.height(48.dp))
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            return@Column
        }

        Spacer(Modifier.height(12.dp))
        // Disabled while a save is in progress. clearFilters is called without a save call here,
        // so any save it triggers happens inside the view model.
        OutlinedButton(
            onClick = { viewModel.clearFilters() },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = !state.isSaving,
        ) {
            Text(stringResource(R.string.settings_clear_filters))
        }

        SectionTitle(stringResource(R.string.settings_age_distance))
        // The label shows the stored integer ends of ageRange, so it updates on each drag step as
        // updatePrefs rewrites them.
        Text(
            text = stringResource(
                R.string.settings_age_range,
                prefs.ageRange.first,
                prefs.ageRange.second,
            ),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // Both thumbs are rounded to whole years on every change. For example, a drag reporting
        // 24.6f..37.4f stores 25 to 37. The slider's value is rebuilt from those Ints on
        // recomposition, so the thumbs snap to whole numbers.
        val onAgeRangeChange = remember(viewModel) {
            { newRange: ClosedFloatingPointRange<Float> ->
                viewModel.updatePrefs { p ->
                    p.copy(
                        ageRange = newRange.start.roundToInt() to
                            newRange.endInclusive.roundToInt(),
                    )
                }
            }
        }
        // Saving happens once when the drag ends, not on each intermediate value produced by
        // onAgeRangeChange.
        val onAgeRangeFinished = remember(viewModel) { { viewModel.saveNow() } }
        // The slider has no steps, so it reports continuous floats within 18..99, and the rounding
        // above is the only thing that makes the values whole.
        RangeSlider(
            value = prefs.ageRange.first.toFloat()..prefs.ageRange.second.toFloat(),
            onValueChange = onAgeRangeChange,
            valueRange = 18f..99f,
            onValueChangeFinished = onAgeRangeFinished,
            modifier = Modifier.fillMaxWidth(),
        )

        // Shows the stored distance Int; the string resource supplies the unit text.
        Text(
            text = stringResource(R.string.settings_max_distance_miles, prefs.distance),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // roundToInt rounds halves up, so 42.5f is stored as 43 and 42.4f as 42.
        val onDistanceChange = remember(viewModel) {
            { value: Float -> viewModel.updatePrefs { p -> p.copy(distance = value.roundToInt()) } }
        }
        val onDistanceFinished = remember(viewModel) { { viewModel.saveNow() } }
        // Enabled exactly when the switch below is on: both read the inverse of
        // discoverRegardlessOfDistance, so the two always agree.
        Slider(
            value = prefs.distance.toFloat(),
            onValueChange = onDistanceChange,
            valueRange = 1f..100f,
            onValueChangeFinished = onDistanceFinished,
            modifier = Modifier.fillMaxWidth(),
            enabled = !prefs.discoverRegardlessOfDistance,
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            // Turning location on asks for the fine location permission first if it is missing.
            val onLocationToggle = remember(context, viewModel, locationPermissionLauncher) {
                { useLocation: Boolean ->
                    if (useLocation) {
                        // With permission already granted, this path does the same work as the
                        // launcher's granted branch, without showing a dialog.
                        if (LocationHelper.hasLocationPermission(context)) {
                            viewModel.setUseLocation(true)
                            viewModel.refreshDeviceLocation(context.applicationContext)
                        } else {
                            // Asks for fine location only. The result comes back through the
                            // launcher callback above, not through this lambda.
                            locationPermissionLauncher.launch(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                            )
                        }
                    } else {
                        // Turning the switch off never checks or asks for permission.
                        viewModel.setUseLocation(false)
                    }
                }
            }
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 12.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = stringResource(R.string.settings_find_matches_near_me),
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.weight(1f),
                )
                // The switch is on when discoverRegardlessOfDistance is false. Toggling calls
                // onLocationToggle rather than writing prefs directly, so turning it on can wait
                // for the permission result.
                Switch(
                    checked = !prefs.discoverRegardlessOfDistance,
                    onCheckedChange = onLocationToggle,
                )
            }
        }
        FormSpacer()

        SectionTitle(stringResource(R.string.settings_about_them))
        // "Any" is prepended to the shared list, so it is always the first choice. The same
        // pattern is used for education, lookingFor, ethnicity, relationship status, smoking,
        // drinking, pets, religion, lust level, health and personality.
        val genderOptions = listOf("Any") + LalitaConstants.genders
        val onGenderChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(gender = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.profile_gender),
            options = genderOptions,
            value = prefs.gender,
            onValueChange = onGenderChange,
        )
        FormSpacer()

        // Unlike gender, the zodiac list gets no "Any" entry prepended, so only the values in
        // LalitaConstants.zodiacSigns are offered.
        val zodiacOptions = LalitaConstants.zodiacSigns
        val onZodiacChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(zodiacSign = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.settings_zodiac),
            options = zodiacOptions,
            value = prefs.zodiacSign,
            onValueChange = onZodiacChange,
        )
        FormSpacer()

        Text(
            text = stringResource(
                R.string.settings_height_range_cm,
                prefs.heightRange.first,
                prefs.heightRange.second,
            ),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // Follows the same pattern as the age slider. Both ends are rounded to whole centimetres
        // on every change, and saving waits for onHeightRangeFinished.
        val onHeightRangeChange = remember(viewModel) {
            { newRange: ClosedFloatingPointRange<Float> ->
                viewModel.updatePrefs { p ->
                    p.copy(
                        heightRange = newRange.start.roundToInt() to
                            newRange.endInclusive.roundToInt(),
                    )
                }
            }
        }
        val onHeightRangeFinished = remember(viewModel) { { viewModel.saveNow() } }
        // Heights are limited to 100..250 on the slider; rounded values stay inside that range.
        RangeSlider(
            value = prefs.heightRange.first.toFloat()..prefs.heightRange.second.toFloat(),
            onValueChange = onHeightRangeChange,
            valueRange = 100f..250f,
            onValueChangeFinished = onHeightRangeFinished,
            modifier = Modifier.fillMaxWidth(),
        )

        Text(
            text = stringResource(
                R.string.settings_weight_range_kg,
                prefs.weightRange.first,
                prefs.weightRange.second,
            ),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        // Weights are rounded to whole kilograms as they are dragged, within the 30..230 slider
        // range below. Saving waits for onWeightRangeFinished.
        val onWeightRangeChange = remember(viewModel) {
            { newRange: ClosedFloatingPointRange<Float> ->
                viewModel.updatePrefs { p ->
                    p.copy(
                        weightRange = newRange.start.roundToInt() to
                            newRange.endInclusive.roundToInt(),
                    )
                }
            }
        }
        val onWeightRangeFinished = remember(viewModel) { { viewModel.saveNow() } }
        RangeSlider(
            value = prefs.weightRange.first.toFloat()..prefs.weightRange.second.toFloat(),
            onValueChange = onWeightRangeChange,
            valueRange = 30f..230f,
            onValueChangeFinished = onWeightRangeFinished,
            modifier = Modifier.fillMaxWidth(),
        )
        FormSpacer()

        SectionTitle(stringResource(R.string.settings_preferences))
        val languagesOptions = LalitaConstants.languages
        // Each change replaces the whole languagesSpoken list with the selection reported by
        // MultiSelectField, and saves it straight away.
        val onLanguagesChange = remember(viewModel) {
            { value: List<String> ->
                viewModel.updatePrefsAndSave { p -> p.copy(languagesSpoken = value) }
            }
        }
        // selected comes from prefs, so the checked options always reflect the stored list after
        // each update.
        MultiSelectField(
            label = stringResource(R.string.settings_languages),
            options = languagesOptions,
            selected = prefs.languagesSpoken,
            onSelectionChange = onLanguagesChange,
        )
        FormSpacer()

        // Dietary preferences follow the languages pattern: the full list is replaced and saved on
        // each change.
        val dietaryOptions = LalitaConstants.dietaryPreferences
        val onDietaryChange = remember(viewModel) {
            { value: List<String> ->
                viewModel.updatePrefsAndSave { p -> p.copy(dietaryPreferences = value) }
            }
        }
        MultiSelectField(
            label = stringResource(R.string.profile_dietary_preferences),
            options = dietaryOptions,
            selected = prefs.dietaryPreferences,
            onSelectionChange = onDietaryChange,
        )
        FormSpacer()

        // Favorite foods use the same replace-and-save-on-change pattern as the other
        // multi-selects.
        val favoriteFoodsOptions = LalitaConstants.favoriteFoods
        val onFavoriteFoodsChange = remember(viewModel) {
            { value: List<String> ->
                viewModel.updatePrefsAndSave { p -> p.copy(favoriteFoods = value) }
            }
        }
        MultiSelectField(
            label = stringResource(R.string.profile_favorite_foods),
            options = favoriteFoodsOptions,
            selected = prefs.favoriteFoods,
            onSelectionChange = onFavoriteFoodsChange,
        )
        FormSpacer()

        // Family plans are also stored as a list, replaced and saved on each change.
        val familyPlansOptions = LalitaConstants.familyPlans
        val onFamilyPlansChange = remember(viewModel) {
            { value: List<String> ->
                viewModel.updatePrefsAndSave { p -> p.copy(familyPlans = value) }
            }
        }
        MultiSelectField(
            label = stringResource(R.string.profile_family_plans),
            options = familyPlansOptions,
            selected = prefs.familyPlans,
            onSelectionChange = onFamilyPlansChange,
        )
        FormSpacer()

        val eduOptions = listOf("Any") + LalitaConstants.education
        val onEducationChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(education = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.profile_education),
            options = eduOptions,
            value = prefs.education,
            onValueChange = onEducationChange,
        )
        FormSpacer()

        val lookingForOptions = listOf("Any") + LalitaConstants.lookingFor
        val onLookingForChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(lookingFor = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.profile_looking_for),
            options = lookingForOptions,
            value = prefs.lookingFor,
            onValueChange = onLookingForChange,
        )
        FormSpacer()

        // The country list starts with an extra empty entry instead of the "Any" entry used by the
        // other dropdowns.
        val countryOptions = listOf("") + LalitaConstants.countries
        val onCountryChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(currentCountry = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.profile_country),
            options = countryOptions,
            value = prefs.currentCountry,
            onValueChange = onCountryChange,
        )
        FormSpacer()

        // Every keystroke updates currentCity in prefs through updatePrefs, so the field shows
        // what was typed, but this lambda does not save.
        val onCityChange = remember(viewModel) {
            { value: String -> viewModel.updatePrefs { p -> p.copy(currentCity = value) } }
        }
        // The city is saved once the field loses focus rather than on every keystroke.
        val onCityFocusChange = remember(viewModel) {
            { focusState: FocusState ->
                if (!focusState.hasFocus) viewModel.saveNow()
            }
        }
        // The text comes back from prefs on each recomposition, so onCityChange must update prefs
        // for typing to show at all.
        OutlinedTextField(
            value = prefs.currentCity,
            onValueChange = onCityChange,
            label = { Text(stringResource(R.string.profile_city)) },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged(onCityFocusChange),
        )
        FormSpacer()

        // The nomad list is used as provided, with no "Any" entry prepended.
        val nomadOptions = LalitaConstants.nomadPreferences
        val onNomadChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(nomadPreference = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.settings_nomad_preference),
            options = nomadOptions,
            value = prefs.nomadPreference,
            onValueChange = onNomadChange,
        )
        FormSpacer()

        // Ethnicity and the dropdowns after it each save their single choice as soon as it is
        // picked.
        val ethnicityOptions = listOf("Any") + LalitaConstants.ethnicity
        val onEthnicityChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(ethnicity = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.profile_ethnicity),
            options = ethnicityOptions,
            value = prefs.ethnicity,
            onValueChange = onEthnicityChange,
        )
        FormSpacer()

        val relationshipStatusOptions = listOf("Any") + LalitaConstants.relationshipStatus
        val onRelationshipChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(relationshipStatus = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.profile_relationship_status),
            options = relationshipStatusOptions,
            value = prefs.relationshipStatus,
            onValueChange = onRelationshipChange,
        )
        FormSpacer()

        val smokingOptions = listOf("Any") + LalitaConstants.smoking
        val onSmokingChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(smoking = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.profile_smoking),
            options = smokingOptions,
            value = prefs.smoking,
            onValueChange = onSmokingChange,
        )
        FormSpacer()

        val drinkerOptions = listOf("Any") + LalitaConstants.drinker
        val onDrinkerChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(drinker = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.profile_drinking),
            options = drinkerOptions,
            value = prefs.drinker,
            onValueChange = onDrinkerChange,
        )
        FormSpacer()

        val petsOptions = listOf("Any") + LalitaConstants.pets
        val onPetsChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(pets = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.profile_pets),
            options = petsOptions,
            value = prefs.pets,
            onValueChange = onPetsChange,
        )

        FormSpacer()

        val religionOptions = listOf("Any") + LalitaConstants.religion
        val onReligionChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(religion = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.profile_religion),
            options = religionOptions,
            value = prefs.religion,
            onValueChange = onReligionChange,
        )
        FormSpacer()

        // Like the other single-choice filters, the lust level choice is saved on selection
        // through updatePrefsAndSave.
        val lustOptions = listOf("Any") + LalitaConstants.lustLevel
        val onLustChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(lustLevel = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.profile_lust_level),
            options = lustOptions,
            value = prefs.lustLevel,
            onValueChange = onLustChange,
        )
        FormSpacer()

        val healthOptions = listOf("Any") + LalitaConstants.healthStatus
        val onHealthChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(healthStatus = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.profile_health),
            options = healthOptions,
            value = prefs.healthStatus,
            onValueChange = onHealthChange,
        )
        FormSpacer()

        // This is the last filter field; the error and message panels follow it at the bottom of
        // the scroll content.
        val personalityOptions = listOf("Any") + LalitaConstants.personalityTraits
        val onPersonalityChange = remember(viewModel) {
            { value: String ->
                viewModel.updatePrefsAndSave { p -> p.copy(personalityTrait = value) }
            }
        }
        DropdownField(
            label = stringResource(R.string.profile_personality_trait),
            options = personalityOptions,
            value = prefs.personalityTrait,
            onValueChange = onPersonalityChange,
        )

        // Shown only when state.error is non-null, below all the fields, so it may need scrolling
        // to see. It can appear together with the message panel below it.
        state.error?.let { errorText ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                color = MaterialTheme.colorScheme.errorContainer,
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(
                    text = errorText.asString(),
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Shown only when state.message is non-null, with the primary container colours that set
        // it apart from the error panel.
        state.message?.let { info ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(
                    text = info.asString(),
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // Extra space after the last item, so the panels or the final field are not flush against
        // the bottom edge when scrolled to the end.
        Spacer(Modifier.height(24.dp))
    }
}
