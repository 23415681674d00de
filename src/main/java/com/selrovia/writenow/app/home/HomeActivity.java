/*
 * Hosts the home fragment and keeps the status and navigation bar colors in step with its
 * scrolling, restoring the primary dark and wash colors on reset. Back presses go to the fragment
 * first and fall through only when it declines them. On each start, the activity either briefly
 * binds to the running overlay service to hide a suspended pad, or tries to start that service. On
 * each resume it refreshes the secure window flag and schedules a purchase refresh.
 */
package com.selrovia.writenow.app.home;

import app.ui.util.WindowColors;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.applock.AppLockHelper;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.billing.PurchaseManager;
import com.selrovia.writenow.nowpad.NowPadService;
import com.selrovia.writenow.ui.color.UiColor;

import monitor.ActivityMonitor;

import app.overlay2.OverlayPermissionUtil;

public class HomeActivity extends AppCompatActivity {

    private static final int primaryDarkColor = UiColor.PRIMARY_DARK.value();

    private static final int washColor = UiColor.WASH.value();

    private HomeFragment homeFragment;

    /**
     * Attached by onFragmentAttached to any HomeFragment reported, so the fragment can
     * supply top and bottom colors as its mode theme changes.
     */
    private final HomeFragment.ScrollListener homeFragmentListener =
            new HomeFragment.ScrollListener() {
        @Override
        public void onColorsApplied(int top, int bottom) {
            setTopColor(top);
            setBottomColor(bottom);
        }

        @Override
        public void onReset() {
            setTopColor(primaryDarkColor);
            setBottomColor(washColor);
        }

        private void setTopColor(int color) {
            WindowColors.animateStatusBarColor(HomeActivity.this, color);
        }

        private void setBottomColor(int color) {
            WindowColors.animateNavigationBarColor(HomeActivity.this, color);
        }

    };

    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Check if the fragment needs the callback to be handled.
            if (!(homeFragment != null && homeFragment.handleBack())) {
                setEnabled(false);
                HomeActivity.this.getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        }
    };

    private void onFragmentAttached(FragmentManager fragmentManager, Fragment fragment) {
        if (fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).setListener(homeFragmentListener);
        }
    }

    private void bindNowPadService() {
        // Briefly bind to NowPadService to update its state, then unbind.
        bindService(new Intent(this, NowPadService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                NowPadService nowPadService = ((NowPadService.LocalBinder)service).getService();
                if (nowPadService.isSuspended()) {
                    nowPadService.resumeNowPad(true);
                }
                // Unbinding inside onServiceConnected keeps the binding for this single check
                // only, which is why onServiceDisconnected has no work to do.
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Do nothing
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public static Intent createIntent(Context context){
        // CLEAR_TOP removes any activities above an existing home instance, and NEW_TASK lets
        // callers without an activity context start it.
        return new Intent(context, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void updateWindowSecureFlag() {
        // FLAG_SECURE is added only when AppLockHelper reports bypass enabled and is cleared
        // otherwise. Running this in onResume reapplies the flag every time the screen returns.
        if (AppLockHelper.isBypassEnabled(this)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().addFragmentOnAttachListener(this::onFragmentAttached);

        setContentView(2131492894);
        // The fragment comes from the inflated layout, so this lookup must follow setContentView;
        // backCallback still guards against a null result.
        homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.home_fragment);

        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        updateWindowSecureFlag();
        PurchaseManager.scheduleRefresh(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so each return to the home screen checks the service again.
        if (OverlayPermissionUtil.isServiceRunning(this)) {
            bindNowPadService();
        } else {
            OverlayPermissionUtil.tryStart(this);
        }

        ActivityMonitor.getInstance().onStarted(this);
    }


}
