/*
 * Hosts a test screen that closes itself as soon as it is created. onCreate wires one button to
 * create a secret through Lockbox inside an AsyncTask and print the outcome, another to open the
 * reminder options dialogs, and a third to nothing. It also shows a red-over-blue circle drawn by
 * SplitCircleDrawable in an image view.
 */
package com.selrovia.writenow.app.sandbox;

import app.lockbox.Lockbox;
import app.manifest.ManifestDatabaseManager;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.selrovia.writenow.R;
import com.selrovia.writenow.reminders.Reminder;
import com.selrovia.writenow.reminders.RemindersDialogs;

import tasks.AsyncTask;
import tasks.DisposableBag;
import app.dialog.MessageDialog;

public class SandboxActivity extends AppCompatActivity {

    // Circle whose upper half is drawn in one color and lower half in another
    private static class SplitCircleDrawable extends Drawable {

        private final int topColor;
        private final int bottomColor;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public SplitCircleDrawable(int topColor, int bottomColor) {
            this.topColor = topColor;
            this.bottomColor = bottomColor;
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.centerX();
            float cy = bounds.centerY();
            // The radius is half the smaller side of the bounds, so the circle fits both ways;
            // bounds 100 wide and 60 tall give r = 30.
            float r = Math.min(bounds.width(), bounds.height()) / 2f;

            paint.setColor(topColor);
            // Angles start at the positive x axis and run clockwise, so starting at 180 and
            // sweeping 180 covers the upper half; useCenter true fills it as a half disc.
            canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 180, 180, true, paint);

            paint.setColor(bottomColor);
            canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 0, 180, true, paint);
        }

        @Override
        public void setAlpha(int i) {
            paint.setAlpha(i);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    // Disabling on create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only schedules the close; the lines below still run, so views and listeners are
        // built and then torn down once onCreate returns.
        finish();
        setContentView(R.layout.activity_sandbox);

        TextView result = findViewById(R.id.sandbox_result);
        Lockbox lockbox = Lockbox.create(getApplicationContext());

        // createSecret is wrapped in a callable handed to AsyncTask, and only the onSuccess path
        // writes to the result view.
        findViewById(R.id.sandbox_btn).setOnClickListener(v -> AsyncTask.fromCallable(() -> lockbox.createSecret(
                "s-39023",
                "Sandbox",
                "this is some secret"
        )).onSuccess(res -> {
            // Alias falls back to the text null when the result has no entry, so a missing entry
            // does not throw here.
            result.setText("Success " + res.isAvailable() + "\n"
            + "Elig: " + res.getEligibility() + "\n"
            + "Alias: " + (res.getEntry() != null ? res.getEntry().getAlias() : "null"));
        }).execute());

        findViewById(R.id.reminder_btn).setOnClickListener(this::setReminder);

        findViewById(R.id.secret_btn).setOnClickListener(v -> {
        });

        ((ImageView) findViewById(R.id.sandbox_image_view)).setImageDrawable(
                new SplitCircleDrawable(0xffff0000, 0xff0000ff));
    }

    /**
     * Each call builds a new manifest manager and DisposableBag; the callback starts any returned
     * intent as an activity and toasts when a reminder is picked or the dialog is dismissed.
     */
    private void setReminder(View view) {
        ManifestDatabaseManager manifest = new ManifestDatabaseManager(getApplicationContext());
        RemindersDialogs.showOptionsFrom(this, manifest, new DisposableBag(),
                new RemindersDialogs.ReminderCallback() {
                    @Override
                    public void onResult(Intent intent) {
                        startActivity(intent);
                    }

                    @Override
                    public MessageDialog getDialog() {
                        return new MessageDialog(SandboxActivity.this);
                    }

                    @Override
                    public void onPicked(Reminder reminder) {
                        Toast.makeText(getApplicationContext(), "Reminder set", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onDismissed() {
                        Toast.makeText(getApplicationContext(), "Reminder canceled", Toast.LENGTH_LONG).show();
                    }
                });
    }
}
