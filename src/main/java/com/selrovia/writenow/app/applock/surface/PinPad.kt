/*
 * The pieces of the PIN screen: the prompt line, the 3×4 number pad (digits, backspace with an
 * optional long press, enter or an empty slot), the two stacked, and the row of PIN dots. Written
 * in Kotlin from the decompiled PinEntryKt and PageIndicatorKt, which stay out of the build.
 */
package com.selrovia.writenow.app.applock.surface

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.appColors
import com.selrovia.writenow.ui.icon.Icon as AppIcon

/* Every key is a circle of this size; the rows have no spacing, so it alone sets the grid. */
private val KeySize = 72.dp

private val PadTextStyle = TextStyle(fontSize = 20.sp)

/** The prompt line, in the error colour when highlighted. */
@Composable
fun PromptText(promptText: String, highlighted: Boolean = false, modifier: Modifier = Modifier) {
    val colors = appColors()
    Text(
        promptText,
        modifier,
        color = if (highlighted) colors.error else colors.textPrimary,
        textAlign = TextAlign.Center,
        style = PadTextStyle,
    )
}

/** The prompt above the number pad, 24dp apart. */
@Composable
fun PromptWithNumberPad(
    promptText: String,
    highlightPrompt: Boolean,
    enabled: Boolean,
    showEnterKey: Boolean,
    onNumberClick: (Int) -> Unit,
    onBackspaceClick: () -> Unit,
    onBackspaceLongClick: () -> Unit,
    onEnterClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        PromptText(promptText, highlightPrompt, Modifier.padding(bottom = 24.dp))
        NumberPad(enabled, showEnterKey, onNumberClick, onBackspaceClick, onBackspaceLongClick, onEnterClick)
    }
}

/**
 * Rows 1-2-3, 4-5-6, 7-8-9, then backspace, 0 and enter (or an empty key-sized box, so 0 stays in
 * the middle). A disabled pad is drawn half transparent and its keys take no taps.
 */
@Composable
fun NumberPad(
    enabled: Boolean,
    showEnterKey: Boolean,
    onNumberClick: (Int) -> Unit,
    onBackspaceClick: () -> Unit,
    onBackspaceLongClick: () -> Unit = {},
    onEnterClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.then(if (enabled) Modifier else Modifier.alpha(0.5f)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        for (row in listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9))) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                row.forEach { digit -> DigitKey(digit, enabled, onNumberClick) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconKey(AppIcon.titleBar(AppIcon.BACKSPACE), enabled, onBackspaceClick, onBackspaceLongClick)
            DigitKey(0, enabled, onNumberClick)
            if (showEnterKey) {
                IconKey(AppIcon.titleBar(AppIcon.CHECK), enabled, onEnterClick, null)
            } else {
                Box(Modifier.size(KeySize))
            }
        }
    }
}

@Composable
private fun DigitKey(digit: Int, enabled: Boolean, onNumberClick: (Int) -> Unit) {
    val haptics = LocalHapticFeedback.current
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        Modifier
            .size(KeySize)
            .clip(CircleShape)
            .then(
                if (enabled) {
                    Modifier.clickable(interactionSource, ripple(bounded = false, radius = KeySize)) {
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onNumberClick(digit)
                    }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(digit.toString(), color = appColors().textPrimary, style = PadTextStyle)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun IconKey(iconRes: Int, enabled: Boolean, onClick: () -> Unit, onLongClick: (() -> Unit)?) {
    val haptics = LocalHapticFeedback.current
    val interactionSource = remember { MutableInteractionSource() }
    val indication = ripple(bounded = false, radius = KeySize)
    val tap = {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        onClick()
    }
    val clickable = when {
        !enabled -> Modifier
        onLongClick != null -> Modifier.combinedClickable(
            interactionSource,
            indication,
            onLongClick = {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                onLongClick()
            },
            onClick = tap,
        )
        else -> Modifier.clickable(interactionSource, indication, onClick = tap)
    }
    Box(Modifier.size(KeySize).clip(CircleShape).then(clickable), contentAlignment = Alignment.Center) {
        Icon(painterResource(iconRes), null, tint = appColors().textPrimary)
    }
}

/**
 * A row of dotCount dots, the first filledCount of them filled and the rest outlined, in a box
 * sized to fit them exactly: dotCount × dotSize + (dotCount − 1) × spacing wide.
 */
@Composable
fun PinIndicator(
    dotCount: Int,
    filledCount: Int,
    modifier: Modifier = Modifier,
    dotSize: Dp = 16.dp,
    strokeWidth: Dp = 2.dp,
    spacing: Dp = 16.dp,
    color: Color = appColors().accent,
) {
    val width = dotSize * dotCount + spacing * (dotCount - 1).coerceAtLeast(0)
    Canvas(modifier.size(width, dotSize)) {
        val sizePx = dotSize.toPx()
        val strokePx = strokeWidth.toPx()
        val radius = sizePx / 2f
        for (index in 0 until dotCount) {
            val center = Offset(index * (sizePx + spacing.toPx()) + radius, size.height / 2f)
            if (index < filledCount) {
                drawCircle(color, radius, center)
            } else {
                // Inset so the outline's outer edge matches a filled dot.
                drawCircle(color, radius - strokePx / 2f, center, style = Stroke(strokePx))
            }
        }
    }
}
