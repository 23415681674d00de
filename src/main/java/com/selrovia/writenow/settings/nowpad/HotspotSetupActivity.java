/*
 * Lets the user tune the NowPad hotspot's edge, position, thickness and length while NowPadService
 * shows it live. onCreate closes the screen at once without overlay permission; otherwise it
 * builds the controls and binds to NowPadService. Until onServiceConnected stores the service,
 * slider and edge changes are only saved, not previewed. Each slider pushes every progress step to
 * the service's launcher but writes PrefsStore only when a drag ends, while an edge choice is
 * applied and saved at once. onResume reloads every control from PrefsStore, the launcher is
 * paused and resumed with the activity, and a service-stopped broadcast closes the screen.
 */
package com.selrovia.writenow.settings.nowpad;

import app.ui.util.WindowColors;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.overlay2.OverlayPermissionUtil;

import preferences.PrefsStore;

import com.selrovia.writenow.R;
import com.selrovia.writenow.nowpad.NowPadService;
import com.selrovia.writenow.ui.control.UiSegmentedControl;

import preferences.PreferenceKeys;

public class HotspotSetupActivity extends AppCompatActivity {
    /**
     * Closes this screen when the service-stopped broadcast arrives; stays null if onCreate
     * returned early, which onDestroy checks for.
     */
    private BroadcastReceiver finishReceiver;
    private UiSegmentedControl modeControl;
    private SeekBar positionBar;
    private SeekBar thicknessBar;
    private SeekBar lengthBar;
    private ServiceConnection serviceConnection;
    /**
     * Null until the binder connects and again after onDestroy, so every listener checks it before
     * touching the launcher.
     */
    private NowPadService service;

    /**
     * Edge ids are the segment ids added in onCreate: 1, 2 or 3.
     */
    private final UiSegmentedControl.OnOptionSelectedListener onEdgeSelected = edge -> applyEdge(edge);

    private final OnSeekBarChangeListener onPositionChanged = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (HotspotSetupActivity.this.service != null) {
                // Runs for every progress step, including ones set by code in syncControls, so the
                // live hotspot follows the drag.
                HotspotSetupActivity.this.service.requireLauncher().setHotspotPosition(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saved once per drag with the final progress, so PrefsStore is not written on each
            // step.
            PrefsStore.edit(HotspotSetupActivity.this.getApplicationContext()).putInt(PreferenceKeys.hotspotPosition, seekBar.getProgress()).apply();
        }
    };

    // Thickness is the slider progress offset by 20.
    private final OnSeekBarChangeListener onThicknessChanged = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (HotspotSetupActivity.this.service != null) {
                // Example: progress 30 gives thickness 50; with the bar's max of 130 the range is
                // 20 to 150.
                int thickness = progress + 20;
                HotspotSetupActivity.this.service.requireLauncher().setHotspotThickness(thickness);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Uses the same offset as the live path, so the stored value matches what was
            // previewed.
            int thickness = seekBar.getProgress() + 20;
            PrefsStore.edit(HotspotSetupActivity.this.getApplicationContext()).putInt(PreferenceKeys.hotspotThickness, thickness).apply();
        }
    };

    private final OnSeekBarChangeListener onLengthChanged = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (HotspotSetupActivity.this.service != null) {
                HotspotSetupActivity.this.service.requireLauncher().setHotspotLength(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            PrefsStore.edit(HotspotSetupActivity.this.getApplicationContext()).putInt(PreferenceKeys.hotspotLength, seekBar.getProgress()).apply();
        }
    };

    /**
     * Unlike the sliders, an edge change is saved immediately, even when no service is bound yet.
     */
    private void applyEdge(int edge) {
        if (this.service != null) {
            this.service.requireLauncher().setHotspotEdge(edge);
        }
        PrefsStore.edit(getApplicationContext()).putInt(PreferenceKeys.hotspotEdge, edge).apply();
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void bindNowPadService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The cast expects the bound service to hand back its LocalBinder.
                service = ((NowPadService.LocalBinder) binder).getService();
                // The first onResume ran before the connection existed and skipped the launcher,
                // so it is resumed here on first bind.
                service.requireLauncher().startPulse();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE creates the service if needed; the connection is kept in a field so
        // onDestroy can unbind it.
        bindService(new Intent(this, NowPadService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    private void syncControls() {
        modeControl.setSelected(PrefsStore.getInt(getApplicationContext(), PreferenceKeys.hotspotEdge));
        positionBar.setProgress(PrefsStore.getInt(getApplicationContext(), PreferenceKeys.hotspotPosition));
        // Thickness is stored with the +20 offset, so a stored 50 restores progress 30.
        thicknessBar.setProgress(PrefsStore.getInt(getApplicationContext(), PreferenceKeys.hotspotThickness) - 20);
        lengthBar.setProgress(PrefsStore.getInt(getApplicationContext(), PreferenceKeys.hotspotLength));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without overlay permission a long toast is shown and the screen closes before any
        // receiver or binding is set up.
        if (!OverlayPermissionUtil.canDrawOverlays(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), 2131886675, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                HotspotSetupActivity.this.finish();
            }
        };
        ContextCompat.registerReceiver(this, finishReceiver, NowPadService.serviceStoppedFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

        WindowColors.configureWindow(this);
        this.setContentView(2131492895);

        modeControl = findViewById(R.id.hotspot_segment_mode);
        modeControl.addSegmentFromResource(1, 2131886670);
        modeControl.addSegmentFromResource(2, 2131886669);
        modeControl.addSegmentFromResource(3, 2131886671);
        modeControl.setOnOptionSelectedListener(onEdgeSelected);

        positionBar = findViewById(R.id.hotspot_seek_position);
        positionBar.setOnSeekBarChangeListener(onPositionChanged);
        positionBar.setMax(100);

        thicknessBar = findViewById(R.id.hotspot_seek_thickness);
        thicknessBar.setOnSeekBarChangeListener(onThicknessChanged);
        // Progress 0 to 130 maps to thickness 20 to 150 through the +20 offset.
        thicknessBar.setMax(100 + 30);

        lengthBar = findViewById(R.id.hotspot_seek_min_part);
        lengthBar.setOnSeekBarChangeListener(onLengthChanged);
        lengthBar.setMax(100);

        findViewById(R.id.hotspot_btn_close).setOnClickListener(v -> onCloseClick(v));
        bindNowPadService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both guards cover the early return in onCreate, where neither the receiver nor the
        // connection was created.
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
        }

        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        // Cleared so a later listener callback finds no service and skips the launcher.
        service = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (service != null) {
            // Pauses the live hotspot while the screen is not in front; onResume resumes it.
            service.requireLauncher().stopPulse();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setProgress notifies the slider listeners, so once the service is bound this also pushes
        // the stored values to the launcher.
        syncControls();
        if (service != null) {
            service.requireLauncher().startPulse();
        }
    }

}
