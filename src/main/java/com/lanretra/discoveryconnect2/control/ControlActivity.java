/*
 * Hosts the device control screens: a bottom navigation bar swaps four fragments into
 * fragment_container, and currentFragment records the chosen tab so it survives recreation through
 * the saved-state bundle. The title shows the device's friendly name from the view model, and
 * tapping it opens a rename dialog whose input must pass validateInput before it is sent.
 * Subscriptions to device data and to the connection state are made in onResume and cleared in
 * onPause. A DISCONNECTED state closes the screen through the back-press path.
 */
package com.lanretra.discoveryconnect2.control;

import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.lanretra.discoveryconnect2.R;
import com.lanretra.discoveryconnect2.data.DeviceData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class ControlActivity extends AppCompatActivity {

    public static final String TAG = "ControlActivity";

    private ControlActivityViewModel mViewModel;

    private CompositeDisposable mCompositeDisposable;

    BottomNavigationView botNav;

    TextView speakerText, actionBarText;

    /**
     * Tab number 1 to 4, matching the cases in onCreate and the four bottom nav items.
     */
    int currentFragment = 1;

    FragmentManager fragmentManager;

    boolean notifyOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_control);
        // ADJUST_PAN moves the window up rather than resizing it, so the rename field stays
        // visible when the keyboard opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        actionBarText = findViewById(R.id.action_bar_text);

        mViewModel = new ControlActivityViewModel(getBaseContext());

        ImageButton backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(v -> onBackPressed());

        LinearLayout actionLinearLayout = findViewById(R.id.action_bar_text_container);
        actionLinearLayout.setVisibility(View.VISIBLE);
        // Each tap inflates a new rename dialog prefilled with the current title; it closes only
        // when the text passes validation, otherwise validateInput shows why and the dialog stays
        // open.
        actionLinearLayout.setOnClickListener(v -> {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext(), R.style.AlertDialogCustom);
            dialogBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_name_change, null));
            AlertDialog alertDialog = dialogBuilder.show();
            speakerText = alertDialog.findViewById(R.id.sub_edit_text);
            speakerText.setText(actionBarText.getText());
            Button saveButton = alertDialog.findViewById(R.id.save_sub_name);
            saveButton.setOnClickListener( v2 -> {
                if (validateInput(speakerText.getText().toString())) {
                    actionBarText.setText(speakerText.getText().toString());
                    // Updates the title locally before sending, so the new name shows without
                    // waiting for the device data stream.
                    mViewModel.setFriendlyName(speakerText.getText().toString());
                    alertDialog.dismiss();
                }
            });
        });

        if(savedInstanceState != null) {
            // Falls back to tab 1 when the key is absent.
            currentFragment = savedInstanceState.getInt("active_fragment", 1);
        }

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (currentFragment) {
            case 1:
                // Runs on every creation, including after a configuration change, so the restored
                // tab number decides which fragment is placed.
                fragmentTransaction.replace(R.id.fragment_container, ControlFragment.getInstance());
                break;
            case 2:
                fragmentTransaction.replace(R.id.fragment_container, WifiFragment.getInstance());
                break;
            case 3:
                fragmentTransaction.replace(R.id.fragment_container, EthernetFragment.getInstance());
                break;
            case 4:
                fragmentTransaction.replace(R.id.fragment_container, AboutFragment.getInstance());
                break;
        }

        fragmentTransaction.commit();

        // The Bottom nav bar
        botNav = findViewById(R.id.bottom_nav);
        botNav.setOnNavigationItemSelectedListener( item -> {

            FragmentTransaction fT = fragmentManager.beginTransaction();
            // Tab switches are kept off the back stack, so back press leaves the activity instead
            // of stepping through earlier tabs.
            fT.disallowAddToBackStack();

            switch (item.getItemId()) {
                case R.id.action1:
                    currentFragment = 1;
                    fT.replace(R.id.fragment_container, ControlFragment.getInstance());
                    break;
                case R.id.action2:
                    currentFragment = 2;
                    fT.replace(R.id.fragment_container, WifiFragment.getInstance());
                    break;
                case R.id.action3:
                    currentFragment = 3;
                    fT.replace(R.id.fragment_container, EthernetFragment.getInstance());
                    break;
                case R.id.action4:
                    currentFragment = 4;
                    fT.replace(R.id.fragment_container, AboutFragment.getInstance());
                    break;
            }
            fT.commit();
            // Returning true marks the tapped item as selected.
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh container on every resume pairs with clear in onPause, so subscriptions live
        // only while the screen is in the foreground.
        mCompositeDisposable = new CompositeDisposable();
        bindViewModel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindViewModel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("active_fragment", currentFragment);
        super.onSaveInstanceState(outState);
    }

    // |------------- VM Bindings ---------------------|

    private void bindViewModel() {
        // Sets the title from the current snapshot before the stream emits.
        setUI(mViewModel.getDeviceData());
        mCompositeDisposable.add(mViewModel.getUI()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setUI));
        mCompositeDisposable.add(mViewModel.subscribeConnectionState()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleConnectionStateChange));
    }

    private void unbindViewModel() {
        mCompositeDisposable.clear();
    }

    // |--------------- Interface Content -------------|

    public void setUI(DeviceData deviceData) {
        actionBarText.setText(deviceData.getFriendlyName());
    }

    public void handleConnectionStateChange(Pair<RxBleDevice, RxBleConnection.RxBleConnectionState> state) {
        // Only the state half of the pair is used; the device half is ignored.
        RxBleConnection.RxBleConnectionState connectionState = state.second;

        switch (connectionState) {
            case DISCONNECTED:
                // Calls the base back-press handling directly; every other state leaves the screen
                // as it is.
                super.onBackPressed();
                break;
        }
    }

    private void setSnackbarText(String message) {
        Snackbar.make(findViewById(R.id.fragment_container), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Returns true only for 1 to 16 characters, all from printable ASCII (space to '~') or the
     * listed symbols. Otherwise the reasons are joined with " & " and shown in a snackbar. For
     * example, 20 characters containing 'é' gives "Name is too long, max 16 characters & Invalid
     * character".
     */
    public boolean validateInput(String name) {
        String inputErrortext = "";

        // Uses non-short-circuit & so all three checks run; the regex accepts an empty string, so
        // emptiness is caught only by the length test.
        if (name.length() > 0 & name.length() <= 16 & name.matches("^[ -~‘¤£€]*$")) {
            return true;
        }

        if (name.length() <= 0 ) {
            inputErrortext = inputErrortext + "Input name is empty";
        }
        if (name.length() > 16) {
            inputErrortext = inputErrortext + "Name is too long, max 16 characters";
        }
        if (!name.matches("^[ -~‘¤£€]*$")) {
            if (inputErrortext.length() == 0) {inputErrortext = inputErrortext + "Invalid character";}
            else {inputErrortext = inputErrortext + " & Invalid character";}
        }
        // Reaching here means at least one check failed, so the text is never empty and the
        // snackbar always shows.
        if (inputErrortext.length() > 0 ){setSnackbarText(inputErrortext);}

        return false;
    }
}
