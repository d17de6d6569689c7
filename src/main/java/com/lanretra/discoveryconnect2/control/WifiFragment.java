/*
 * Lets the user pick a scanned Wi-Fi network and submit a passphrase for it, using a ViewFlipper
 * with a scan-list page and a password page. wifiProcedure registers a receiver for scan results,
 * turns Wi-Fi on if it is off and starts a scan. The receiver rebuilds the ssids and levels lists
 * that the adapter reads. Tapping a network stops listening and flips forward, while Back flips
 * back, registers again and rescans. The animating flag ignores further taps until the current
 * in-animation ends, and isBroadcastRegistered keeps register and unregister calls paired.
 */
package com.lanretra.discoveryconnect2.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanretra.discoveryconnect2.R;

import java.util.ArrayList;
import java.util.List;

public class WifiFragment extends Fragment {

    private static final String TAG = "WifiFragment";
    WifiManager mWifiManager;

    List<String> ssids, levels;
    WifiScanListAdapter listAdapter;

    Button backButton, submitButton;
    TextView networkText;
    TextInputLayout passwordLayout;
    TextInputEditText passwordText;

    /**
     * Unregistering happens only while this is true, because unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    boolean isBroadcastRegistered = false;
    /**
     * Set before showNext or showPrevious and reset by the in-animation listener or onDetach, so
     * taps during a flip are ignored.
     */
    boolean animating = false;

    ViewFlipper mViewFlipper;

    private View view;
    private WifiViewModel mViewModel;

    public static WifiFragment getInstance() {
        return new WifiFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_wifi, container, false);

        mViewFlipper = view.findViewById(R.id.view_flipper);

        wifiProcedure();

        ssids = new ArrayList<>();
        levels = new ArrayList<>();

        ListView list = view.findViewById(R.id.wifi_list);

        listAdapter = new WifiScanListAdapter(ssids, levels, getContext());
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (animating == false) {

                    animating = true;

                    if (isBroadcastRegistered) {

                        // Scan results are not needed while the password page is showing.
                        getContext().unregisterReceiver(mWifiScanReceiver);

                        isBroadcastRegistered = false;
                    }

                    mViewFlipper.setInAnimation(getContext(), R.anim.slide_in_from_right);
                    mViewFlipper.setOutAnimation(getContext(), R.anim.slide_out_to_left);

                    mViewFlipper.showNext();
                    flipperAnimationProcedure();

                    passwordText.setText("");

                    // Here view is the tapped row, whose line1 text is the SSID set by
                    // WifiScanListAdapter.getView; it becomes the network name that Submit sends.
                    networkText.setText(((TextView)view.findViewById(R.id.line1)).getText());
                }
            }
        });

        networkText = view.findViewById(R.id.network_name);
        passwordText = view.findViewById(R.id.input_password);
        passwordLayout = view.findViewById(R.id.input_layout_password);

        backButton = view.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (animating == false) {

                    animating = true;

                    mViewFlipper.setInAnimation(getContext(), R.anim.slide_in_from_left);
                    mViewFlipper.setOutAnimation(getContext(), R.anim.slide_out_to_right);

                    mViewFlipper.showPrevious();
                    flipperAnimationProcedure();

                    // This register pairs with the unregister done when a row was tapped, and the
                    // new scan refreshes the list the user returns to.
                    getContext().registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                    mWifiManager.startScan();

                    isBroadcastRegistered = true;

                    passwordLayout.setErrorEnabled(false);
                }
            }
        });

        submitButton = view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Send new SSID / Passphrase
                mViewModel.setWifiPassphrase(networkText.getText().toString(), passwordText.getText().toString());

                // The layout's error slot is reused as a confirmation message; tapping the
                // password field clears it again.
                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError("Submitted!");
            }
        });

        passwordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                passwordLayout.setErrorEnabled(false);
                passwordLayout.setError(null);
            }
        });

        LinearLayout emptyList = view.findViewById(R.id.empty_list_view);

        list.setEmptyView(emptyList);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mViewModel = new WifiViewModel(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        animating = false;
        passwordLayout.setErrorEnabled(false);

        // Without this, the receiver would stay registered after the fragment leaves its context.
        if (isBroadcastRegistered) {

            getContext().unregisterReceiver(mWifiScanReceiver);

            isBroadcastRegistered = false;
        }
    }

    /**
     * The listener must be attached after setInAnimation, because each setInAnimation(Context,
     * int) call loads a new Animation object, and a listener on the old one would never reset
     * animating.
     */
    public void flipperAnimationProcedure() {

        mViewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                Log.d(TAG, "Animation started");
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Log.d(TAG, "Animation end");
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

                Log.d(TAG, "Animation repeat");
            }
        });
    }

    public void wifiProcedure() {

        mWifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        getContext().registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        isBroadcastRegistered = true;

        // Wi-Fi is only asked to turn on when it is off, so that the scan below can run.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }

        mWifiManager.startScan();
    }

    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            {
                List<ScanResult> scanResults = mWifiManager.getScanResults ();

                ssids.clear();
                levels.clear();

                for(int i=0; i<scanResults.size (); i++) {

                    // Keeps the first result for each non-empty SSID, so rows with an empty SSID
                    // are dropped and repeats keep only the first level seen; for example,
                    // ("Home", -70) then ("Home", -50) gives one row with "-70". The single &
                    // evaluates both sides but gives the same result as &&.
                    if(!ssids.contains(scanResults.get(i).SSID) & !scanResults.get(i).SSID.equals("")) {

                        ssids.add(scanResults.get(i).SSID);
                        // The level is stored as text at the same index as its SSID; the adapter
                        // parses it back with Integer.parseInt, so both lists must keep the same
                        // length and order.
                        levels.add(scanResults.get(i).level + "");
                    }
                }
                listAdapter.notifyDataSetChanged();
            }
        }
    };
}
