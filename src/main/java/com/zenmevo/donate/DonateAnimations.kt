package com.zenmevo.donate

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Animate the content fade in.
 */
internal suspend fun Animatable<Float, AnimationVector1D>.animateContentAlphaIn() {
    // Same 350 ms tween as the offset rise, so both finish together if started together.
    animateTo(1f, tween(durationMillis = 350))
}

/**
 * Animate content rising into place from the initial y-offset.
 */
internal suspend fun Animatable<Float, AnimationVector1D>.animateContentOffsetYToZero() {
    animateTo(0f, tween(durationMillis = 350))
}
