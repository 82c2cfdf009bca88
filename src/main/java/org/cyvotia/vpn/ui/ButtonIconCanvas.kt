/*
 * Draws the connection button glyph: two rounded pause bars when connected, otherwise a power
 * symbol made of an open arc and a vertical stroke. The instance serves directly as a Canvas
 * onDraw lambda. Its inputs are fixed at construction, so ConnectionButtonIcon can remember one
 * instance until either input changes. All sizes scale from the canvas width, and the height only
 * sets the vertical centre.
 */
package org.cyvotia.vpn.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class ButtonIconCanvas(
    private val isConnected: Boolean,
    private val buttonIconColor: Color
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            val cx     = size.width / 2f
            val cy     = size.height / 2f
            // On a canvas 100 wide, r is 36 and stroke is 10.
            val r      = size.width * 0.36f
            val stroke = size.width * 0.10f

            if (isConnected) {
                // === ПАУЗА ===
                val barW   = stroke * 0.92f
                val barH   = r * 1.64f
                // The bar centres sit at cx minus gap and cx plus gap. At width 100, barW is 9.2,
                // barH is about 59 and gap is about 15.6.
                val gap    = barW * 1.7f
                val radius = barW * 0.82f

                // Левый столбик
                drawRoundRect(
                    color        = buttonIconColor,
                    topLeft      = Offset(cx - gap - barW / 2f, cy - barH / 2f),
                    size         = Size(barW, barH),
                    cornerRadius = CornerRadius(radius, radius)
                )
                // Правый столбик
                drawRoundRect(
                    color        = buttonIconColor,
                    topLeft      = Offset(cx + gap - barW / 2f, cy - barH / 2f),
                    size         = Size(barW, barH),
                    cornerRadius = CornerRadius(radius, radius)
                )
            } else {
                // === ВКЛЮЧИТЬ ===
                // Дуга ~300°, открытая сверху
                drawArc(
                    color      = buttonIconColor,
                    startAngle = -60f,
                    sweepAngle = 300f,
                    useCenter  = false,
                    topLeft    = Offset(cx - r, cy - r),
                    size       = Size(r * 2f, r * 2f),
                    style      = Stroke(width = stroke, cap = StrokeCap.Round)
                )
                // Вертикальная черта — от центра вверх до разрыва
                val barTop = cy - r * 1.15f
                // On a 100 by 100 canvas the stroke runs from 53.6 up to 8.6. That passes the
                // arc's top at 14 and goes through the 60° gap the arc leaves between -60° and
                // 240°.
                val barBot = cy + r * 0.10f
                drawLine(
                    color       = buttonIconColor,
                    start       = Offset(cx, barBot),
                    end         = Offset(cx, barTop),
                    strokeWidth = stroke,
                    cap         = StrokeCap.Round
                )
            }
        }
    }
}
