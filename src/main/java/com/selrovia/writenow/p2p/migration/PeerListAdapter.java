/*
 * Shows discovered Wi-Fi Direct peers as a list of cards, each with a device name and address, and
 * reports which device was tapped. The owner pushes a new peer list through setPeers, which
 * redraws every row. RecyclerView creates holders through onCreateViewHolder and fills them
 * through onBindViewHolder, which defers to bindPeer. Each holder remembers the device last bound
 * to it, so a click reports that row's device to whatever listener is set at click time.
 */
package com.selrovia.writenow.p2p.migration;

import static com.google.common.base.Preconditions.checkNotNull;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.text.UiTextView;
import com.google.common.collect.ImmutableList;

import java.util.List;

class PeerListAdapter extends RecyclerView.Adapter<PeerListAdapter.PeerViewHolder> {
    private final Context context;
    /**
     * Starts as an empty immutable list, so getItemCount returns 0 before setPeers is first
     * called. It must never be null, because getItemCount calls size() on it.
     */
    private List<WifiP2pDevice> devices = ImmutableList.of();
    private OnDeviceClickListener listener;

    public PeerListAdapter(Context context) {
        this.context = checkNotNull(context);
    }

    public void bindPeer(PeerViewHolder holder, int position) {
        WifiP2pDevice device = devices.get(position);
        // Holders are recycled between rows, so the device must be reset on every bind, or a click
        // would report the row's previous device.
        holder.setDevice(device);
        holder.getNameView().setText(device.deviceName);
        holder.getAddressView().setText(device.deviceAddress);
    }

    @Override
    public PeerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = inflater.inflate(R.layout.peer_info, parent, false);
        return new PeerViewHolder(view);
    }

    public void setPeers(List<WifiP2pDevice> devices) {
        // The list is kept by reference, and notifyDataSetChanged rebinds every visible row.
        this.devices = devices;
        notifyDataSetChanged();
    }

    public void setListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(PeerViewHolder holder, int position) {
        bindPeer(holder, position);
    }

    public interface OnDeviceClickListener {
        void onDeviceSelected(WifiP2pDevice device);
    }

    class PeerViewHolder extends RecyclerView.ViewHolder {
        private final UiTextView nameView;
        private final UiTextView addressView;

        private WifiP2pDevice device;

        private PeerViewHolder(View itemView) {
            super(itemView);
            CardView container = itemView.findViewById(R.id.container);
            nameView = itemView.findViewById(R.id.device_name);
            addressView = itemView.findViewById(R.id.device_address);
            container.setOnClickListener(this::onItemClicked);
        }

        private void onItemClicked(View v) {
            // The listener is read when the click happens, so a listener set after rows were
            // created still gets clicks; with none set, clicks are ignored.
            if (listener != null) {
                listener.onDeviceSelected(device);
            }
        }

        public UiTextView getNameView() {
            return nameView;
        }

        public UiTextView getAddressView() {
            return addressView;
        }

        public void setDevice(WifiP2pDevice device) {
            this.device = device;
        }
    }
}
