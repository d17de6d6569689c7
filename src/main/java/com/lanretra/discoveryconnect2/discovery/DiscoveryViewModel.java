/*
 * Stands between the discovery screen and the Repository obtained for the given context: scan, BLE
 * state and connection streams pass straight through, while a local BehaviorSubject records a
 * scanning flag. connect starts a connection only when the repository reports CONNECTED or
 * DISCONNECTED, disconnecting first in the CONNECTED case.
 */
package com.lanretra.discoveryconnect2.discovery;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.lanretra.discoveryconnect2.data.Repository;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class DiscoveryViewModel {
    private static final String TAG = "DiscoveryViewModel";

    private Repository mRepository;
    private boolean mIsScanning = false;
    /**
     * Replays the last scanning flag to each new subscriber; subscribeScanningState exposes it
     * through hide() so callers cannot push values.
     */
    private final BehaviorSubject<Boolean> mScanStateSubject;

    public DiscoveryViewModel(Context context) {
        mRepository = Repository.getInstance(context);
        mScanStateSubject = BehaviorSubject.create();
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    /**
     * Updates the polled flag and the stream together so isScanning and subscribers agree.
     */
    public void setScanningState(boolean state) {
        mIsScanning = state;
        mScanStateSubject.onNext(state);
    }

    public Observable<ScanResult> startScan() {
        return mRepository.startScan();
    }

    public Observable<RxBleClient.State> subscribeBleState() {
        return mRepository.subscribeBleState();
    }

    public RxBleClient.State getBleState() {
        return mRepository.getBleState();
    }

    @NonNull
    public Observable<Boolean> subscribeScanningState() {
        return mScanStateSubject.hide();
    }

    public Observable<Pair<RxBleDevice, RxBleConnection.RxBleConnectionState>> subscribeConnectionState() {
        return mRepository.subscribeConnectionState();
    }

    public Pair<RxBleDevice, RxBleConnection.RxBleConnectionState> getConnectionState() {
        return mRepository.getConnectionState();
    }

    public void connect(RxBleDevice bleDevice) {
        // Taps during CONNECTING or DISCONNECTING are ignored; from CONNECTED the current link is
        // disconnected before connect is requested for the tapped device.
        if (mRepository.getConnectionState().second == RxBleConnection.RxBleConnectionState.CONNECTED || mRepository.getConnectionState().second == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            if (mRepository.getConnectionState().second == RxBleConnection.RxBleConnectionState.CONNECTED) mRepository.disconnect();
            mRepository.connect(bleDevice);
        }
    }

    public void disconnect() {
        mRepository.disconnect();
    }
}
