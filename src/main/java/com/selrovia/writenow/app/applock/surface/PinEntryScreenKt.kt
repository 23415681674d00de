/*
 * Builds a full-screen PIN entry screen with a lock icon, a prompt, a PIN indicator and a number
 * pad, plus optional close and help buttons. PinEntryLayout holds the shake animation state and
 * measures the space it is given. When the width is greater than the height it renders the
 * side-by-side body; otherwise it renders the stacked portrait body. The current shake offset is
 * passed down as a horizontal Dp offset that only the PIN indicator applies. The close and help
 * buttons are drawn over the body as later children of the same box.
 */
package com.selrovia.writenow.app.applock.surface

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selrovia.writenow.ui.icon.Icon as AppIcon
import app.theme.appColors

/**
 * Size of the toolbar and help icons: each icon is drawn as a
 * 24dp square.
 */
private val IconSize = 24.dp

/**
 * Radius of the unbounded ripple on the toolbar buttons; lockSpacing derives from it as 36 − 24/2
 * = 24dp.
 */
private val RippleRadius = 36.dp

/* Bottom padding that keeps the help button's unbounded ripple inside the layout. */
private val lockSpacing = RippleRadius - IconSize / 2

/**
 * Shows a numeric PIN pad that adapts to portrait and landscape layouts.
 *
 * <p>This function provides a PIN entry screen with support for number input,
 * deletion, help/close actions, and visual feedback through a shake animation
 * that runs whenever shakeTrigger changes to a value greater than zero.
 *
 * <p>The layout switches to landscape when the available width is larger
 * than the available height.
 *
 * @param dotCount First count shown by the PIN indicator.
 * @param filledCount Second count shown by the PIN indicator.
 * @param promptText The text displayed above the numeric keypad.
 * @param isError Passed to the prompt text.
 * @param isEnabled Passed to the keypad.
 * @param showCloseButton Whether to show the close button.
 * @param showHelp Whether to show the help button.
 * @param showEnterButton Passed to the keypad.
 * @param shakeTrigger Key that starts one shake when it changes to a positive value.
 * @param header Optional content shown above the lock icon.
 * @param headerSpacing Space below the header.
 * @param onNumberClick Function called when a digit key is tapped.
 * @param onBackspaceClick Function called when backspace is pressed.
 * @param onBackspaceLongClick Function called when backspace is held.
 * @param onEnterClick Function called when the enter key is pressed.
 * @param onCloseClick Function called when close is clicked.
 * @param onHelpClick Function called when help is clicked.
 */
@Composable
fun PinEntryLayout(
    dotCount: Int,
    filledCount: Int,
    promptText: String,
    isError: Boolean = false,
    isEnabled: Boolean = true,
    showCloseButton: Boolean = true,
    showHelp: Boolean = false,
    showEnterButton: Boolean = true,
    shakeTrigger: Int = 0,
    header: (@Composable () -> Unit)? = null,
    headerSpacing: Dp = 32.dp,
    onNumberClick: (Int) -> Unit,
    onBackspaceClick: () -> Unit,
    onBackspaceLongClick: () -> Unit = {},
    onEnterClick: () -> Unit,
    onCloseClick: () -> Unit,
    onHelpClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Remembered so the offset survives recompositions; reading its value below recomposes this
    // layout on every animation frame while a shake runs.
    val shakeOffset = remember { Animatable(0f) }
    // Keyed on shakeTrigger, so each new value cancels any running shake and starts the effect
    // again. Callers must pass a different positive value for every shake they want, for example
    // 1, 2, 3.
    LaunchedEffect(shakeTrigger) {
        // Zero or negative values, including the default 0 on first composition, start no shake.
        if (shakeTrigger > 0) {
            runShakeAnimation(shakeOffset)
        }
    }
    BoxWithConstraints(modifier.fillMaxSize()) {
        // A square area counts as portrait. For example, 800x400dp is landscape and 400x400dp is
        // portrait.
        val isLandscape = maxWidth > maxHeight
        if (isLandscape) {
            PinEntryBodyContent(
                dotCount,
                filledCount,
                promptText,
                isError,
                isEnabled,
                showHelp,
                showEnterButton,
                shakeOffset.value.dp,
                header,
                headerSpacing,
                onNumberClick,
                onBackspaceClick,
                onBackspaceLongClick,
                onEnterClick,
                onHelpClick,
            )
        } else {
            PortraitContent(
                dotCount,
                filledCount,
                promptText,
                isError,
                isEnabled,
                showEnterButton,
                shakeOffset.value.dp,
                header,
                headerSpacing,
                onNumberClick,
                onBackspaceClick,
                onBackspaceLongClick,
                onEnterClick,
            )
        }
        if (showCloseButton) {
            // Drawn after the body so it sits on top of it. In landscape it also pads for the
            // system bars, which can include a side navigation bar; in portrait only the status
            // bar is avoided.
            ToolbarCloseButton(
                onCloseClick,
                Modifier
                    .align(Alignment.TopStart)
                    .windowInsetsPadding(if (isLandscape) WindowInsets.systemBars else WindowInsets.statusBars)
                    .padding(start = 24.dp, top = 24.dp),
            )
        }
        // In landscape the help button is part of the body content instead.
        if (showHelp && !isLandscape) {
            // In portrait, help sits in the top-right corner, mirroring the close button.
            ToolbarHelpButton(
                onHelpClick,
                Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(top = 24.dp, end = 24.dp),
            )
        }
    }
}

