/*
 * Runs the first-launch intro and hands off to hotspot setup once the overlay permission is in
 * place. The logo animation leads to intro text and the NuxNowPadDemo playback, and the demo's
 * finish callback reveals the Get Started button. Get Started either explains the permission with
 * a pointer image and grant or exit buttons, or goes straight to requesting it. Permission screens
 * return through onActivityResult, which re-checks after a delay. Every way out (back, exit
 * dialog, opening setup) goes through completeAndExit, which marks the intro done and finishes.
 */
package com.selrovia.writenow.app.nux;

import app.settings.PrefsFlag;

import app.util.CountdownTimer;
import app.util.AppVersion;

import app.ui.util.WindowColors;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import preferences.PrefsStore;

import com.selrovia.writenow.R;
import com.selrovia.writenow.settings.nowpad.HotspotSetupActivity;
import com.selrovia.writenow.ui.text.UiTextView;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.overlay2.OverlayPermissionUtil;

import preferences.PreferenceKeys;

import app.ui.util.ViewAnimator;

public class NuxActivity extends AppCompatActivity {

    /**
     * The same request code serves both the overlay settings intent and any intent handed back by
     * startIfPermitted, so both results take the same path in onActivityResult.
     */
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 200;

    private ImageView logoImage;
    private NuxNowPadDemo padDemo;
    private ImageView pointerImage;
    private UiTextView messageText;
    private Button primaryButton;
    private Button secondaryButton;

    /**
     * The result code is never read; the permission state is re-checked by checkSetupAndContinue
     * 1500 ms later, on the main looper, instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            messageText.setText(R.string.nux_permission_info_2);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::checkSetupAndContinue, 1500);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowColors.configureWindow(this);
        setContentView(R.layout.nux_container);

        logoImage = findViewById(R.id.about_logo);
        padDemo = findViewById(R.id.demo);
        pointerImage = findViewById(R.id.pointer);
        messageText = findViewById(R.id.message);
        primaryButton = findViewById(R.id.primary_action);
        secondaryButton = findViewById(R.id.secondary_action);

        // The message and buttons start hidden and stay hidden until fadeInViews brings them in at
        // later steps of the sequence.
        hideContent();

        startLogoAnimation();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                dismissFromBack(NuxActivity.this);
            }
        });
    }

    private void startLogoAnimation() {
        // Pop the logo in, then pulse it once before revealing the intro.
        Animator showScaleUpAnimation = ViewAnimator.scaleFrom(logoImage, 0f, 1f)
                .withLayer()
                .onStart(() -> hideLogo())
                .withDuration(1000)
                .withInterpolator(new OvershootInterpolator(1.7f))
                .build();

        Animator showScaleDownAnimation = ViewAnimator.fadeScaleRange(logoImage, 1.0f, 0.0f, 1.0f, 1.25f)
                .reverse()
                .withDuration(2000)
                .onEnd(() -> showIntroText())
                .build();

        AnimatorSet set = new AnimatorSet();
        set.play(showScaleUpAnimation);
        // after() chains the pulse to start only when the scale-up ends, so showIntroText runs at
        // the end of both, roughly 3000 ms in.
        set.play(showScaleDownAnimation).after(showScaleUpAnimation);
        set.start();
    }

    private void hideLogo() {
        logoImage.setAlpha(0.0f);
    }

    /**
     * The primary listener is assigned here, but the button stays invisible until the demo ends.
     * Sequence: the demo scales in after 500 ms, then plays, and its finish callback schedules the
     * button fade 1000 ms later.
     */
    private void showIntroText() {
        messageText.setText(R.string.nux_intro_message);

        primaryButton.setText(R.string.get_started);
        primaryButton.setOnClickListener(this::onGetStartedClicked);
        fadeInViews(messageText);

        ViewAnimator.scaleFrom(padDemo, 0f, 1f)
                .withLayer()
                .withInterpolator(new DecelerateInterpolator(1.3f))
                .withStartDelay(500)
                .onEnd(this::startDemoAndReveal)
                .start();
    }

    private void startDemoAndReveal() {
        padDemo.startDemo(this::schedulePrimaryButtonReveal);
    }

    private void schedulePrimaryButtonReveal() {
        CountdownTimer.create(1000L, this::showPrimaryButton).start();
    }

    private void showPrimaryButton() {
        fadeInViews(primaryButton);
    }

    private void onGetStartedClicked(View view) {
        handleGetStarted();
    }

    /**
     * With no overlay permission, this swaps the demo for the pointer image. The demo fades out
     * after 250 ms while the pointer fades in over 500 ms, then the grant and exit buttons appear.
     * With the permission already granted, the explanation step is skipped entirely.
     */
    private void handleGetStarted() {
        if (!OverlayPermissionUtil.canDrawOverlays(getApplicationContext())) {
            hideContent();

            pointerImage.setAlpha(0.0f);
            ViewAnimator.fadeTo(padDemo, 0.0f)
                    .withStartDelay(250)
                    .start();
            ViewAnimator.fadeTo(pointerImage, 1.0f)
                    .withLayer()
                    .withDuration(500)
                    .onEnd(this::showActionButtons)
                    .start();
        } else {
            requestPermissionOrContinue();
        }
    }

