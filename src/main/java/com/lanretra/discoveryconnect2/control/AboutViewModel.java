/*
 * Thin pass-through from the About screen to the shared Repository obtained from the context;
 * every method forwards one call and keeps no state beyond the repository reference.
 */
package com.lanretra.discoveryconnect2.control;

import android.content.Context;

import com.lanretra.discoveryconnect2.data.DeviceData;
import com.lanretra.discoveryconnect2.data.Repository;
import com.lanretra.discoveryconnect2.data.ble.RUTPPacket;

import io.reactivex.Observable;

public class AboutViewModel {

    private Repository mRepository;

    public AboutViewModel(Context context) {
        mRepository = Repository.getInstance(context);
    }

    /**
     * The same device-data stream the fragment pairs with getDeviceData's snapshot, so the UI gets
     * a current value and then updates.
     */
    public Observable<DeviceData> getUI() { return mRepository.getDataObserver(); }

    public void setFactoryReset() {
        mRepository.setFactoryReset();
    }

    public void setRunFirmwareUpdate(){
        mRepository.setRunFirmwareUpdate();
    }

    public void disconnect() {
        mRepository.disconnect();
    }

    public DeviceData getDeviceData() {
        return mRepository.getDeviceData();
    }

    public Observable<RUTPPacket> getPacketObserver() {
        return mRepository.getPacketObserver();
    }

    public void getCheckFirmwareUpdate(){mRepository.getCheckFirmwareUpdate();}
}
