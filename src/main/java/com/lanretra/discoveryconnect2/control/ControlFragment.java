/*
 * Device controls panel: volume and LED sliders, mute, LED on/off, Bluetooth discoverability and
 * three mixer switches. Device data flows in through setUI, first as a snapshot and then as a
 * stream, while user actions go out through ControlViewModel setters, with slider drags throttled.
 * Every subscription lives in one container that is cleared when the view is destroyed and again
 * on detach.
 */
package com.lanretra.discoveryconnect2.control;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.lanretra.discoveryconnect2.R;
import com.lanretra.discoveryconnect2.data.DeviceData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

public class ControlFragment extends Fragment {

    private static final String TAG = "ControlFragment";

    CompositeDisposable mCompositeDisposable;

    SeekBar mVolumeSlider;
    TextView mVolumeLabel;
    SeekBar mLedSlider;
    TextView mLedLabel;
    Switch mMuteSwitch;
    Switch mLedSwitch;
    Switch mBTSwitch;
    Switch mMixer1Switch;
    Switch mMixer2Switch;
    Switch mMixer3Switch;

    int cachedLedIntensity = 0;

    private ControlViewModel mViewModel;

    View view;

    public static ControlFragment getInstance() {
        // Returns a new fragment on each call, so a tab switch starts fresh and cachedLedIntensity
        // is back to 0.
        return new ControlFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made once per fragment, while onDestroyView and onDetach clear it. Both view and UI
        // subscriptions are added to it.
        mCompositeDisposable = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_control, container, false);

        mVolumeSlider = view.findViewById(R.id.volume_seeker);
        mVolumeLabel = view.findViewById(R.id.volume_label);
        mMuteSwitch = view.findViewById(R.id.mute_switch);

        mLedSlider = view.findViewById(R.id.led_seeker);
        mLedLabel = view.findViewById(R.id.led_label);
        mLedSwitch = view.findViewById(R.id.led_switch);
        // The LED switch starts checked on every view creation; setUI never sets it.
        mLedSwitch.setChecked(true);

        mBTSwitch = view.findViewById(R.id.bt_switch);

        mMixer1Switch = view.findViewById(R.id.mixer1);
        mMixer2Switch = view.findViewById(R.id.mixer2);
        mMixer3Switch = view.findViewById(R.id.mixer3);

        // setUI moves the sliders from code, and RxSeekBar.userChanges only reports user-made
        // changes, so those moves are not sent back to the device.
        bindViewModel();

        bindUiControls();

        mMuteSwitch.setOnClickListener(v -> mViewModel.setMute(mMuteSwitch.isChecked()));

        mLedSwitch.setOnClickListener(v -> {
            // Off caches the slider value and sends 0; on restores the cached value. For example,
            // with the slider at 70, turning it off stores 70 and sends 0, and turning it back on
            // sends 70.
            if (mLedSwitch.isChecked()){
                mLedSlider.setProgress(cachedLedIntensity);
                mLedLabel.setText(""+cachedLedIntensity);
                mViewModel.setLedIntensity(cachedLedIntensity);
            }
            else {
                cachedLedIntensity = mLedSlider.getProgress();
                mLedSlider.setProgress(0);
                mLedLabel.setText("0");
                mViewModel.setLedIntensity(0);}
        });

        mBTSwitch.setOnClickListener(v -> mViewModel.setBtDiscoverable(mBTSwitch.isChecked()));

        // Switch order and index run opposite: mixer1 sends index 2, mixer2 index 1, mixer3 index
        // 0, matching setUI, which fills mixer1 from isChannelMixer3 and mixer3 from
        // isChannelMixer1.
        mMixer1Switch.setOnClickListener(v -> mViewModel.setMixerEnable(2,mMixer1Switch.isChecked()));
        mMixer2Switch.setOnClickListener(v -> mViewModel.setMixerEnable(1,mMixer2Switch.isChecked()));
        mMixer3Switch.setOnClickListener(v -> mViewModel.setMixerEnable(0,mMixer3Switch.isChecked()));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created on attach, which comes before onCreateView, where the view model is first used.
        mViewModel = new ControlViewModel(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbindViewModel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unbindViewModel();
    }

    // |------- ViewBinders -------------|

    private void bindUiControls() {
        // skipInitialValue drops the value reported on subscribe. The label follows every change,
        // but throttleLatest passes at most one value per 200 ms window and keeps the latest, so a
        // drag sends a few volumes ending with where the thumb stopped.
        mCompositeDisposable.add(RxSeekBar.userChanges(mVolumeSlider)
                .skipInitialValue()
                .doOnNext(progress -> mVolumeLabel.setText("" + mVolumeSlider.getProgress()))
                .throttleLatest(200, TimeUnit.MILLISECONDS)
                .subscribe(progress -> mViewModel.setMasterVolume(mVolumeSlider.getProgress())));

        mCompositeDisposable.add(RxSeekBar.userChanges(mLedSlider)
                .skipInitialValue()
                .doOnNext(progress -> mLedLabel.setText("" + mLedSlider.getProgress()))
                .throttleLatest(200, TimeUnit.MILLISECONDS)
                .subscribe(progress -> mViewModel.setLedIntensity(mLedSlider.getProgress())));
    }

    // |--------------- ViewModel Bindings --------------|

    private void bindViewModel() {
        setUI(mViewModel.getDeviceData());
        // Only delivery is moved to the main thread; unlike the other screens, no subscribeOn is
        // set.
        mCompositeDisposable.add(mViewModel.getUI()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setUI));
    }

    private void unbindViewModel() {
        mCompositeDisposable.clear();
    }

    // |--------------- Interface Content -------------|

    public void setUI(DeviceData deviceData) {

        mVolumeSlider.setProgress(deviceData.getMasterVolume());
        mVolumeLabel.setText(""+deviceData.getMasterVolume());

        mMuteSwitch.setChecked(deviceData.isMute());

        mLedSlider.setProgress(deviceData.getLedBrightness());
        mLedLabel.setText(""+deviceData.getLedBrightness());

        mBTSwitch.setChecked(deviceData.isBluetoothDiscovery());
        mMixer1Switch.setChecked(deviceData.isChannelMixer3());
        mMixer2Switch.setChecked(deviceData.isChannelMixer2());
        mMixer3Switch.setChecked(deviceData.isChannelMixer1());
    }
}
