/*
 * Draws a set of named line icons on a Compose Canvas. Glyph gives a square Canvas the requested
 * size and hands its draw scope to drawGlyph, which picks shapes by an exact match on the name and
 * draws them in one colour. Every coordinate goes through p, sz or r, which multiply grid units by
 * a scale factor worked out on each draw, so the shapes and the stroke width grow together. A name
 * with no branch draws nothing but still takes up its square.
 */
package com.dalrarel.todomanager.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// 线条图标，坐标基于 24×24 网格，线宽随尺寸缩放
@Composable
fun Glyph(
    name: String,
    color: Color,
    size: Dp = 20.dp,
    modifier: Modifier = Modifier,
    strokeWidth: Float = 1.9f,
) {
    // The size is chained after the caller's modifier, so a size set earlier in that chain can
    // constrain the final canvas.
    Canvas(modifier = modifier.size(size)) {
        drawGlyph(name, color, strokeWidth)
    }
}

private fun DrawScope.drawGlyph(name: String, c: Color, sw: Float) {
    // The scale is the number of pixels per grid unit, taken from the shorter side, and there is
    // no centring offset. A 48×60 px canvas gives s = 2, so the icon fills a 48 px square at the
    // top-left and grid point (12, 12) lands at (24, 24).
    val s = size.minDimension / 24f
    // This outline style is shared by the stroked rects and circles; with sw 1.9 and s 2 the line
    // is 3.8 px wide.
    val stroke = Stroke(width = sw * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // The same width as a plain float, for drawLine and for the Path branches that build their own
    // Stroke.
    val w = sw * s
    when (name) {
        "board" -> {
            // Three outlined columns, all top-aligned at y 4, with heights of 12, 16 and 8 units.
            drawRoundRect(c, p(3.5f, 4f, s), sz(5f, 12f, s), r(1.5f, s), style = stroke)
            drawRoundRect(c, p(9.5f, 4f, s), sz(5f, 16f, s), r(1.5f, s), style = stroke)
            drawRoundRect(c, p(15.5f, 4f, s), sz(5f, 8f, s), r(1.5f, s), style = stroke)
        }
        "gantt" -> {
            // These rects pass no style, so they draw filled; the radius 1.7 is half of the 3.4
            // height, which makes each bar end fully round.
            drawRoundRect(c, p(3.5f, 5f, s), sz(9f, 3.4f, s), r(1.7f, s))
            drawRoundRect(c, p(7.5f, 10.5f, s), sz(11f, 3.4f, s), r(1.7f, s))
            drawRoundRect(c, p(5f, 16f, s), sz(7f, 3.4f, s), r(1.7f, s))
        }
        "stats" -> {
            // The baseline sits at y 20 while every bar ends at y 19 (13+6, 9+10, 5+14), leaving
            // one unit of gap.
            drawLine(c, p(4f, 20f, s), p(20f, 20f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawRoundRect(c, p(5.5f, 13f, s), sz(3f, 6f, s), r(1f, s))
            drawRoundRect(c, p(10.5f, 9f, s), sz(3f, 10f, s), r(1f, s))
            drawRoundRect(c, p(15.5f, 5f, s), sz(3f, 14f, s), r(1f, s))
        }
        "calendar" -> {
            // The frame spans x 3..21 and y 5..21; the header rule at y 10 runs edge to edge.
            drawRoundRect(c, p(3f, 5f, s), sz(18f, 16f, s), r(3f, s), style = stroke)
            drawLine(c, p(8f, 2.5f, s), p(8f, 7f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(16f, 2.5f, s), p(16f, 7f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(3f, 10f, s), p(21f, 10f, s), strokeWidth = w, cap = StrokeCap.Round)
            // Six dots in a 2×3 grid, at x 8, 12 and 16 and at y 14.5 and 18.5.
            for (row in 0 until 2) for (col in 0 until 3) {
                drawCircle(c, 0.9f * s, center = p(8f + col * 4f, 14.5f + row * 4f, s))
            }
        }
        "calendar_small" -> {
            // Same layout as calendar with no dots, slightly inset and with a smaller radius.
            drawRoundRect(c, p(3.5f, 5f, s), sz(17f, 15.5f, s), r(2.5f, s), style = stroke)
            drawLine(c, p(8f, 3f, s), p(8f, 7f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(16f, 3f, s), p(16f, 7f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(3.5f, 9.8f, s), p(20.5f, 9.8f, s), strokeWidth = w, cap = StrokeCap.Round)
        }
        "settings" -> {
            // Three slider tracks, each with a filled knob of radius 2.2 at a different x (9, 16,
            // 7).
            drawLine(c, p(4f, 7.5f, s), p(20f, 7.5f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawCircle(c, 2.2f * s, center = p(9f, 7.5f, s))
            drawLine(c, p(4f, 12f, s), p(20f, 12f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawCircle(c, 2.2f * s, center = p(16f, 12f, s))
            drawLine(c, p(4f, 16.5f, s), p(20f, 16.5f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawCircle(c, 2.2f * s, center = p(7f, 16.5f, s))
        }
        "info" -> {
            // The dot at y 7.8 sits above the stem, which runs from 11 to 16.5, inside a ring of
            // radius 8.5.
            drawCircle(c, 8.5f * s, center = p(12f, 12f, s), style = stroke)
            drawLine(c, p(12f, 11f, s), p(12f, 16.5f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawCircle(c, 1f * s, center = p(12f, 7.8f, s))
        }
        "sync" -> {
            // Compose measures angles clockwise from three o'clock, so an arc starting at 40° with
            // a 280° sweep ends at 320°; this leaves an 80° gap on the right side, where the
            // arrowhead path sits near the upper end.
            drawArc(c, 40f, 280f, false, p(4f, 4f, s), sz(16f, 16f, s), style = stroke)
            // Path points take raw floats, so each coordinate is scaled by hand here instead of
            // through p.
            val path = Path().apply {
                moveTo(19f * s, 4.5f * s)
                lineTo(19.6f * s, 9.5f * s)
                lineTo(14.8f * s, 8f * s)
            }
            drawPath(path, c, style = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        "back" -> {
            // The head lines meet at x 5.5, just past the shaft end at 6, so their round caps
            // overlap the shaft tip.
            drawLine(c, p(19f, 12f, s), p(6f, 12f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(11f, 6f, s), p(5.5f, 12f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(11f, 18f, s), p(5.5f, 12f, s), strokeWidth = w, cap = StrokeCap.Round)
        }
        "check" -> {
            val path = Path().apply {
                moveTo(5f * s, 12.5f * s)
                lineTo(10f * s, 17.5f * s)
                lineTo(19f * s, 6.5f * s)
            }
            // The check is stroked 1.15 times wider than the other lines.
            drawPath(path, c, style = Stroke(width = w * 1.15f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        "close" -> {
            drawLine(c, p(6f, 6f, s), p(18f, 18f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(18f, 6f, s), p(6f, 18f, s), strokeWidth = w, cap = StrokeCap.Round)
        }
        "plus" -> {
            drawLine(c, p(12f, 5f, s), p(12f, 19f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(5f, 12f, s), p(19f, 12f, s), strokeWidth = w, cap = StrokeCap.Round)
        }
        "more" -> {
            drawLine(c, p(4f, 7f, s), p(20f, 7f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(4f, 12f, s), p(20f, 12f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(4f, 17f, s), p(20f, 17f, s), strokeWidth = w, cap = StrokeCap.Round)
        }
        "edit" -> {
            // A short base stroke under the pencil tip; the closed path below outlines the pencil
            // body and is stroked at 0.9 times the width.
            drawLine(c, p(4f, 20f, s), p(9f, 19f, s), strokeWidth = w, cap = StrokeCap.Round)
            val path = Path().apply {
                moveTo(4.8f * s, 19.2f * s)
                lineTo(6f * s, 15f * s)
                lineTo(16.5f * s, 4.5f * s)
                lineTo(19.5f * s, 7.5f * s)
                lineTo(9f * s, 18f * s)
                close()
            }
            drawPath(path, c, style = Stroke(width = w * 0.9f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        "trash" -> {
            // The lid line at y 6.5 lies on the top edge of the body rect, and the handle sits
            // above it at y 3.5.
            drawLine(c, p(4f, 6.5f, s), p(20f, 6.5f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawRoundRect(c, p(6.5f, 6.5f, s), sz(11f, 14f, s), r(2f, s), style = stroke)
            drawLine(c, p(9.5f, 3.5f, s), p(14.5f, 3.5f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(10f, 10f, s), p(10f, 17f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(14f, 10f, s), p(14f, 17f, s), strokeWidth = w, cap = StrokeCap.Round)
        }
        "down" -> {
            // Down chevron; the left and right branches below use the same two-line form, turned
            // to face their direction.
            drawLine(c, p(5f, 9f, s), p(12f, 15.5f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(19f, 9f, s), p(12f, 15.5f, s), strokeWidth = w, cap = StrokeCap.Round)
        }
        "left" -> {
            drawLine(c, p(15f, 5f, s), p(8.5f, 12f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(15f, 19f, s), p(8.5f, 12f, s), strokeWidth = w, cap = StrokeCap.Round)
        }
        "right" -> {
            drawLine(c, p(9f, 5f, s), p(15.5f, 12f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(9f, 19f, s), p(15.5f, 12f, s), strokeWidth = w, cap = StrokeCap.Round)
        }
        "search" -> {
            // The handle starts 4.7 units from the centre on each axis, about 6.65 units
            // diagonally, just outside the 6.2 lens radius.
            drawCircle(c, 6.2f * s, center = p(10.5f, 10.5f, s), style = stroke)
            drawLine(c, p(15.2f, 15.2f, s), p(20f, 20f, s), strokeWidth = w, cap = StrokeCap.Round)
        }
        "today" -> {
            // Reuses the calendar frame exactly, with a check mark in place of the dots.
            drawRoundRect(c, p(3f, 5f, s), sz(18f, 16f, s), r(3f, s), style = stroke)
            drawLine(c, p(8f, 2.5f, s), p(8f, 7f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(16f, 2.5f, s), p(16f, 7f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(3f, 10f, s), p(21f, 10f, s), strokeWidth = w, cap = StrokeCap.Round)
            val path = Path().apply {
                moveTo(8.5f * s, 15.5f * s)
                lineTo(11f * s, 18f * s)
                lineTo(15.5f * s, 13.5f * s)
            }
            drawPath(path, c, style = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        "tasks" -> {
            for (i in 0 until 3) {
                // The rows fall at y 7, 12 and 17.
                val y = 7f + i * 5f
                drawCircle(c, 1.3f * s, center = p(6f, y, s))
                drawLine(c, p(10.5f, y, s), p(20f, y, s), strokeWidth = w, cap = StrokeCap.Round)
            }
        }
        "lock" -> {
            drawRoundRect(c, p(4.5f, 10f, s), sz(15f, 10f, s), r(2.5f, s), style = stroke)
            val path = Path().apply {
                moveTo(7.5f * s, 10f * s)
                lineTo(7.5f * s, 7.5f * s)
                // Both control points sit at y 3.5, so the shackle peaks at y 4.5 when t = 0.5,
                // i.e. (7.5 + 3·3.5 + 3·3.5 + 7.5) / 8.
                cubicTo(7.5f * s, 3.5f * s, 16.5f * s, 3.5f * s, 16.5f * s, 7.5f * s)
                lineTo(16.5f * s, 10f * s)
            }
            // Only the cap is set here, so the joins use the default style rather than round.
            drawPath(path, c, style = Stroke(width = w, cap = StrokeCap.Round))
        }
        "download" -> {
            // The shaft stops at 15 and the head meets at 15.5, and a tray line runs along y 19.5.
            drawLine(c, p(12f, 3.5f, s), p(12f, 15f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(7f, 10.5f, s), p(12f, 15.5f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(17f, 10.5f, s), p(12f, 15.5f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(4.5f, 19.5f, s), p(19.5f, 19.5f, s), strokeWidth = w, cap = StrokeCap.Round)
        }
        "upload" -> {
            // Mirror of download: the head meets at the shaft top, at y 3.5.
            drawLine(c, p(12f, 15f, s), p(12f, 3.5f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(7f, 8.5f, s), p(12f, 3.5f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(17f, 8.5f, s), p(12f, 3.5f, s), strokeWidth = w, cap = StrokeCap.Round)
            drawLine(c, p(4.5f, 19.5f, s), p(19.5f, 19.5f, s), strokeWidth = w, cap = StrokeCap.Round)
        }
        else -> {}
    }
}

/**
 * Grid-unit helpers: each multiplies both components by the same scale, so that s alone sets the
 * icon size.
 */
private fun p(x: Float, y: Float, s: Float) = Offset(x * s, y * s)
private fun sz(w: Float, h: Float, s: Float) = Size(w * s, h * s)
/**
 * Equal x and y radii give circular corners.
 */
private fun r(v: Float, s: Float) = CornerRadius(v * s, v * s)
