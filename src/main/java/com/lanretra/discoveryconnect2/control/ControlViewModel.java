/*
 * Forwards control requests (master volume, mute, LED intensity, Bluetooth discoverability and
 * per-channel mixer enable) unchanged to the Repository. It also exposes the Repository's current
 * DeviceData snapshot and its update stream. It holds no state besides the Repository reference,
 * so no value is range-checked here.
 */
package com.lanretra.discoveryconnect2.control;

import android.content.Context;

import com.lanretra.discoveryconnect2.data.DeviceData;
import com.lanretra.discoveryconnect2.data.Repository;

import io.reactivex.Observable;

public class ControlViewModel {

    private Repository mRepository;

    public ControlViewModel(Context context) {
        mRepository = Repository.getInstance(context);
    }

    public Observable<DeviceData> getUI() {
        return mRepository.getDataObserver();
    }

    public DeviceData getDeviceData() {
        return mRepository.getDeviceData();
    }

    public void setMasterVolume(int volume) {
        mRepository.setMasterVolume(volume);
    }

    public void setMute(boolean mute) {
        mRepository.setMute(mute);
    }

    public void setLedIntensity(int intensity) {
        mRepository.setLedIntensity(intensity);
    }

    public void setBtDiscoverable(boolean discoverable) {
        mRepository.setBtDiscoverable(discoverable);
    }

    public void setMixerEnable(int channel, boolean enable) {
        mRepository.setMixerEnable(channel, enable);
    }
}
