/*
 * Gives the Ethernet screen read-only access to the Repository: the current DeviceData snapshot
 * and the Observable of updates. It sends no commands.
 */
package com.lanretra.discoveryconnect2.control;

import android.content.Context;

import com.lanretra.discoveryconnect2.data.DeviceData;
import com.lanretra.discoveryconnect2.data.Repository;

import io.reactivex.Observable;

public class EthernetViewModel {
    private Repository mRepository;

    public EthernetViewModel(Context context) {
        mRepository = Repository.getInstance(context);
    }

    public Observable<DeviceData> getUI() {
        return mRepository.getDataObserver();
    }

    public DeviceData getDeviceData() {
        return mRepository.getDeviceData();
    }
}
