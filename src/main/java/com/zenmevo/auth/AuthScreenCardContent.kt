/*
 * Draws the body of a three-step auth wizard inside a padded column, picking Choose, Policies or
 * Auth from stepState. Each step's callbacks either write the hoisted MutableStates passed in or
 * call AuthViewModel setters. Navigation therefore lives in stepState and methodState, while
 * sign-up mode and terms agreement live in uiState. Sign-up goes through Policies before Auth, and
 * sign-in goes straight to Auth. Every move into Auth clears methodState, so Auth opens with no
 * method expanded.
 */
package com.zenmevo.auth

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AuthScreenCardContent(
    private val viewModel: AuthViewModel,
    private val activity: ComponentActivity,
    private val context: Context,
    private val uiState: State<AuthUiState>,
    private val stepState: MutableState<WizardStep>,
    private val methodState: MutableState<AuthMethod?>,
    private val showTermsState: MutableState<Boolean>,
    private val showPrivacyState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(20.dp)) {
            when (stepState.value) {
                WizardStep.Choose -> {
                    // Keying remember on viewModel keeps the same lambda instance across
                    // recompositions, so ChooseStep gets stable callbacks until the view model
                    // changes.
                    val onSignUp = remember(viewModel) {
                        {
                            viewModel.setIsSignUp(true)
                            methodState.value = null
                            stepState.value = WizardStep.Policies
                        }
                    }
                    val onSignIn = remember(viewModel) {
                        {
                            viewModel.setIsSignUp(false)
                            methodState.value = null
                            stepState.value = WizardStep.Auth
                        }
                    }
                    ChooseStep(onSignUp = onSignUp, onSignIn = onSignIn)
                }
                WizardStep.Policies -> {
                    // Reading uiState.value during composition subscribes this step, so toggling
                    // agreement recomposes the checkbox state.
                    val agreeToTerms = uiState.value.agreeToTerms
                    val onAgreeChange = remember(viewModel) { viewModel::setAgreeToTerms }
                    val onShowTerms = remember { { showTermsState.value = true } }
                    val onShowPrivacy = remember { { showPrivacyState.value = true } }
                    val onBackToChoose = remember { { stepState.value = WizardStep.Choose } }
                    // Sign-up mode was already set on the way into Policies, so continuing only
                    // changes the step.
                    val onContinueToAuth = remember {
                        {
                            methodState.value = null
                            stepState.value = WizardStep.Auth
                        }
                    }
                    PoliciesStep(
                        agreeToTerms = agreeToTerms,
                        onAgreeChange = onAgreeChange,
                        onShowTerms = onShowTerms,
                        onShowPrivacy = onShowPrivacy,
                        onBack = onBackToChoose,
                        onContinue = onContinueToAuth
                    )
                }
                WizardStep.Auth -> {
                    val uiStateValue = uiState.value
                    val method = methodState.value
                    // Selecting a method only expands it on the Auth step; the step itself stays
                    // Auth.
                    val onMethodSelected = remember { { m: AuthMethod -> methodState.value = m } }
                    // Back unwinds one level per press and reads uiState.value when called, not
                    // the uiStateValue snapshot. For example, in sign-up with Email expanded, the
                    // first press collapses Email and the second returns to Policies; in sign-in,
                    // the second press returns to Choose.
                    val onBack = remember(uiState) {
                        {
                            when {
                                methodState.value != null -> methodState.value = null
                                uiState.value.isSignUp -> stepState.value = WizardStep.Policies
                                else -> stepState.value = WizardStep.Choose
                            }
                        }
                    }
                    // Switching to sign-in stays on Auth and collapses any open method, since
                    // sign-in skips Policies.
                    val onSwitchToSignIn = remember(viewModel) {
                        {
                            viewModel.setIsSignUp(false)
                            methodState.value = null
                            stepState.value = WizardStep.Auth
                        }
                    }
                    // Switching to sign-up sends the user back to Policies, so the terms step is
                    // shown before signing up.
                    val onSwitchToSignUp = remember(viewModel) {
                        {
                            viewModel.setIsSignUp(true)
                            methodState.value = null
                            stepState.value = WizardStep.Policies
                        }
                    }
                    AuthStep(
                        state = uiStateValue,
                        viewModel = viewModel,
                        activity = activity,
                        context = context,
                        method = method,
                        onMethodSelected = onMethodSelected,
                        onBack = onBack,
                        onSwitchToSignIn = onSwitchToSignIn,
                        onSwitchToSignUp = onSwitchToSignUp
                    )
                }
            }
        }
    }
}
