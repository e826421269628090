/*
 * Suspends the caller while fading content to full opacity over 350 ms.
 */
package com.zenmevo.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateContentAlphaIn(contentAlpha: Animatable<Float, AnimationVector1D>) {
    // Animates from whatever value the Animatable currently holds.
    contentAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 350),
    )
}
