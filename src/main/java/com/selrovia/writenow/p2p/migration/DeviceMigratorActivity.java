/*
 * Runs a step-by-step wizard that moves app data between two devices over Wi-Fi Direct, with one
 * device as sender and the other as receiver. Steps are shown through showStep, which builds that
 * step's views and then starts its work in runStepAction. WifiStateListener turns Wi-Fi Direct
 * events into step changes: a started connection moves to a handshaking step, the connected socket
 * opens a confirmation session, and acceptance moves to a migrating step that runs a
 * MigrationProcessor over the same socket. The session and processor are kept in fields so
 * onDestroy can dispose them, and the cancelled flag silences failure dialogs once the user quits.
 */
package com.selrovia.writenow.p2p.migration;

import app.ui.ContentSwitchActivity;
import app.util.AppVersion;
import app.ui.util.DimensionUtils;
import app.handshake.Handshake;
import wifi.WifiSettingsHelper;
import app.dialog.MessageDialog;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.p2p.base.Mode;
import com.selrovia.writenow.p2p.base.ReceiverParams;
import com.selrovia.writenow.p2p.wifidirect.WifiDirectManager;
import com.google.common.base.Preconditions;

import java.net.Socket;
import java.util.List;

import org.json.JSONObject;

public class DeviceMigratorActivity extends ContentSwitchActivity {

    /**
     * Wizard states, in two chains that both start after INTRO: sender steps and receiver steps.
     * isAtStep compares against these by identity, so each callback acts only in the step it
     * belongs to.
     */
    enum Step {
        INTRO,
        SENDER_CHOOSE_PEERS,
        SENDER_HANDSHAKING,
        SENDER_MIGRATING,
        RECEIVER_WAIT_FOR_PEER,
        RECEIVER_HANDSHAKING,
        RECEIVER_MIGRATING,
    }

    /**
     * Created once in onCreate and used by almost every method; it is registered in onResume and
     * unregistered in onPause.
     */
    private WifiDirectManager wifiDirect;

    /**
     * Replaced each time the peer-choosing UI is built and null before that, which showPeers
     * checks.
     */
    private PeerListAdapter peerAdapter;
    /**
     * Set by the method chooser before the receiver starts waiting; the confirmation dialog and
     * the receiving processor both require it to be non-null.
     */
    private ReceiverParams receiverParams;
    /**
     * Confirmation session of the current handshake, kept so onDestroy can dispose it.
     */
    private Handshake session;
    /**
     * Migration processor of the current transfer, kept so onDestroy can dispose it.
     */
    private MigrationProcessor processor;
    /**
     * Set when the user quits so later onFailed callbacks skip their dialogs; cleared again when a
     * new mode is picked.
     */
    private boolean cancelled;

    /**
     * Drops peer lists that arrive after the wizard has left peer choosing.
     */
    private void showPeers(List<WifiP2pDevice> peers) {
        if (!isAtStep(Step.SENDER_CHOOSE_PEERS)) return;
        if (peerAdapter != null) {
            peerAdapter.setPeers(peers);
        }
    }

    /**
     * Disables the scan button and labels it as connecting while discovery runs; onPeersUpdated
     * passes false to enable it again.
     */
    private void setConnecting(boolean isConnecting) {
        if (!isAtStep(Step.SENDER_CHOOSE_PEERS)) return;

        primaryButton.setEnabled(!isConnecting);
        primaryButton.setText(isConnecting ? R.string.migration_connecting : R.string.migration_scan);
    }

    /**
     * Only the two waiting steps show local device info in the subtitle, so calls from
     * onLocalStateUpdated at any other step leave the subtitle alone.
     */
    private void updateStatusText() {
        if (!isAtStep(Step.SENDER_CHOOSE_PEERS) && !isAtStep(Step.RECEIVER_WAIT_FOR_PEER)) {
            return;
        }

        // The device address is added on a new line only once this device is known; before that
        // the second argument is an empty string.
        subtitleView.setText(getString(R.string.migration_local_info,
                wifiDirect.getDeviceName(),
                wifiDirect.getThisDevice() != null ? "\n" + wifiDirect.getThisDevice().deviceAddress : ""
                ));
    }

