/*
 * Drives one Wi-Fi Direct session from peer discovery to a connected TCP socket, then hands that
 * socket to the Callbacks. The owner calls create, register and then setMode. A sender discovers
 * peers and calls connectToPeer, while a receiver waits for an incoming group. WifiDirectReceiver
 * turns system broadcasts into calls back into this manager, which checks the group role against
 * the mode and opens the socket on a background task: the receiver accepts and the sender
 * connects, both on port 8988. Any failure goes through terminate, which tears everything down
 * once and reports a Reason.
 */
package com.selrovia.writenow.p2p.wifidirect;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import app.util.DeviceNames;
import app.util.AppVersion;

import app.log.Logger;

import tasks.AsyncTask;
import tasks.DisposableBag;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.selrovia.writenow.p2p.base.Mode;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * Manager for WiFi Direct connections.
 */
public class WifiDirectManager {
    private final Context context;
    private final Callbacks callbacks;
    /**
     * Owns every background socket task, so terminate can dispose of them together.
     */
    private final DisposableBag taskScope;

    /**
     * Stays SERVICE_NOT_SUPPORTED unless the device has the Wi-Fi Direct feature and a channel was
     * obtained; isAvailable and register depend on this.
     */
    private State state = State.SERVICE_NOT_SUPPORTED;

    // WiFi Direct members
    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel channel;
    private WifiDirectReceiver receiver;
    private Mode mode;
    private Socket socket;
    private volatile ServerSocket serverSocket;

    // State
    private boolean wifiP2pEnabled;
    /**
     * Set on the first formed group, so repeated connection broadcasts start socket setup only
     * once; nothing ever clears it.
     */
    private boolean groupJoined;
    private WifiP2pDevice thisDevice; // This is this device
    private WifiP2pDevice targetPeer; // This is the device we're trying to exchange data with
    private final IntentFilter intentFilter = new IntentFilter();

    private WifiDirectManager(Context context, Callbacks callbacks) {
        this.context = checkNotNull(context);
        this.callbacks = checkNotNull(callbacks);
        taskScope = new DisposableBag();

        // When any check below fails, p2pManager or channel may stay null and state stays
        // SERVICE_NOT_SUPPORTED, so the broadcast receiver is never registered.
        if (this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            // Application can use the WiFi Direct APIs
            p2pManager = (WifiP2pManager) this.context.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
            if (p2pManager != null) {
                // The channel delivers its callbacks on the main looper, so ActionListener and
                // request callbacks run on the main thread.
                channel = p2pManager.initialize(this.context, this.context.getMainLooper(), null);
                if (channel != null) {
                    state = State.IDLE;
                    // Indicates a change in the Wi-Fi P2P status.
                    intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
                    // Indicates a change in the list of available peers.
                    intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
                    // Indicates the state of Wi-Fi P2P connectivity has changed.
                    intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
                    // Indicates this device's details have changed.
                    intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
                }
            }
        }
    }

