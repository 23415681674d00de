/*
 * Translates the four Wi-Fi Direct system broadcasts into calls on its WifiDirectManager, which
 * registers it with a matching intent filter. Peer and connection details are not carried in the
 * broadcasts themselves, so it asks the manager's p2p service for them and routes the answers to
 * the manager's handlers.
 */
package com.selrovia.writenow.p2p.wifidirect;

import static com.google.common.base.Preconditions.checkNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * A broadcast receiver that notifies of important Wi-Fi p2p events.
 */
public class WifiDirectReceiver extends BroadcastReceiver {
    private final WifiDirectManager manager;

    WifiDirectReceiver(WifiDirectManager manager) {
        this.manager = checkNotNull(manager);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Track whether Wi-Fi P2P is enabled
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing state extra defaults to -1, which never equals the enabled constant, so it
            // counts as disabled.
            manager.setWifiP2pEnabled(intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            if (manager.hasLocationPermission()) {
                // Peer lookup needs location permission; without it the session ends through
                // handlePermissionDenied.
                manager.getP2pManager().requestPeers(manager.getChannel(), manager::onPeersAvailable);
            } else {
                manager.handlePermissionDenied();
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // A null or unconnected network info counts as a disconnect; terminate ignores it
            // while the manager is IDLE or already CLOSED.
            if (networkInfo != null && networkInfo.isConnected()) {
                manager.getP2pManager().requestConnectionInfo(manager.getChannel(), manager::onConnectionInfoAvailable);
            } else {
                manager.onDisconnected();
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            // A broadcast without device details is ignored and does not clear the stored device.
            if (device != null) {
                manager.onThisDeviceChanged(device);
            }
        }
    }
}
