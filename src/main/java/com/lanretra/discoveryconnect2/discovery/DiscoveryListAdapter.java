/*
 * Backs the discovery list with two sources: scan results, kept unique by device, and a
 * connected-device list that setConnectedDevice holds to one entry. Rows are laid out from both
 * lists: with a connected device they are the connected header, the device, the discovered header,
 * then scan results; without one, a discovered header followed by scan results. getItemCount,
 * getItemViewType and getScannedDeviceIndex must agree on that layout. Each change calls
 * notifyDataSetChanged, and row taps go back through DiscoveryListViewCallbacks.
 */
package com.lanretra.discoveryconnect2.discovery;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.lanretra.discoveryconnect2.R;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "DiscoveryListAdapter";
    private DiscoveryActivity.DiscoveryListViewCallbacks mCallbacks;
    private List<ScanResult> mScannedDevices = new ArrayList<>();
    private List<RxBleDevice> mConnectedDevices = new ArrayList<>();
    /**
     * The two title types share the header layout and the two device types share the two-line item
     * layout.
     */
    private static final int CONNECTED_TITLE = 0;
    private static final int CONNECTED_DEVICE = 1;
    private static final int DISCOVERED_TITLE = 2;
    private static final int DISCOVERED_DEVICE = 3;

    public DiscoveryListAdapter(DiscoveryActivity.DiscoveryListViewCallbacks listener) {
        mCallbacks = listener;
    }

    /**
     * Public Methods
     */
    public void clearScannedList() {
        mScannedDevices.clear();
        notifyDataSetChanged();
    }

    /**
     * Clearing first keeps at most one connected device, which the single CONNECTED_DEVICE
     * position in getItemViewType relies on.
     */
    public void setConnectedDevice(RxBleDevice connectedDevice) {
        mConnectedDevices.clear();
        mConnectedDevices.add(connectedDevice);
        notifyDataSetChanged();
    }

    public void clearConnectedDevice() {
        mConnectedDevices.clear();
        notifyDataSetChanged();
    }

    public void addScanResult(ScanResult result) {
        for (int i = 0; i < mScannedDevices.size(); i++) {
            // A device already listed is ignored without a refresh, so a device advertising
            // repeatedly during a scan appears once; the check is a linear pass over the list.
            if (mScannedDevices.get(i).getBleDevice().equals(result.getBleDevice())) return;
        }
        mScannedDevices.add(result);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            case CONNECTED_TITLE:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discovery_list_title, parent, false);
                viewHolder = new ListTitleHolder(view);
                break;
            case CONNECTED_DEVICE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discovery_list_item, parent, false);
                viewHolder = new DeviceHolder(view);
                break;
            case DISCOVERED_TITLE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discovery_list_title, parent, false);
                viewHolder = new ListTitleHolder(view);
                break;
            case DISCOVERED_DEVICE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discovery_list_item, parent, false);
                viewHolder = new DeviceHolder(view);
                break;
            default:
                // An unknown view type still gets a title holder.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.discovery_list_title, parent, false);
                viewHolder = new ListTitleHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case CONNECTED_TITLE: // Connected header
                ListTitleHolder titleHolder = (ListTitleHolder) holder;
                titleHolder.line1.setText("CONNECTED DEVICE");
                break;
            case CONNECTED_DEVICE:
                DeviceHolder deviceHolder = (DeviceHolder) holder;
                // The connected row is always position 1, so position - 1 is index 0 of the
                // single-entry list.
                deviceHolder.line1.setText(mConnectedDevices.get(position - 1).getName());
                deviceHolder.line2.setText(mConnectedDevices.get(position - 1).getMacAddress());
                holder.itemView.setOnClickListener(v -> mCallbacks.openActivity()); //When Clicked
                break;
            case DISCOVERED_TITLE:
                titleHolder = (ListTitleHolder) holder;
                titleHolder.line1.setText("DISCOVERED DEVICES");
                break;
            case DISCOVERED_DEVICE:
                deviceHolder = (DeviceHolder) holder;
                deviceHolder.line1.setText(mScannedDevices.get(getScannedDeviceIndex(position)).getBleDevice().getName());
                deviceHolder.line2.setText(mScannedDevices.get(getScannedDeviceIndex(position)).getBleDevice().getMacAddress());
                // The listener looks up the device when tapped, using the position captured at
                // bind time against the lists as they are then.
                holder.itemView.setOnClickListener(v -> mCallbacks.connect(mScannedDevices.get(getScannedDeviceIndex(position)).getBleDevice())); //When Clicked
                break;
        }
    }

    @Override
    public int getItemCount() {
        if (!mConnectedDevices.isEmpty() & !mScannedDevices.isEmpty()) { // For when There are devices in both lists (Connected-Header + Header + both list sizes)
            // For example, 1 connected and 3 scanned give 1 + 3 + 2 = 6 rows.
            return mConnectedDevices.size() + mScannedDevices.size() + 2;
        } else if (mConnectedDevices.isEmpty() & mScannedDevices.isEmpty()) { // For when both lists are empty
            return 0;
        } else { // For when only one of the lists is empty (Header + non empty list's size)
            // Only 3 scanned gives 4 rows; only a connected device gives 2, so the discovered
            // header is left out.
            return mConnectedDevices.size() + mScannedDevices.size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Assumes at most one connected device: with one, positions 0 to 2 are fixed rows and scan
        // results start at 3.
        if (position == 0 && !mConnectedDevices.isEmpty()) { // Device Connected Header
            return CONNECTED_TITLE;
        } else if (position == 0) { // Discovered header
            return DISCOVERED_TITLE;
        }

        if (position == 1 && !mConnectedDevices.isEmpty()) { // Connected Device
            return CONNECTED_DEVICE;
        } else if (position == 2 && !mConnectedDevices.isEmpty()) {
            return DISCOVERED_TITLE;
        } else { // Discovery Item
            return DISCOVERED_DEVICE;
        }
    }

    /**
     * Maps an adapter position to an index in the scanned list by skipping header rows: with no
     * connected device position 1 maps to 0; with one connected device position 3 maps to 3 - 1 -
     * 2 = 0. Only meaningful for DISCOVERED_DEVICE positions.
     */
    public int getScannedDeviceIndex(int position) {
        if (mConnectedDevices.isEmpty()) {
            return position - 1;
        } else {
            return position - mConnectedDevices.size() - 2;
        }
    }

    /**
     * Sub Classes
     */
    static class ListTitleHolder extends RecyclerView.ViewHolder {
        TextView line1;

        ListTitleHolder(View itemView) {
            super(itemView);

            line1 = itemView.findViewById(R.id.text1);
        }
    }

    /**
     * line1 takes the device name and line2 its MAC address.
     */
    static class DeviceHolder extends RecyclerView.ViewHolder {
        TextView line1;
        TextView line2;

        DeviceHolder(View itemView) {
            super(itemView);

            line1 = itemView.findViewById(R.id.text1);
            line2 = itemView.findViewById(R.id.text2);
        }
    }
}
