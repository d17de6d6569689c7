/*
 * Thin pass-through from ControlActivity to the shared Repository from the context: it exposes the
 * device-data snapshot and stream, the BLE connection state as a device/state pair, and forwards a
 * new friendly name.
 */
package com.lanretra.discoveryconnect2.control;

import android.content.Context;
import android.support.v4.util.Pair;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.lanretra.discoveryconnect2.data.DeviceData;
import com.lanretra.discoveryconnect2.data.Repository;

import io.reactivex.Observable;

public class ControlActivityViewModel {

    private Repository mRepository;

    private final String TAG = "ControlActivityViewModel";

    public ControlActivityViewModel(Context context) {
        mRepository = Repository.getInstance(context);
    }

    public DeviceData getDeviceData() {
        return mRepository.getDeviceData();
    }

    public Observable<DeviceData> getUI() { return mRepository.getDataObserver(); }

    public Observable<Pair<RxBleDevice, RxBleConnection.RxBleConnectionState>> subscribeConnectionState() {
        return mRepository.subscribeConnectionState();
    }

    /**
     * The name arrives already checked by validateInput in the activity; no further check is made
     * here.
     */
    public void setFriendlyName(String name) {
        mRepository.setFriendlyName(name);
    }
}
