package com.zenmevo.auth

/**
 * Ordinals follow the listed order: Choose, Policies, Auth.
 */
internal enum class WizardStep { Choose, Policies, Auth }