    /**
     * Checks preconditions in order (Wi-Fi on, then location permission, then mode choice) and
     * stops at the first unmet one after prompting for it. A granted permission comes back here
     * through onRequestPermissionsResult.
     */
    private void beginSetup() {
        if (!wifiDirect.isWifiP2pEnabled()) {
            WifiSettingsHelper.enableWifi(this);
            return;
        }

        if (!wifiDirect.hasLocationPermission()) {
            WifiSettingsHelper.checkLocationPermission(this, value -> requestLocationPermission((Void) value));
            return;
        }

        MigrationDialogs.showModeChooser(this, value -> onModeSelected((Mode) value));
    }

    /**
     * cancelled is set before disconnecting, so any onFailed that arrives afterwards returns
     * before showing a dialog.
     */
    private void cancelAndExit() {
        cancelled = true;
        wifiDirect.onDisconnected();
        finish();
    }

    // Starts the work that belongs to the step just shown
    private void runStepAction(Step step, Object data) {
        // INTRO and the handshaking steps have no case here; handshakes begin when
        // WifiStateListener.onSocketConnected delivers the socket.
        switch (step) {
            case SENDER_CHOOSE_PEERS:
                wifiDirect.restartDiscovery();
                break;
            case RECEIVER_WAIT_FOR_PEER:
                wifiDirect.resumeReceiving();
                break;
            case SENDER_MIGRATING:
                // data must be the connected socket, and both migration starters check this.
                startSenderMigration(data);
                break;
            case RECEIVER_MIGRATING:
                startReceiverMigration(data);
                break;
        }
    }

    private void initWifiDirect() {
        // The listener is bound to this activity so that Wi-Fi Direct events can switch steps.
        wifiDirect = WifiDirectManager.create(getApplicationContext(), new WifiStateListener(this));
    }

    /**
     * Enum identity comparison against the content switcher's current data; data that is not a
     * Step always gives false.
     */
    private boolean isAtStep(Step step) {
        return getCurrentData() == step;
    }

    /**
     * The receiver starts waiting only once a merge or replace method is known.
     */
    private void onReceiverParamsReady(ReceiverParams params) {
        receiverParams = params;
        switchTo(Step.RECEIVER_WAIT_FOR_PEER);
    }

    /**
     * Clears cancelled so that failures in this new attempt show their dialogs again. The receiver
     * path goes through the method chooser before any step change.
     */
    private void onModeSelected(Mode mode) {
        cancelled = false;
        wifiDirect.setMode(mode);
        switch (mode) {
            case SENDER:
                switchTo(Step.SENDER_CHOOSE_PEERS);
                break;
            case RECEIVER:
                MigrationDialogs.showMethodChooser(this, value -> onReceiverParamsReady((ReceiverParams) value));
                break;
        }
    }

    private void requestLocationPermission(Void data) {
        // Request code 300 must match the check in onRequestPermissionsResult. Before Marshmallow
        // the permission is granted at install, so nothing is requested.
        if (AppVersion.isMarshmallowOrLater()) {
            String[] perms = { "android.permission.ACCESS_FINE_LOCATION" };
            requestPermissions(perms, 300);
        }
    }

    /**
     * Confirming with the matching code starts the task as server. Cancelling starts it as client.
     */
    private void showReplaceConfirm(ReceiverHandshaker task, String targetDeviceName, String confirmationCode, boolean hasAccounts, boolean canShowCode) {
        MigrationDialogs.showReplaceConfirmDialog(this, targetDeviceName, confirmationCode, Preconditions.checkNotNull(receiverParams), proceed -> {
            if ((Boolean) proceed) {
                task.accept();
            } else {
                task.reject();
            }
        });
    }

    private void showConfirmationCode(String code) {
        // Puts a space between every character and trims the ends, so a code such as "4821" is
        // shown as "4 8 2 1".
        titleView.setText(code.replace("", " ").trim());
        subtitleView.setText(R.string.migration_receiving_from);
        messageView.setText(R.string.migration_code_instructions);
    }

