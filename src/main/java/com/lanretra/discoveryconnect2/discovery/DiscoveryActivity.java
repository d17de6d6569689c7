/*
 * Runs the device discovery screen: it reacts to Bluetooth readiness, runs time-limited BLE scans,
 * lists results and lets the user connect or disconnect. onCreate wires the views and a
 * DiscoveryListAdapter whose callbacks forward taps to DiscoveryViewModel or open ControlActivity.
 * onResume first applies the current BLE and connection snapshots, then subscribes to their
 * streams, and onPause drops those subscriptions and stops any scan. Every Rx subscription lives
 * in one CompositeDisposable, and scanDisposable doubles as the guard that allows one scan at a
 * time. Connection events drive the progress indicator, the disconnect button and the adapter's
 * connected section.
 */
package com.lanretra.discoveryconnect2.discovery;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.lanretra.discoveryconnect2.R;
import com.lanretra.discoveryconnect2.control.ControlActivity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

public class DiscoveryActivity extends AppCompatActivity {
    private static final String TAG = "DiscoveryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);

        // The view model receives only the application context, never this activity.
        mViewModel = new DiscoveryViewModel(getApplicationContext());

        mDiscoveredDevicesRecyclerView = findViewById(R.id.discovered_devices);
        mLayoutManager = new LinearLayoutManager(this);
        mDiscoveredDevicesRecyclerView.setLayoutManager(mLayoutManager);