/* Moves the offset back and forth with shrinking amplitude, ending at rest. */
private suspend fun runShakeAnimation(offset: Animatable<Float, AnimationVector1D>) {
    // Seven steps of 85ms each give a shake of about 595ms in total.
    val durationMillis = 85
    // Each target is absolute, so the first swing starts from wherever the offset currently is.
    // The final 0f returns the indicator to its resting position.
    for (target in listOf(12f, -18f, 14.400001f, -12f, 9.6f, -6f, 0f)) {
        offset.animateTo(target, tween(durationMillis))
    }
}

/**
 * Icon made clickable with its own interaction source and an unbounded ripple of radius 36dp, so
 * the ripple extends well past the 24dp icon.
 */
@Composable
private fun ToolbarCloseButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val interactionSource = remember { MutableInteractionSource() }
    Icon(
        painterResource(AppIcon.toolbar(AppIcon.CLOSE)),
        stringResource(2131886698),
        modifier
            .size(IconSize)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = false, radius = RippleRadius),
                onClick = onClick,
            ),
        appColors().iconTint,
    )
}

/**
 * Same as the close button apart from its icon and content description, so both react to touches
 * the same way.
 */
@Composable
private fun ToolbarHelpButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val interactionSource = remember { MutableInteractionSource() }
    Icon(
        painterResource(AppIcon.toolbar(AppIcon.HELP)),
        stringResource(2131886131),
        modifier
            .size(IconSize)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = false, radius = RippleRadius),
                onClick = onClick,
            ),
        appColors().iconTint,
    )
}

/**
 * Landscape body: the left half holds the header, lock icon, prompt, indicator and optional help,
 * and the right half holds the number pad.
 */
@Composable
private fun PinEntryBodyContent(
    dotCount: Int,
    filledCount: Int,
    promptText: String,
    isError: Boolean,
    isEnabled: Boolean,
    showHelp: Boolean,
    showEnterButton: Boolean,
    shakeOffset: Dp,
    header: (@Composable () -> Unit)?,
    headerSpacing: Dp,
    onNumberClick: (Int) -> Unit,
    onBackspaceClick: () -> Unit,
    onBackspaceLongClick: () -> Unit,
    onEnterClick: () -> Unit,
    onHelpClick: () -> Unit,
) {
    // Insets and padding are applied once here, so both halves stay clear of the system bars.
    Row(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Equal weights split the width in half. Each half scrolls on its own, so content taller
        // than a short landscape screen can still be reached.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With no header, the lock icon is the first item and no header spacing is added.
            if (header != null) {
                header()
                Spacer(Modifier.height(headerSpacing))
            }
            LockIcon()
            Spacer(Modifier.height(20.dp))
            PromptText(promptText, isError)
            Spacer(Modifier.height(24.dp))
            // Only the indicator moves with the shake; the icon and prompt stay still.
            PinIndicator(dotCount, filledCount, Modifier.offset(x = shakeOffset))
            // Help lives here in landscape because PinEntryLayout skips its corner help button in
            // that orientation. The bottom padding keeps the unbounded ripple inside the scrolling
            // column.
            if (showHelp) {
                Spacer(Modifier.height(32.dp))
                ToolbarHelpButton(onHelpClick, Modifier.padding(bottom = lockSpacing))
            }
        }
        // The pad is centred horizontally in the right half and can scroll if the height is too
        // small.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NumberPad(
                isEnabled,
                showEnterButton,
                onNumberClick,
                onBackspaceClick,
                onBackspaceLongClick,
                onEnterClick,
            )
        }
    }
}

/**
 * Decorative icon with no content description, shared by both orientations.
 */
@Composable
private fun LockIcon(modifier: Modifier = Modifier) {
    Icon(
        painterResource(AppIcon.toolbar(AppIcon.LOCK)),
        null,
        modifier.size(36.dp),
        appColors().iconTint,
    )
}

/**
 * Portrait body made of two separate children of the caller's box. The top column is aligned to
 * the top and the prompt with the pad is aligned to the bottom, so the space between them grows
 * with the screen height. It never shows help, because PinEntryLayout places the help button in
 * the top-right corner instead.
 */
@Composable
private fun BoxScope.PortraitContent(
    dotCount: Int,
    filledCount: Int,
    promptText: String,
    isError: Boolean,
    isEnabled: Boolean,
    showEnterButton: Boolean,
    shakeOffset: Dp,
    header: (@Composable () -> Unit)?,
    headerSpacing: Dp,
    onNumberClick: (Int) -> Unit,
    onBackspaceClick: () -> Unit,
    onBackspaceLongClick: () -> Unit,
    onEnterClick: () -> Unit,
) {
    // fillMaxWidth together with centred alignment keeps the icon and indicator centred on the
    // screen.
    Column(
        Modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both branches first reserve the status bar height. After that, the space below the
        // header is headerSpacing when a header is present, and a fixed 96dp gap when it is not.
        if (header != null) {
            Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
            header()
            Spacer(Modifier.height(headerSpacing))
        } else {
            Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
            Spacer(Modifier.height(96.dp))
        }
        // The 32dp side padding matches the padding used for the bottom block.
        Column(
            Modifier.padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LockIcon()
            Spacer(Modifier.height(24.dp))
            PinIndicator(dotCount, filledCount, Modifier.offset(x = shakeOffset))
        }
    }
    // The prompt stays attached to the pad at the bottom, unlike in landscape where it sits above
    // the indicator. It is lifted 56dp from the bottom edge.
    PromptWithNumberPad(
        promptText,
        isError,
        isEnabled,
        showEnterButton,
        onNumberClick,
        onBackspaceClick,
        onBackspaceLongClick,
        onEnterClick,
        Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(bottom = 56.dp)
            .padding(horizontal = 32.dp),
    )
}