    private void onScanClicked(View view) {
        wifiDirect.restartDiscovery();
    }

    private void onSettingsClicked(View view) {
        openWifiSettings();
    }

    private void onCancelClicked(View view) {
        cancelAndExit();
    }

    private void onStartClicked(View view) {
        beginSetup();
    }

    private void onExitClicked(View view) {
        finish();
    }

    private void onAbortConfirmed(Void _blank) {
        cancelAndExit();
    }

    private void onRetryClicked(View view) {
        MigrationDialogs.showStopTransferDialog(this, value -> onAbortConfirmed((Void) value));
    }

    private void onExitConfirmed(Void _blank) {
        cancelAndExit();
    }

    private void onDoneClicked(View view) {
        MigrationDialogs.showStopTransferDialog(this, value -> onExitConfirmed((Void) value));
    }

    private void onSettingsRetryClicked(View view) {
        openWifiSettings();
    }

    private void onFinishClicked(View view) {
        cancelAndExit();
    }

    private void onRetryConfirmed(Void _blank) {
        cancelAndExit();
    }

    private void onDisconnectClicked(View view) {
        MigrationDialogs.showStopTransferDialog(this, value -> onRetryConfirmed((Void) value));
    }

    private void onDisconnectConfirmed(Void _blank) {
        cancelAndExit();
    }

    private void onCancelMigrationClicked(View view) {
        MigrationDialogs.showStopTransferDialog(this, value -> onDisconnectConfirmed((Void) value));
    }

    private void onErrorDismissed(MessageDialog _blank) {
        finish();
    }

    /**
     * Only peers that are available or already connected can be joined. Invited, failed or
     * unavailable peers get a short busy message instead.
     */
    private void onPeerPicked(WifiP2pDevice peer) {
        if (peer.status != WifiP2pDevice.CONNECTED && peer.status != WifiP2pDevice.AVAILABLE) {
            Toast.makeText(getApplicationContext(), R.string.migration_error_device_busy, Toast.LENGTH_SHORT).show();
            return;
        }

        wifiDirect.connectToPeer(peer);
    }

    private void openWifiSettings() {
        WifiSettingsHelper.openSettings(this);
    }

    /**
     * Ignores sockets delivered after the user has left the receiver handshake step.
     */
    private void startReceiverHandshake(Socket socket) {
        if (!isAtStep(Step.RECEIVER_HANDSHAKING)) {
            return;
        }

        // The task reports the sender's identity through this callback, which opens the
        // code-confirmation dialog; the session callback below then reports the outcome.
        ReceiverHandshaker session = new ReceiverHandshaker(getApplicationContext());
        session.setConfirmationListener((targetDeviceName, confirmationCode, hasAccounts, canShowCode) ->
                showReplaceConfirm(session, targetDeviceName, confirmationCode, hasAccounts, canShowCode));
        session.start(socket, new Handshake.HandshakeListener() {
            @Override
            public void onFailure() {
                subtitleView.setText("Error");
            }

            @Override
            public void onAccepted(JSONObject data) {
                // The open socket becomes the step data, so the receiving processor reuses the
                // same connection.
                switchToWithData(Step.RECEIVER_MIGRATING, socket);
            }

            @Override
            public void onRejected(String errorMessage, JSONObject errorData) {
                subtitleView.setText("Rejected: " + errorMessage + ", " + (errorData != null ? errorData.toString() : "(no extras)"));
            }

            @Override
            public void onCancel() {
                subtitleView.setText("Canceled");
            }
        });

        // Stored so onDestroy can dispose it if the activity closes mid-handshake.
        this.session = session;
    }

    private void startReceiverMigration(Object data) {
        // Throws IllegalArgumentException unless data is a Socket.
        Preconditions.checkArgument(data instanceof Socket);

        // receiverParams must already have been chosen; otherwise checkNotNull throws
        // NullPointerException.
        MigrationProcessor processor = ReceiverMigrationProcessor.create(getApplicationContext(), Preconditions.checkNotNull(receiverParams));
        this.processor = processor;
        // Each progress message replaces the subtitle text.
        processor.run(((Socket) data), new MigrationProcessor.ProgressListener() {
            @Override
            public void onPercent(int percent) {

            }
            @Override
            public void onMessage(String message) {
                subtitleView.setText(message);
            }
        });
    }