    private void closeSocket() {
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
                // Ignore failure to close
            }
        }
    }

    private void startAsReceiver() {
        // Reports the target peer, which is null on a receiver because targetPeer is set only in
        // connectToPeer.
        callbacks.onConnectStarted(getTargetPeer());
        // Accepting blocks, so it runs on a background task bound to taskScope; its result comes
        // back through onSocketAccepted or onReceiverError.
        AsyncTask.call(this::acceptClientSocket)
                .onSuccess(this::onSocketAccepted)
                .onError(this::onReceiverError)
                .runIn(taskScope);
    }

    private void connectToGroupOwner(WifiP2pInfo info) {
        AsyncTask.call(() -> connectToServer(info))
                .onSuccess(this::onClientConnected)
                .onError(this::onClientError)
                .runIn(taskScope);
    }

    public static WifiDirectManager create(Context context, Callbacks callbacks) {
        return new WifiDirectManager(context, callbacks);
    }

    private void startDiscovery(boolean notifyDiscovering) {
        if (hasLocationPermission()) {
            if (notifyDiscovering) {
                callbacks.onDiscoveryStarting();
            }
            // Success needs no action because found peers arrive later through the peers-changed
            // broadcast; failure ends the session.
            p2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int error) {
                    Logger.warn("WifiDirectManager", "Failed to start discovering peers, reason: " + error);
                    terminate(Reason.CONNECTION_FAILED);
                }
            });
        } else {
            handlePermissionDenied();
        }
    }

    private Socket acceptClientSocket() throws IOException {
        // One manager opens at most one socket, since closeSocket does not reset the field and a
        // second attempt fails this check.
        checkState(socket == null, "Socket already created");
        ServerSocket server = new ServerSocket();
        serverSocket = server;
        try {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(8988));
            // Blocks until one sender connects; the listening socket is then closed, so only that
            // first client is ever accepted.
            socket = server.accept();
        } finally {
            server.close();
        }
        return socket;
    }

    private void onSocketAccepted(Socket socket) {
        // The task can finish after terminate has run, so a late socket is not reported on a
        // closed session.
        if (state != State.CLOSED) {
            state = State.RECEIVER_CONNECTED;
            callbacks.onSocketConnected(socket);
        }
    }

    private void onReceiverError(Throwable e) {
        Logger.error("WifiDirectManager", "Unable to establish socket connection with client", e);
        terminate(Reason.CONNECTION_FAILED);
    }

    private Optional<Socket> connectToServer(WifiP2pInfo info) throws IOException {
        checkState(socket == null, "Socket already created");
        socket = new Socket();
        socket.setReuseAddress(true);
        // Binding with null picks an ephemeral local address and port before connecting.
        socket.bind(null);
        // Connects to the group owner's address on the same port the receiver listens on, and
        // gives up with an exception after 15000 milliseconds.
        socket.connect(new InetSocketAddress(info.groupOwnerAddress.getHostAddress(), 8988), 15000);
        if (socket.isConnected()) {
            return Optional.of(socket);
        } else {
            return Optional.absent();
        }
    }

    private void onClientConnected(Optional<Socket> result) {
        // As with the receiver, a result arriving after terminate is dropped; an absent result
        // ends the session as a failed connection.
        if (state != State.CLOSED) {
            if (result.isPresent()) {
                state = State.SENDER_CONNECTED;
                callbacks.onSocketConnected(result.get());
            } else {
                terminate(Reason.CONNECTION_FAILED);
            }
        }
    }

    private void onClientError(Throwable e) {
        Logger.error("WifiDirectManager", "Unable to establish socket connection with server", e);
        terminate(Reason.CONNECTION_FAILED);
    }

    void handlePermissionDenied() {
        Logger.warn("WifiDirectManager", "Unable to use Wi-Fi Direct because location permission not granted");
        terminate(Reason.PERMISSION_DENIED);
    }

    public void unregister() {
        if (isAvailable()) {
            context.unregisterReceiver(receiver);
        }
    }

    public void register() {
        if (isAvailable()) {
            // One receiver is created lazily and reused, so unregister removes the same instance
            // that was registered.
            if (receiver == null) {
                receiver = new WifiDirectReceiver(this);
            }
            context.registerReceiver(receiver, intentFilter);
        }
    }

    void onConnectionInfoAvailable(WifiP2pInfo info) {
        // A connection without a formed group counts as a failed connection.
        if (info.groupFormed) {
            if (!groupJoined) {
                groupJoined = true;
                // The group owner must be the receiver and the client must be the sender; any
                // other pairing ends with WRONG_MODE. For example, a sender that still becomes
                // owner despite groupOwnerIntent 0 is terminated here.
                if (info.isGroupOwner) {
                    if (mode == Mode.RECEIVER) {
                        startAsReceiver();
                    } else {
                        terminate(Reason.WRONG_MODE);
                    }
                } else {
                    if (mode == Mode.SENDER) {
                        connectToGroupOwner(info);
                    } else {
                        terminate(Reason.WRONG_MODE);
                    }
                }
            }
        } else {
            terminate(Reason.CONNECTION_FAILED);
        }
    }

    public void setMode(Mode mode) {
        this.mode = checkNotNull(mode);
        // Picks the waiting state for each role, which resumeReceiving, restartDiscovery and
        // connectToPeer check before acting.
        switch (this.mode) {
            case SENDER:
                state = State.SENDER_CHOOSING_PEER;
                break;
            case RECEIVER:
                state = State.RECEIVER_WAITING_FOR_PEER;
                break;
        }
    }

    void setWifiP2pEnabled(boolean enabled) {
        wifiP2pEnabled = enabled;
    }

    void onPeersAvailable(WifiP2pDeviceList deviceList) {
        // Copies the list into an immutable snapshot and turns a null list into an empty one, so
        // callers never see null or later changes.
        List<WifiP2pDevice> peers = deviceList == null ? ImmutableList.of() : ImmutableList.copyOf(deviceList.getDeviceList());
        callbacks.onPeersUpdated(peers);
    }

    void onThisDeviceChanged(WifiP2pDevice device) {
        thisDevice = device;
        callbacks.onThisDeviceUpdated(device);
    }

    public void resumeReceiving() {
        // Discovery restarts here only for a receiver that is still waiting, and without the
        // discovery-starting callback.
        if (state == State.RECEIVER_WAITING_FOR_PEER) {
            startDiscovery(false);
        }
    }

    public void onDisconnected() {
        terminate(Reason.DISCONNECTED);
    }

    void terminate(Reason reason) {
        // Runs once per session. From IDLE nothing has started, and from CLOSED teardown has
        // already happened, so repeated failures report onFailed only once.
        if (state != State.IDLE && state != State.CLOSED) {
            state = State.CLOSED;

            if (p2pManager != null) {
                // With null listeners, the outcome of cancelling and removing the group is not
                // awaited.
                p2pManager.cancelConnect(channel, null);
                p2pManager.removeGroup(channel, null);
            }

            // Close channel
            if (channel != null) {
                try {
                    channel.close();
                } catch (NoSuchMethodError e) {
                    // close() may not exist on this platform
                }
            }

            // Release socket
            closeSocket();
            ServerSocket server = serverSocket;
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                    // Ignore failure to close
                }
            }

            // Kill executing tasks if any
            taskScope.dispose();

            callbacks.onFailed(reason);
        }
    }

    public void connectToPeer(WifiP2pDevice device) {
        // Ignored unless this manager is a sender that has neither connected nor closed.
        if (mode == Mode.SENDER && state == State.SENDER_CHOOSING_PEER) {
            // Already connected to the selected device, so request the connection info directly
            if (device.status == WifiP2pDevice.CONNECTED) {
                // The result goes straight to onConnectionInfoAvailable, which opens the socket as
                // it would for a new group.
                p2pManager.requestConnectionInfo(channel, this::onConnectionInfoAvailable);
            } else {
                WifiP2pConfig config = new WifiP2pConfig();
                config.deviceAddress = checkNotNull(device).deviceAddress;
                config.wps.setup = WpsInfo.PBC;
                // Prefer the sender to become the client rather than the group owner
                config.groupOwnerIntent = 0;

                // Stored before the permission check, so onConnectStarted and later callers can
                // read it through getTargetPeer.
                targetPeer = device;

                if (hasLocationPermission()) {
                    callbacks.onConnectStarted(getTargetPeer());
                    // Success only means the request was accepted; the connection itself arrives
                    // later through the connection-changed broadcast.
                    p2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure(int reason) {
                            Logger.warn("WifiDirectManager", "Sender failed to start connection to other device, reason: " + reason);
                            terminate(Reason.CONNECTION_FAILED);
                        }
                    });
                } else {
                    handlePermissionDenied();
                }
            }
        }
    }

    public void restartDiscovery() {
        // Only a sender still choosing a peer can restart discovery, and unlike resumeReceiving it
        // tells the callbacks that discovery is starting.
        if (state == State.SENDER_CHOOSING_PEER) {
            startDiscovery(true);
        }
    }

    WifiP2pManager.Channel getChannel() {
        return channel;
    }

    public WifiP2pDevice getTargetPeer() {
        return targetPeer;
    }

    public WifiP2pDevice getThisDevice() {
        return this.thisDevice;
    }

    public String getDeviceName() {
        // Prefers the Wi-Fi Direct name reported by the platform, and falls back to a name from
        // DeviceNames before any this-device broadcast arrives.
        if (thisDevice != null) {
            return thisDevice.deviceName;
        }
        return DeviceNames.getDeviceName(context);
    }

    WifiP2pManager getP2pManager() {
        return p2pManager;
    }

    public boolean hasLocationPermission() {
        // Always true where runtime permissions are not required; otherwise fine location access
        // must be granted.
        return !AppVersion.requiresRuntimePermissions() || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAvailable() {
        return state != State.SERVICE_NOT_SUPPORTED;
    }

    public boolean isWifiP2pEnabled() {
        return wifiP2pEnabled;
    }

    /**
     * SERVICE_NOT_SUPPORTED and IDLE are set only in the constructor and CLOSED only by terminate;
     * the rest are set by setMode or by a successful socket.
     */
    public enum State {
        SERVICE_NOT_SUPPORTED, IDLE, RECEIVER_WAITING_FOR_PEER, SENDER_CHOOSING_PEER, RECEIVER_CONNECTED, SENDER_CONNECTED, CLOSED
    }

    public enum Reason {
        CONNECTION_FAILED, WRONG_MODE, PERMISSION_DENIED, DISCONNECTED
    }

    public interface Callbacks {
        void onConnectStarted(WifiP2pDevice node);
        void onThisDeviceUpdated(WifiP2pDevice device);
        void onSocketConnected(Socket socket);
        void onPeersUpdated(List<WifiP2pDevice> peers);
        void onFailed(Reason reason);
        void onDiscoveryStarting();
    }
}