    /**
     * Listeners are cleared along with visibility so no earlier action stays attached until the
     * next step assigns a new one. The secondary button is GONE rather than INVISIBLE, so it takes
     * no layout space.
     */
    private void hideContent() {
        messageText.setVisibility(View.INVISIBLE);
        primaryButton.setVisibility(View.INVISIBLE);
        primaryButton.setOnClickListener(null);
        secondaryButton.setVisibility(View.GONE);
        secondaryButton.setOnClickListener(null);
    }

    private void showActionButtons() {
        messageText.setText(R.string.nux_permission_info);
        primaryButton.setText(R.string.grant_permission);
        primaryButton.setOnClickListener(this::onPrimaryClicked);
        secondaryButton.setText(R.string.exit);
        secondaryButton.setOnClickListener(this::onSecondaryClicked);
        fadeInViews(messageText, primaryButton, secondaryButton);
    }

    private void onPrimaryClicked(View view) {
        requestPermissionOrContinue();
    }

    private void onSecondaryClicked(View view) {
        showExitDialog();
    }

    private void requestPermissionOrContinue() {
        // If the service is already running, go straight to setup.
        if(OverlayPermissionUtil.isServiceRunning(getApplicationContext())) {
            openHotspotSetup();
        }
        else if(OverlayPermissionUtil.canDrawOverlays(getApplicationContext())) {
            // An intent given to onStartIntent is launched for a result with the shared request
            // code. onComplete goes straight to setup through the static helper, because the
            // activity reference must be passed explicitly from the anonymous class.
            OverlayPermissionUtil.startIfPermitted(NuxActivity.this, new OverlayPermissionUtil.OverlayCallback() {
                @Override
                public void onStartIntent(Intent intent) {
                    startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
                }

                @Override
                public void onComplete() {
                    startSetupFromCallback(NuxActivity.this);
                }
            });
        }
        else if(AppVersion.isSupported()) {
            Intent intent = OverlayPermissionUtil.createOverlaySettingsIntent(getApplicationContext());
            startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
        }

        // The button is disabled after every branch, including when none applies. Only
        // checkSetupAndContinue re-enables it, and only when the permission is still missing.
        primaryButton.setEnabled(false);
    }

    private void checkSetupAndContinue() {
        // The delayed callback can fire after the user has left or the activity was torn down, so
        // it does nothing in that case.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (OverlayPermissionUtil.canDrawOverlays(getApplicationContext())) {
            // A null callback means no intent can be launched from here. If the service still
            // isn't running afterwards, the screen stays as it is with the primary button
            // disabled.
            OverlayPermissionUtil.startIfPermitted(getApplicationContext(), null);
            // Continue to setup once the hotspot service is running.
            if(OverlayPermissionUtil.isServiceRunning(getApplicationContext())) {
                openHotspotSetup();
            }
        } else {
            // Permission still missing: stay on this screen and let the user retry.
            messageText.setText(R.string.nux_permission_info);
            primaryButton.setEnabled(true);
        }
    }

    /**
     * The nowpadEnabled preference is written with apply(), which commits in memory at once and
     * writes to disk in the background. The setup activity is launched before this one finishes
     * itself.
     */
    private void openHotspotSetup() {
        // Now open the setup screen.
        PrefsStore.edit(this).putBoolean(PreferenceKeys.nowpadEnabled, true).apply();
        Intent settings = new Intent(this, HotspotSetupActivity.class);
        startActivity(settings);

        completeAndExit();
    }

    /**
     * Only the Exit choice has a listener; the OK choice is passed null.
     */
    private void showExitDialog() {
        DialogHelper.showDialogWithListeners(this,
                R.string.warning_title_exit_intro_confirmation,
                R.string.intro_exit_dialog_message,
                R.string.ok,
                null,
                R.string.exit,
                (MessageDialog dialog) -> onExitDialogConfirmed(dialog));
    }

    private void onExitDialogConfirmed(MessageDialog dialog) {
        completeAndExit();
    }

    /**
     * These static helpers take the activity explicitly so anonymous callbacks can call private
     * instance methods without relying on an implicit outer reference.
     */
    static void dismissFromBack(NuxActivity activity) {
        activity.completeAndExit();
    }

    static void startSetupFromCallback(NuxActivity activity) {
        activity.openHotspotSetup();
    }

    /**
     * Views that are already VISIBLE are skipped, so repeated calls don't restart their fade from
     * alpha 0.
     */
    private void fadeInViews(View... views) {
        for (View view : views) {
            if (view.getVisibility() != View.VISIBLE) {
                ViewAnimator.fade(view, 0f, 1f)
                        .withLayer()
                        .start();
            }
        }
    }

    /**
     * Every exit path runs through here, so the intro is marked complete whether the user finishes
     * setup, presses back or confirms the exit dialog.
     */
    private void completeAndExit() {
        // Mark the intro as completed.
        PrefsFlag.markNuxCompleted(getApplicationContext());

        // Now close this activity
        finish();
    }
}
