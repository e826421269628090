/*
 * Slides content back to its resting vertical position by animating the offset to zero over 350
 * ms.
 */
package com.zenmevo.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateContentOffsetYIn(contentOffsetY: Animatable<Float, AnimationVector1D>) {
    // Starts from the current offset, whether it is above or below zero.
    contentOffsetY.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = 350),
    )
}
