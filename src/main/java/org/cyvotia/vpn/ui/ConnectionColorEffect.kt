/*
 * Snaps the status colour to white, then fades it linearly over one second to a fixed colour. It
 * suspends until the fade is done, so it must run inside a coroutine.
 */
package org.cyvotia.vpn.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.Color

suspend fun ConnectionColorEffect(
    animatableColor: Animatable<Color, AnimationVector4D>
) {
    animatableColor.snapTo(Color.White)
    animatableColor.animateTo(
        Color(0xFF94A3B8),
        animationSpec = tween(durationMillis = 1000, easing = LinearEasing))
}
