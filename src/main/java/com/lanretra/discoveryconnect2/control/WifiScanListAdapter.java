/*
 * Renders the Wi-Fi scan list from two parallel string lists owned by WifiFragment, where index i
 * of ssids is a network name and index i of levels is its signal level in dBm. The lists are held
 * by reference, so the fragment edits them in place and then calls notifyDataSetChanged. Each row
 * shows the SSID and a bar icon chosen from the level.
 */
package com.lanretra.discoveryconnect2.control;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretra.discoveryconnect2.R;

import java.util.List;

public class WifiScanListAdapter extends BaseAdapter {
    List<String> ssids;
    List<String> levels;
    Context context;

    public WifiScanListAdapter(List<String> ssids, List<String> levels, Context context) {

        this.ssids = ssids;
        this.levels = levels;
        this.context = context;
    }

    @Override
    public int getCount() {

        return ssids.size();
    }

    @Override
    public Object getItem(int i) {

        return null;
    }

    @Override
    public long getItemId(int i) {

        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // reference to the View is obtained either via the parameter View convertView or by inflating a new View instance from a layout XML file.
        if (view == null) {

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.wifi_list_element, null);
        }

        TextView line1Text = view.findViewById(R.id.line1);
        // Rows are recycled, so both the text and the icon are set again on every call.
        line1Text.setText(ssids.get(position));

        ImageView iconView = view.findViewById(R.id.icon);

        // Map the RSSI (dBm) to one of five signal bars
        int signalLevel = WifiManager.calculateSignalLevel(Integer.parseInt(levels.get(position)), 5);

        // calculateSignalLevel with 5 levels returns 0 to 4, so every case has an icon; for
        // example, -50 dBm gives 4 bars and -100 dBm gives 0.
        switch(signalLevel) {
            case 0:
                iconView.setBackgroundResource(R.drawable.ic_signal_wifi_0_bar_24dp);
                break;

            case 1:
                iconView.setBackgroundResource(R.drawable.ic_signal_wifi_1_bar_24dp);
                break;

            case 2:
                iconView.setBackgroundResource(R.drawable.ic_signal_wifi_2_bar_24dp);
                break;

            case 3:
                iconView.setBackgroundResource(R.drawable.ic_signal_wifi_3_bar_24dp);
                break;

            case 4:
                iconView.setBackgroundResource(R.drawable.ic_signal_wifi_4_bar_24dp);
                break;
        }

        return view;
    }
}