    private void startSenderHandshake(Socket socket) {
        if (!isAtStep(Step.SENDER_HANDSHAKING)) {
            return;
        }

        // The sending side uses this device's own details. The code it produces is shown spaced
        // out by showConfirmationCode so it can be typed on the other device.
        SenderHandshaker task = new SenderHandshaker(getApplicationContext(), wifiDirect.getThisDevice());
        task.setCodeListener(code -> showConfirmationCode(code));
        task.start(socket, new Handshake.HandshakeListener() {
            @Override
            public void onFailure() {
                subtitleView.setText("Error");
            }

            @Override
            public void onAccepted(JSONObject data) {
                // On acceptance the socket becomes the data of the sender migrating step.
                switchToWithData(Step.SENDER_MIGRATING, socket);
            }

            @Override
            public void onRejected(String errorMessage, JSONObject errorData) {
                subtitleView.setText("Rejected: " + errorMessage + ", " + (errorData != null ? errorData.toString() : "(no extras)"));
            }

            @Override
            public void onCancel() {
                subtitleView.setText("Canceled");
            }
        });
        this.session = task;
    }

    private void startSenderMigration(Object data) {
        Preconditions.checkArgument(data instanceof Socket);

        // Unlike the receiving processor, the sending processor takes no ReceiverParams.
        MigrationProcessor processor = DeviceMigrationSenderProcessor.create(getApplicationContext());
        this.processor = processor;
        processor.run(((Socket) data), new MigrationProcessor.ProgressListener() {
            @Override
            public void onPercent(int percent) {

            }
            @Override
            public void onMessage(String message) {
                subtitleView.setText(message);
            }
        });
    }

    private void showIntroUi() {
        showViews(headerImage, titleView, subtitleView, messageView, primaryButton, secondaryButton);
        headerImage.setImageResource(R.drawable.ic_cone_helmet);
        titleView.setText(R.string.migration_intro_title);
        subtitleView.setText(R.string.migration_intro_subtitle);
        messageView.setText(R.string.migration_intro_message);
        // Proceed stays disabled when Wi-Fi Direct is unavailable.
        primaryButton.setEnabled(wifiDirect.isAvailable());
        primaryButton.setText(R.string.bn_proceed);
        primaryButton.setOnClickListener(this::onStartClicked);
        secondaryButton.setText(R.string.bn_exit);
        secondaryButton.setOnClickListener(this::onExitClicked);
    }

    private void showSenderMigrationUi() {
        showViews(headerImage, titleView, subtitleView, messageView, secondaryButton);
        headerImage.setImageResource(R.drawable.ic_cone_helmet);
        titleView.setText(R.string.migration_title);
        subtitleView.setText(R.string.migration_transferring);
        secondaryButton.setText(R.string.bn_cancel);
        // Cancel asks for confirmation first; confirming ends in cancelAndExit.
        secondaryButton.setOnClickListener(this::onCancelMigrationClicked);
    }

    private void showReceiverMigrationUi() {
        showViews(headerImage, titleView, subtitleView, messageView, secondaryButton);
        headerImage.setImageResource(R.drawable.ic_cone_helmet);
        titleView.setText(R.string.migration_title);
        subtitleView.setText(R.string.migration_transferring);
        secondaryButton.setText(R.string.bn_cancel);
        // Cancel here also goes through the confirmation dialog before cancelAndExit.
        secondaryButton.setOnClickListener(this::onDoneClicked);
    }

    private void showSenderHandshakeUi() {
        showViews(headerImage, titleView, subtitleView, secondaryButton);
        headerImage.setImageResource(R.drawable.ic_connect);
        titleView.setText(R.string.migration_connecting_heading);
        WifiP2pDevice peer = wifiDirect.getTargetPeer();
        // Falls back to a single space when no target peer is known yet.
        subtitleView.setText(peer != null ? peer.deviceName : " ");
        secondaryButton.setText(R.string.bn_cancel);
        secondaryButton.setOnClickListener(this::onRetryClicked);
    }

