/*
 * Shows the device's firmware version and offers two dialogs: a firmware-update dialog and a
 * factory-reset confirmation. Device data reaches setUI first as a snapshot and then as a stream
 * from AboutViewModel. setUI stores the installed version, the offered update version and the
 * update state, and drives the update dialog from that state. showUpdateDialog builds the dialog
 * at most once while isUpdateDialogShowing is false and keeps its views in fields that setUI later
 * reuses, so those fields stay null until the dialog has been opened once. Subscriptions go into a
 * container made in onAttach, filled in onCreateView and cleared in onDetach.
 */
package com.lanretra.discoveryconnect2.control;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretra.discoveryconnect2.R;
import com.lanretra.discoveryconnect2.data.DeviceData;
import com.lanretra.discoveryconnect2.data.ble.RUTPPacket;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class AboutFragment extends Fragment{

    private static final String TAG = "AboutFragment";

    private CompositeDisposable mCompositeDisposable;

    private TextView mFirmwareLabel;

    private Button mFirmwareUpdateBtn;

    private View view;

    private AboutViewModel mViewModel;

    private static AboutFragment INSTANCE;

    private String updateVersion = "";

    private String firmwareVersion = "";

    private DeviceData.FirmwareUpdateState updateState = DeviceData.FirmwareUpdateState.NOT_UPDATING;

    boolean isUpdateDialogShowing = false;

    TextView statusText, stateText;
    ProgressBar progressBar;
    Button updateButton;
    AlertDialog updateAlert;

    public AboutFragment() {
    }

    /**
     * Lazily creates one static instance and returns it on every call, so each tab switch reuses
     * the same fragment object and its fields, including the dialog flag and the stored versions.
     */
    public static AboutFragment getInstance() {
        if (INSTANCE == null) INSTANCE = new AboutFragment();
        return INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_about, container, false);
        mFirmwareLabel = view.findViewById(R.id.firmware);
        mFirmwareUpdateBtn = view.findViewById(R.id.firmware_update_btn);

        mFirmwareUpdateBtn.setOnClickListener(v -> showUpdateDialog());
        view.findViewById(R.id.factory_reset_btn).setOnClickListener(v -> showFactoryResetDialog());

        bindViewModel();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The container and view model must exist before onCreateView, which calls bindViewModel
        // and adds to this container.
        mCompositeDisposable = new CompositeDisposable();
        mViewModel = new AboutViewModel(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unbindViewModel();
        // Closes an open update dialog when the fragment leaves; its dismiss listener then resets
        // the flag.
        if (isUpdateDialogShowing & updateAlert != null) {
            updateAlert.dismiss();
        }
    }

    // |------------- VM Bindings ---------------------|

    private void bindViewModel() {
        // Applies the current snapshot at once, so the label is filled before the stream's first
        // emission.
        setUI(mViewModel.getDeviceData());
        mCompositeDisposable.add(mViewModel.getUI()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setUI));
        mCompositeDisposable.add(mViewModel.getPacketObserver()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePacket));
    }

    private void unbindViewModel() {
        mCompositeDisposable.clear();
    }

    // |--------------- Interface Content -------------|

    public void setUI(DeviceData deviceData) {
        // Needs mFirmwareLabel, so this may only run after onCreateView.
        firmwareVersion = deviceData.getFirmwareVersion();
        mFirmwareLabel.setText(firmwareVersion);
        updateVersion = deviceData.getUpdateVersion();
        updateState = deviceData.getFirmwareUpdateState();

        switch (updateState) {
            case NOT_UPDATING:
                // The dialog views stay null until showUpdateDialog has run once, hence the check
                // in the non-updating states.
                if (progressBar != null && updateButton != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                    updateButton.setVisibility(View.VISIBLE);
                    statusText.setText("CLOSE");
                }
                break;
            case DOWNLOADING:
                // Opens the dialog if it is not already showing, which fills the view fields used
                // below, then blocks closing it by back press or outside touch while the update
                // runs.
                showUpdateDialog();
                stateText.setText("Updating!");
                progressBar.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.INVISIBLE);
                updateAlert.setCanceledOnTouchOutside(false);
                updateAlert.setCancelable(false);
                break;
            case EXTRACTING:
                showUpdateDialog();
                stateText.setText("Updating!");
                progressBar.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.INVISIBLE);
                updateAlert.setCanceledOnTouchOutside(false);
                updateAlert.setCancelable(false);
                break;
            case INSTALLING:
                showUpdateDialog();
                stateText.setText("Updating!");
                progressBar.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.INVISIBLE);
                updateAlert.setCanceledOnTouchOutside(false);
                updateAlert.setCancelable(false);
                // Shown on every INSTALLING emission, not only the first.
                Snackbar.make(view, "Device Rebooting, waiting to Disconnect", Snackbar.LENGTH_LONG).show();
                break;
            case FAILED:
                if (progressBar != null && updateButton != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                    updateButton.setVisibility(View.VISIBLE);
                    statusText.setText("CLOSE");
                }
                break;
        }

        // Runs after the switch, so once the dialog has been opened the status line ends up
        // showing the state's name, for example FAILED, in place of any text set above.
        if (statusText != null) {
            statusText.setText(updateState.toString());
        }
    }

    public void handlePacket(RUTPPacket packet) {
        // Calling equals on the literal keeps a null command from throwing; any other command is
        // ignored.
        if ("0025".equals(packet.getCommand())) {
            Log.d(TAG, "SHOW UPDATE DIALOG");
            showUpdateDialog();
        }
    }

    public void showUpdateDialog() {
        if (!isUpdateDialogShowing) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext(), R.style.AlertDialogCustom);
            dialogBuilder.setView(View.inflate(view.getContext(), R.layout.dialog_update_check, null));

            // Set before show; only the cancel and dismiss listeners below clear it, so further
            // calls do nothing until the dialog closes.
            isUpdateDialogShowing = true;

            updateAlert = dialogBuilder.show();

            updateAlert.setOnCancelListener(dialog -> isUpdateDialogShowing = false);
            updateAlert.setOnDismissListener(dialog -> isUpdateDialogShowing = false);

            stateText = updateAlert.findViewById(R.id.state);
            statusText = updateAlert.findViewById(R.id.update_status);
            progressBar = updateAlert.findViewById(R.id.update_progress);
            updateButton = updateAlert.findViewById(R.id.update_btn);

            // While an update is running the dialog only shows progress; otherwise the text
            // depends on updateVersion.
            if (updateState == DeviceData.FirmwareUpdateState.DOWNLOADING ||
                    updateState == DeviceData.FirmwareUpdateState.EXTRACTING ||
                    updateState == DeviceData.FirmwareUpdateState.INSTALLING) {
                updateButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            } else {

                // Empty or error.
                if ((updateVersion.equals("")) || updateVersion.equals("0.0.0")) {

                    // An empty or "0.0.0" update version is treated as a failed check, yet the
                    // button still offers the update.
                    stateText.setText("Error Checking for update");
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setText("Do you want to trigger update anyway?");
                    updateButton.setVisibility(View.VISIBLE);
                    updateButton.setText("Update");

                } else if (!updateVersion.equals(firmwareVersion)) { // Update available.

                    // Only string inequality is tested, with no version ordering: update "1.2.0"
                    // against installed "1.1.0" lands here, as would any other differing string.
                    stateText.setText("Update available!");
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setText("Update Version: " + updateVersion);
                    updateButton.setVisibility(View.VISIBLE);
                    updateButton.setText("Update");
                } else { // Already use the latest firmware

                    stateText.setText("You're up to date");
                    progressBar.setVisibility(View.INVISIBLE);
                    updateButton.setVisibility(View.VISIBLE);
                    updateButton.setText("OK");
                }
            }

            updateButton.setOnClickListener(v -> {
                // Starts the update only when nothing is running and the versions differ, which
                // also covers the error case, since "" or "0.0.0" differs from a real version; in
                // the up-to-date case or any other state, FAILED included, the click just
                // dismisses.
                if (updateState == DeviceData.FirmwareUpdateState.NOT_UPDATING && !updateVersion.equals(firmwareVersion)) {
                    mViewModel.setRunFirmwareUpdate();
                    // Locks the dialog and shows progress at once, before the device reports a new
                    // state through setUI.
                    updateAlert.setCanceledOnTouchOutside(false);
                    updateAlert.setCancelable(false);
                    updateButton.setVisibility(View.INVISIBLE);
                    Log.d(TAG, "5");
                    progressBar.setVisibility(View.VISIBLE);
                }else {
                    updateAlert.dismiss();
                }
            });
        }
    }

    public void showFactoryResetDialog() {
        // Builds a new dialog on each call, with no guard like the update dialog's flag.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext(), R.style.AlertDialogCustom);
        dialogBuilder.setView(View.inflate(view.getContext(), R.layout.dialog_reset_confirmation, null));

        AlertDialog alert = dialogBuilder.show();

        Button resetButton = alert.findViewById(R.id.reset_btn);

        Button cancelButton = alert.findViewById(R.id.cancel_btn);

        resetButton.setOnClickListener(v -> {
            // The snackbar is attached to the fragment's view, not to the dialog being dismissed.
            mViewModel.setFactoryReset();
            Snackbar.make(view, "Resetting the Device", Snackbar.LENGTH_LONG).show();
            alert.dismiss();
        });

        cancelButton.setOnClickListener(v -> alert.dismiss());
    }
}