        // Adapter rows call back here: a tap on a discovered row asks the view model to connect,
        // and a tap on the connected row opens the control screen.
        DiscoveryListViewCallbacks listViewListener = new DiscoveryListViewCallbacks() {
            @Override
            public void connect(RxBleDevice bleDevice) {
                mViewModel.connect(bleDevice);
            }

            @Override
            public void openActivity() {
                startControlActivity();
            }
        };
        mListAdapter = new DiscoveryListAdapter(listViewListener);
        mDiscoveredDevicesRecyclerView.setAdapter(mListAdapter);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getBaseContext(), LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.list_divider_setup));
        mDiscoveredDevicesRecyclerView.addItemDecoration(itemDecoration);

        mEmptyListView = findViewById(R.id.empty_list_view);

        mDisconnectButton = findViewById(R.id.control_btn);
        // Tapping the button drops the current connection; setBarControlsState shows or hides it
        // as connection events arrive.
        mDisconnectButton.setOnClickListener(v -> mViewModel.disconnect());

        mLoadingIndicator = findViewById(R.id.connect_progress);

        swipeRefreshLayout =  findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorAccent),
                ContextCompat.getColor(this, R.color.colorAccent),
                ContextCompat.getColor(this, R.color.colorAccent));
        // Pull-to-refresh goes through pulldownEvent, which clears the list and tries to start a
        // scan.
        swipeRefreshLayout.setOnRefreshListener(this::pulldownEvent);

        mDiscoveryIndicator = findViewById(R.id.discovery_indicator);

        // Null means no scan is held, which lets the first startScan call through.
        scanDisposable = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Snapshots are applied before subscribing so the screen matches the current state even if
        // the streams emit nothing new; a READY state here starts a scan at once.
        handleBleState(mViewModel.getBleState());
        handleConnectionState(mViewModel.getConnectionState());
        setEmptyListVisibility();

        bindViewModel();
    }

    @Override
    public void onPause() {
        // Clearing the composite also disposes a running scan, but scanDisposable stays non-null
        // until setScanState(false) resets it; without that second call startScan would treat the
        // old scan as still running and never scan again after resume.
        unbindViewModel();
        setScanState(false);
        super.onPause();
    }

    public void pulldownEvent() {
        // The swipe spinner is dismissed at once because the discovery indicator shows scan
        // progress. If a scan is already running, startScan does nothing, so the cleared list
        // refills only from that scan's later results.
        swipeRefreshLayout.setRefreshing(false);
        mListAdapter.clearScannedList();
        setEmptyListVisibility();
        startScan();
    }

    /**
     * Methods for binding
     */
    private void bindViewModel() {
        mCompositeDisposable.add(
                mViewModel.subscribeBleState()
                        .switchMap(state -> {
                            handleBleState(state);
                            return Observable.empty();
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe()
        );

        // Live events go to handleConnectionStateChange, which, unlike the snapshot handling in
        // onResume, also opens ControlActivity and shows snackbars.
        mCompositeDisposable.add(
                mViewModel.subscribeConnectionState()
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleConnectionStateChange)
        );
    }

    private void unbindViewModel() {
        // Resetting the flag lets enableBt launch a new request once the activity comes back.
        isIntentActive = false;
        mCompositeDisposable.clear();
    }

    /**
     * Methods for changing UI appearance
     */
    private void setEmptyListVisibility() {
        // The item count includes header rows, so the placeholder shows only when both adapter
        // lists are empty.
        if (mListAdapter.getItemCount() != 0) {
            mEmptyListView.setVisibility(View.INVISIBLE);
        } else {
            mEmptyListView.setVisibility(View.VISIBLE);
        }
    }

    private void setBarControlsState(boolean connecting) {
        if (connecting) {
            mDisconnectButton.setVisibility(View.VISIBLE);
        } else {
            mDisconnectButton.setVisibility(View.GONE);
        }
    }

    private void setIndicatorState(boolean connecting) {
        if (connecting) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        } else {
            mLoadingIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * true runs before each scan so old results are dropped; false is, besides onCreate, the only
     * place scanDisposable goes back to null.
     */
    private void setScanState(Boolean isScanning) {
        if (isScanning) {
            mListAdapter.clearScannedList();
            mDiscoveryIndicator.setVisibility(View.VISIBLE);
        } else {
            if (scanDisposable != null) {
                mCompositeDisposable.remove(scanDisposable); // removes and disposes the scan
            }
            scanDisposable = null;
            mDiscoveryIndicator.setVisibility(View.GONE);
        }
    }

    private void setSnackbarText(String text) {
        Snackbar.make(mDiscoveredDevicesRecyclerView, text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Methods for Rx
     */
    public void startScan() {
        if (scanDisposable == null) { // only one scan at a time
            setScanState(true);
            // take(8, SECONDS) completes the stream after eight seconds; completion and error both
            // reach setScanState(false), which frees the guard for the next scan.
            scanDisposable = mViewModel
                    .startScan()
                    .take(8, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            scanResult -> {
                                // Add the device to the list
                                mListAdapter.addScanResult(scanResult);
                                // Duplicate devices are dropped inside addScanResult, so repeated
                                // advertisements do not grow the list.
                                setEmptyListVisibility();
                            },
                            throwable -> {
                                // Handle an error here.
                                Log.e(TAG, "Error during ble scan: ", throwable);
                                setScanState(false);
                                setSnackbarText("Scanning is disabled, try in a little bit");
                            },
                            () -> {
                                // Scan finished
                                setScanState(false);
                            }
                    );
            // Holding the scan in the composite means unbindViewModel's clear also disposes it.
            mCompositeDisposable.add(scanDisposable);
        }
    }

    /**
     * Events
     */
    public interface DiscoveryListViewCallbacks {
        /**
         * Implemented in onCreate; the adapter calls connect for discovered rows and openActivity
         * for the connected row.
         */
        void connect(RxBleDevice bleDevice);

        void openActivity();
    }

    private View mDiscoveryIndicator;
    private DiscoveryViewModel mViewModel;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Non-null while this activity holds a scan subscription; startScan checks it to keep to one
     * scan at a time.
     */
    Disposable scanDisposable;
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    RecyclerView.LayoutManager mLayoutManager;
    /**
     * Set on CONNECTING; a live DISCONNECTED for the same device hides the progress indicator and
     * clears it.
     */
    RxBleDevice connectingDevice;
    private RecyclerView mDiscoveredDevicesRecyclerView;
    private View mEmptyListView;
    private DiscoveryListAdapter mListAdapter;
    /**
     * Set when an enable request is launched so repeated BLUETOOTH_NOT_ENABLED states do not stack
     * requests; cleared in unbindViewModel.
     */
    boolean isIntentActive = false;
    private ProgressBar mLoadingIndicator;
    Button mDisconnectButton;

    /**
     * Events
     */
    private void startControlActivity() {
        Intent intent = new Intent(getApplicationContext(), ControlActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Request code handed to EasyPermissions.
     */
    private static final int MY_PERMISSIONS_REQUEST_COARSE_LOCATION = 1339;

    public void enableBt() {
        if (!isIntentActive) {
            isIntentActive = true;
            Log.d(TAG, "Turning BLE on");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // SINGLE_TOP avoids a second copy of the prompt when it is already on top;
            // EXCLUDE_FROM_RECENTS keeps it out of the recent tasks list.
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            startActivityForResult(enableBtIntent, 1);
        }
    }

    /**
     * Events
     */
    public void handleBleState(RxBleClient.State state) {
        // Called both from onResume and from the state stream, so each READY calls startScan,
        // which does nothing while a scan runs; states not listed here take no action.
        switch (state) {
            case READY:
                // All conditions are met, start scanning
                Log.d(TAG, "READY");
                startScan();
                break;
            case BLUETOOTH_NOT_ENABLED:
                // Request the user to enable bluetooth
                Log.d(TAG, "BLUETOOTH_NOT_ENABLED");
                enableBt();
                break;
            case LOCATION_PERMISSION_NOT_GRANTED:
                // Request the permission
                Log.d(TAG, "LOCATION_PERMISSION_NOT_GRANTED");
                EasyPermissions.requestPermissions(
                        this,
                        "Discovery Connect needs access to coarse location in order to use Bluetooth",
                        MY_PERMISSIONS_REQUEST_COARSE_LOCATION,
                        PERMISSIONS
                );
                break;
            case LOCATION_SERVICES_NOT_ENABLED:
                // Each call in this state builds and shows a new dialog; Ok opens the system
                // location settings and Cancel only dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage("Please enable location for bluetooth discovery");

                builder.setPositiveButton("Ok", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    builder.getContext().startActivity(intent);
                });
                builder.setNegativeButton("Cancel", (dialog, which) -> {
                });

                builder.show();
                Log.d(TAG, "LOCATION_SERVICES_NOT_ENABLED");
                break;
        }
    }

    /**
     * Handles live connection events; device is read without a null check here, while
     * handleConnectionState guards it.
     */
    public void handleConnectionStateChange(Pair<RxBleDevice, RxBleConnection.RxBleConnectionState> deviceState) {
        RxBleDevice device = deviceState.first;
        RxBleConnection.RxBleConnectionState state = deviceState.second;
        switch (state) {
            case CONNECTED:
                Log.d(TAG, "CONNECTED" + device.getName());
                setBarControlsState(true);
                setIndicatorState(false);
                // Opening ControlActivity here moves the user to the control screen on each
                // successful connect; the list is then reset so only the connected section
                // remains.
                startControlActivity();
                setSnackbarText(device.getName() + " Connected");
                mListAdapter.clearScannedList();
                mListAdapter.setConnectedDevice(device);
                mListAdapter.notifyDataSetChanged();
                break;
            case CONNECTING:
                Log.d(TAG, "CONNECTING" + device.getName());
                connectingDevice = device;
                setIndicatorState(true);
                break;
            case DISCONNECTED:
                Log.d(TAG, "DISCONNECTED" + device.getName());
                mListAdapter.clearConnectedDevice();
                setEmptyListVisibility();
                setBarControlsState(false);
                // The indicator is hidden only when the disconnect belongs to the device that was
                // connecting; if connectingDevice is null it stays as it is.
                if (connectingDevice != null && device.equals(connectingDevice)) {
                    setIndicatorState(false);
                    connectingDevice = null;
                }
                // Discovery resumes after a disconnect; startScan does nothing if a scan is still
                // running.
                startScan();
                setSnackbarText(device.getName() + " Disconnected");
                break;
            case DISCONNECTING:
                setBarControlsState(false);
                break;
        }
    }

    /**
     * Applies the snapshot taken in onResume, and a null device skips all updates. Unlike the live
     * handler it opens no activity and shows no snackbar, so coming back to this screen while
     * connected does not reopen ControlActivity, and on DISCONNECTED it always hides the
     * indicator.
     */
    public void handleConnectionState(Pair<RxBleDevice, RxBleConnection.RxBleConnectionState> deviceState) {
        RxBleDevice device = deviceState.first;
        if (device != null) {
            RxBleConnection.RxBleConnectionState state = deviceState.second;
            switch (state) {
                case CONNECTED:
                    Log.d(TAG, "CONNECTED" + device.getName());
                    setBarControlsState(true);
                    setIndicatorState(false);
                    mListAdapter.clearScannedList();
                    mListAdapter.setConnectedDevice(device);
                    mListAdapter.notifyDataSetChanged();
                    break;
                case CONNECTING:
                    Log.d(TAG, "CONNECTING" + device.getName());
                    connectingDevice = device;
                    setIndicatorState(true);
                    break;
                case DISCONNECTED:
                    Log.d(TAG, "DISCONNECTED" + device.getName());
                    mListAdapter.clearConnectedDevice();
                    setEmptyListVisibility();
                    setBarControlsState(false);
                    setIndicatorState(false);
                    startScan();
                    break;
                case DISCONNECTING:
                    setBarControlsState(false);
                    break;
            }
        }
    }
}
