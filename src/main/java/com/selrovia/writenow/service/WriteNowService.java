/*
 * A background service that owns the launcher overlay and the Messenger endpoint that clients bind
 * to. Clients register reply messengers, adjust or query the overlay region and thickness, toggle
 * setup mode, and report when the dialog opens or closes. When the overlay fires, the service
 * locks it, broadcasts TRIGGERED, starts NoteEditorDialogActivity and schedules a delayed loading
 * indicator. DIALOG_OPENED cancels or hides that indicator, and DIALOG_CLOSED unlocks the overlay.
 * Replies go to every registered client, and any client whose send fails is removed.
 */
package com.selrovia.writenow.service;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.selrovia.writenow.datamanagement.Key;
import com.selrovia.writenow.datamanagement.Private;

import java.util.ArrayList;

public class WriteNowService extends Service {
    public static boolean DIALOG_OPEN;

    /**
     * Filled by REGISTER_CLIENT and emptied by UNREGISTER_CLIENT or by send() when delivery to a
     * client fails.
     */
    private ArrayList<Messenger> clients;
    private Messenger messenger = new Messenger(new MessageHandler());

    private LauncherOverlay launcherOverlay;
    private boolean setupMode = false;

    private CountDownTimer loadingTimer;
    private CountDownTimer failSafeTimer;

    /**
     * True from a trigger until DIALOG_OPENED; while false, hideLoading does nothing.
     */
    private boolean launchedFromOverlay = false;
    /**
     * True while the 700 ms delay is pending, which tells hideLoading that the indicator is not
     * yet visible.
     */
    private boolean timerRunning = false;

    /**
     * Starts at 0, so the first configuration change with a non-zero orientation rebuilds the
     * overlay.
     */
    private int orientation;

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Exceptions from any case are caught and ignored, so the handler keeps running after
            // a failing message.
            try {
                switch (msg.what) {
                    case ServiceMsg.REGISTER_CLIENT:
                        clients.add(msg.replyTo);
                        break;
                    case ServiceMsg.UNREGISTER_CLIENT:
                        clients.remove(msg.replyTo);
                        break;
                    case ServiceMsg.UPDATE_REGION:
                        launcherOverlay.updateRegion(msg.arg1);
                        // Echoes the new value to every registered client, including the sender.
                        send(msg.what, msg.arg1, 0);
                        break;
                    case ServiceMsg.UPDATE_THICKNESS:
                        launcherOverlay.updateThickness(msg.arg1);
                        send(msg.what, msg.arg1, 0);
                        break;
                    case ServiceMsg.GET_REGION:
                        send(msg.what, launcherOverlay.getRegion(), 0);
                        break;
                    case ServiceMsg.GET_THICKNESS:
                        send(msg.what, launcherOverlay.getThickness(), 0);
                        break;
                    case ServiceMsg.GET_CENTER:
                        int[] center = launcherOverlay.getCenter();
                        send(msg.what, center[0], center[1]);
                        break;
                    case ServiceMsg.ENABLE_SETUP_MODE:
                        setupMode = true;
                        launcherOverlay.setSetupMode(setupMode);
                        break;
                    case ServiceMsg.DISABLE_SETUP_MODE:
                        setupMode = false;
                        launcherOverlay.setSetupMode(setupMode);
                        break;
                    case ServiceMsg.DIALOG_OPENED:
                        hideLoading();
                        break;
                    case ServiceMsg.DIALOG_CLOSED:
                        launcherOverlay.unlock();
                        break;
                    default:
                        // Unknown codes fall through to the base Handler.
                        super.handleMessage(msg);
                }
            } catch (Exception e) {}
        }
    }

    @Override
    public void onCreate() {
        Private.load();

        launcherOverlay = new LauncherOverlay(this);
        // Trigger region and thickness come from stored settings.
        launcherOverlay.setup(Private.getInt(Key.TRIGGER_REGION), Private.getInt(Key.REGION_THICKNESS));
        launcherOverlay.setOnTriggerListener(new LauncherOverlay.OnTriggerListener() {
            @Override
            public void onTrigger() {
                // The overlay stays locked until a client sends DIALOG_CLOSED.
                launcherOverlay.lock();
                send(ServiceMsg.TRIGGERED, 0, 0);

                Intent intent = new Intent(WriteNowService.this.getApplicationContext(), NoteEditorDialogActivity.class);
                // NEW_TASK is needed to start an activity from a service context;
                // EXCLUDE_FROM_RECENTS keeps the dialog out of the recent-apps list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                if (setupMode) {
                    // An empty value is enough, because the activity only checks that the extra is
                    // non-null.
                    intent.putExtra("setup", "");
                }

                startActivity(intent);
                showLoading();
            }
        });

        clients = new ArrayList<Messenger>();
    }

    /**
     * The loading indicator appears only if the dialog has not opened within 700 ms. The 10 s
     * fail-safe hides it again if the dialog never reports that it opened.
     */
    private void showLoading() {
        launchedFromOverlay = true;

        // Ticks every 100 ms, but only onFinish acts.
        failSafeTimer = new CountDownTimer(10000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                launcherOverlay.hideLoading();
            }
        };

        loadingTimer = new CountDownTimer(700, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                launcherOverlay.showLoading();
                WriteNowService.this.timerRunning = false;
            }
        };

        // Both timers start together, so once the indicator appears, the fail-safe hides it 10000
        // − 700 = 9300 ms later.
        loadingTimer.start();
        failSafeTimer.start();
        timerRunning = true;
    }

    /**
     * If the dialog opens at, say, 400 ms, both timers are cancelled and the indicator never
     * appears. If it opens at 900 ms, the indicator is already visible, so only the fail-safe is
     * cancelled and the indicator is hidden at once.
     */
    private void hideLoading() {
        if (launchedFromOverlay) {
            if (timerRunning) {
                loadingTimer.cancel();
                failSafeTimer.cancel();
            } else {
                failSafeTimer.cancel();
                launcherOverlay.hideLoading();
            }

            launchedFromOverlay = false;
        }
    }

    @Override
    public void onDestroy() {
        // The timers stay null if the overlay never fired.
        if (loadingTimer != null) {
            loadingTimer.cancel();
        }
        if (failSafeTimer != null) {
            failSafeTimer.cancel();
        }
        launcherOverlay.deactivate();
        launcherOverlay = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the binder of the same messenger, so all clients share one handler.
        return messenger.getBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            launcherOverlay.establishOverlay();
        }
    }

    private void send(int what, int arg1, int arg2) {
        // One template message is copied per client with Message.obtain(msg), because a Message
        // cannot be sent more than once.
        Message msg = Message.obtain(null, what, arg1, arg2);
        msg.replyTo = messenger;

        // The loop removes clients whose send fails. After a removal the index steps back so the
        // next client, which shifts into index i, is still reached this round.
        for (int i = 0; i < clients.size(); i++) {
            try {
                clients.get(i).send(Message.obtain(msg));
            } catch (Exception e) {
                clients.remove(i);
                i--;
            }
        }
    }
}
