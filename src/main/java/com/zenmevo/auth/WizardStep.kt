package com.zenmevo.auth

/**
 * Visible only in this file; ordinals follow the listed order: Choose, Policies, Auth.
 */
private enum class WizardStep { Choose, Policies, Auth }