    private void showReceiverHandshakeUi() {
        showViews(headerImage, titleView, subtitleView, secondaryButton);
        headerImage.setImageResource(R.drawable.ic_connect);
        titleView.setText(R.string.migration_incoming_connection);
        WifiP2pDevice peer = wifiDirect.getTargetPeer();
        subtitleView.setText(peer != null ? peer.deviceName : " ");
        secondaryButton.setText(R.string.bn_cancel);
        secondaryButton.setOnClickListener(this::onDisconnectClicked);
    }

    private void showReceiverWaitUi() {
        // Secondary opens Wi-Fi settings. Tertiary quits at once, without a confirmation dialog.
        showViews(headerImage, titleView, subtitleView, messageView, secondaryButton, tertiaryButton);
        headerImage.setImageResource(R.drawable.ic_connect);
        titleView.setText(R.string.migration_waiting_for_connection);
        updateStatusText();
        messageView.setText(R.string.migration_dont_close);
        secondaryButton.setText(R.string.migration_settings);
        secondaryButton.setOnClickListener(this::onSettingsRetryClicked);
        tertiaryButton.setText(R.string.bn_cancel);
        tertiaryButton.setOnClickListener(this::onFinishClicked);
    }

    /**
     * Rebuilds the peer list on every visit: the old content is removed and a new adapter replaces
     * peerAdapter, so peers from earlier visits are not kept.
     */
    private void showChoosePeersUi() {
        showViews(headerImage, titleView, subtitleView, contentFrame, messageView, primaryButton, secondaryButton, tertiaryButton);

        headerImage.setImageResource(R.drawable.ic_cone_helmet);
        titleView.setText(R.string.migration_choose_sender);
        updateStatusText();
        messageView.setText(R.string.migration_dont_close);
        // Resets the scan button before runStepAction restarts discovery.
        setConnecting(false);
        primaryButton.setOnClickListener(this::onScanClicked);
        secondaryButton.setText(R.string.migration_settings);
        secondaryButton.setOnClickListener(this::onSettingsClicked);
        tertiaryButton.setText(R.string.bn_cancel);
        tertiaryButton.setOnClickListener(this::onCancelClicked);

        RecyclerView list = new RecyclerView(getApplicationContext());
        list.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // With clipping turned off, the top padding is part of the scrollable area, so items can
        // scroll into it.
        list.setClipToPadding(false);
        list.setPadding(0, DimensionUtils.getDimenPixelSize(getApplicationContext(), R.dimen.screen_padding), 0, 0);

        contentFrame.removeAllViews();
        contentFrame.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        peerAdapter = new PeerListAdapter(getApplicationContext());
        peerAdapter.setListener(this::onPeerPicked);
        list.setAdapter(peerAdapter);
    }

    @Override
    public void onSwapped(Object data, Object extra) {
        showStep(((Step) data), extra);
    }

