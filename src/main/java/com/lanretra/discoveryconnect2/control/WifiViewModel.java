/*
 * Forwards the chosen SSID and passphrase from the Wi-Fi screen to the Repository's
 * setInterfaceConfig and keeps no other state.
 */
package com.lanretra.discoveryconnect2.control;

import android.content.Context;

import com.lanretra.discoveryconnect2.data.Repository;

public class WifiViewModel {
    private Repository mRepository;

    public WifiViewModel(Context context) {
        mRepository = Repository.getInstance(context);
    }

    public void setWifiPassphrase(String ssid, String passPhrase) {
        mRepository.setInterfaceConfig(ssid, passPhrase);
    }
}