    /**
     * Builds the step's views before running its action, so callbacks set off by that action, such
     * as peer updates, find the step's adapter and buttons already in place.
     */
    public void showStep(Step step, Object data) {
        switch (step) {
            case INTRO: showIntroUi(); break;
            case SENDER_CHOOSE_PEERS: showChoosePeersUi(); break;
            case SENDER_HANDSHAKING: showSenderHandshakeUi(); break;
            case SENDER_MIGRATING: showSenderMigrationUi(); break;
            case RECEIVER_WAIT_FOR_PEER: showReceiverWaitUi(); break;
            case RECEIVER_HANDSHAKING: showReceiverHandshakeUi(); break;
            case RECEIVER_MIGRATING: showReceiverMigrationUi(); break;
        }

        runStepAction(step, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initWifiDirect();
        // When Wi-Fi Direct is unavailable the intro is never shown. A non-cancelable dialog
        // appears instead, and its only button finishes the activity.
        if (!wifiDirect.isAvailable()) {
            showWifiOffDialog();
            return;
        }

        switchTo(Step.INTRO);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposes whichever session and processor were started, then disconnects with cancelled
        // set so that no failure dialog follows.
        if (session != null) {
            session.dispose();
        }

        if (processor != null) {
            processor.dispose();
        }

        cancelAndExit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with register in onResume, so Wi-Fi Direct events reach the listener only while
        // the activity is in the foreground.
        wifiDirect.unregister();
    }

    private void showWifiOffDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.dialog_migrator_error_title);
        dialog.setMessageResId(R.string.dialog_migrator_error_message_two);
        dialog.setPositiveButton(R.string.bn_exit, this::onErrorDismissed);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wifiDirect.register();
    }

    @Override
    public void onRequestPermissionsResult(int requestId, String[] perms, int[] results) {
        if (requestId == 300) {
            // Setup continues only if the first result is granted and the wizard is still at the
            // intro; a denial leaves the intro as it is.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && isAtStep(Step.INTRO)) {
                beginSetup();
            }
        }
    }

    /**
     * Maps Wi-Fi Direct events onto the wizard. The step checks in each handler make late events
     * do nothing.
     */
    private class WifiStateListener implements WifiDirectManager.Callbacks {

        final DeviceMigratorActivity activity;

        WifiStateListener(DeviceMigratorActivity activity) {
            this.activity = activity;
        }

        /**
         * Always finishes this instance. When the value is true it then launches a fresh one, so
         * the wizard starts over with new state. The Boolean is unboxed, so it must not be null.
         */
        private void finishAndRestart(Boolean shouldRestart) {
            activity.finish();
            if (shouldRestart) {
                activity.startActivity(new Intent(activity, DeviceMigratorActivity.class));
            }
        }

        @Override
        public void onDiscoveryStarting() {
            activity.setConnecting(true);
        }

        @Override
        public void onPeersUpdated(List<WifiP2pDevice> peers) {
            activity.setConnecting(false);
            activity.showPeers(peers);
        }

        @Override
        public void onThisDeviceUpdated(WifiP2pDevice local) {
            activity.updateStatusText();
        }

        @Override
        public void onFailed(WifiDirectManager.Reason reason) {
            // The toast appears even after the user has cancelled; only the dialogs below are
            // skipped.
            Toast.makeText(activity.getApplicationContext(), "Closed, reason: " + reason, Toast.LENGTH_LONG).show();
            if (cancelled) return;

            // Retry in these dialogs gives true and restarts the activity, while Exit gives false
            // and only finishes it. Reasons without a case show just the toast.
            MigrationDialogs.ResultCallback callback = value -> finishAndRestart((Boolean) value);
            switch (reason) {
                case DISCONNECTED:      MigrationDialogs.showDisconnectedDialog(activity, callback); break;
                case WRONG_MODE:        MigrationDialogs.showWrongModeDialog(activity, callback); break;
                case PERMISSION_DENIED: MigrationDialogs.showPermissionDeniedDialog(activity, callback); break;
                case CONNECTION_FAILED: MigrationDialogs.showConnectionFailedDialog(activity, callback); break;
                default:
                    break;
            }
        }

        @Override
        public void onConnectStarted(WifiP2pDevice target) {
            // Moves to the handshake step of the current role. A connection started at any other
            // step changes nothing.
            if (isAtStep(Step.SENDER_CHOOSE_PEERS)) {
                switchTo(Step.SENDER_HANDSHAKING);
            } else if (isAtStep(Step.RECEIVER_WAIT_FOR_PEER)) {
                switchTo(Step.RECEIVER_HANDSHAKING);
            }
        }

        @Override
        public void onSocketConnected(Socket socket) {
            // The socket goes to the handshake of whichever role is active; at any other step it
            // is not used here.
            if (isAtStep(Step.SENDER_HANDSHAKING)) {
                startSenderHandshake(socket);
            } else if (isAtStep(Step.RECEIVER_HANDSHAKING)) {
                startReceiverHandshake(socket);
            }
        }
    }
}
