package com.lanretra.discoveryconnect2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanretra.discoveryconnect2.control.ControlActivity;
import com.lanretra.discoveryconnect2.discovery.DiscoveryActivity;
import com.lanretra.discoveryconnect2.standin.Host;
import com.lanretra.discoveryconnect2.standin.StandInSpeaker;

import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 to 9 of the discovery screen. */
public class DiscoveryJobsTest extends AppTestBase {
    private final StandInSpeaker other = new StandInSpeaker("Other Speaker", "00:11:22:33:44:66");

    @Test
    public void scanListsEachSpeakerOnceAndShowsTheEmptyViewWhileNoneIsFound() throws Exception {
        DiscoveryActivity activity = launchWithNoSpeakerInRange();
        assertTrue(shown(activity, R.id.discovery_indicator));

        // the running scan hears the speaker advertise again and again
        speaker.advertise();
        Host.waitFor(() -> rows(activity) == 2);
        Host.idle(1000);
        assertEquals(2, rows(activity));
        assertEquals("DISCOVERED DEVICES", rowText(activity, 0, R.id.text1));
        assertEquals("Test Speaker", rowText(activity, 1, R.id.text1));
        assertEquals("00:11:22:33:44:55", rowText(activity, 1, R.id.text2));
        assertFalse(shown(activity, R.id.empty_list_view));
    }

    @Test
    public void bluetoothOffAsksOnceToEnableItAndScansOnceItIsOn() throws Exception {
        Host.grantLocation();
        speaker.advertise();
        DiscoveryActivity activity = launch();
        Host.idle(100);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        BluetoothAdapter.getDefaultAdapter().enable();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Host.waitFor(() -> rows(activity) == 2);
    }

    @Test
    public void missingLocationPermissionIsRequested() throws Exception {
        Host.bluetoothOn();
        DiscoveryActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1339, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void locationOffShowsTheDialogWhoseOkOpensTheSettings() throws Exception {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        Host.bluetoothOn();
        Host.grantLocation();
        DiscoveryActivity activity = launch();
        Host.idle(50);
        AlertDialog dialog = (AlertDialog) dialog();
        assertEquals("Please enable location for bluetooth discovery",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        discovery.pause().resume();
        Host.idle(50);
        dialog = (AlertDialog) dialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(50);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pullToRefreshEmptiesTheListAndScansAgain() throws Exception {
        other.advertise();
        DiscoveryActivity activity = startApp();
        Host.waitFor(() -> rows(activity) == 3);
        // the first scan ends after 8 s
        Host.waitFor(() -> !shown(activity, R.id.discovery_indicator));
        other.leave();

        View swipe = activity.findViewById(R.id.swipe_refresh_layout);
        long time = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        SwipeRefreshLayout layout = (SwipeRefreshLayout) swipe;
        assertTrue(layout.isRefreshing());
        // The layout tells its listener once its spinner's animation ends, and Robolectric draws
        // no frames to end it: tell the listener as the layout would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        Host.waitFor(() -> shown(activity, R.id.discovery_indicator));
        Host.waitFor(() -> rows(activity) == 2);
        assertEquals("Test Speaker", rowText(activity, 1, R.id.text1));
    }

    @Test
    public void connectShowsTheSpeakerAsConnectedAndOpensControl() throws Exception {
        DiscoveryActivity activity = startApp();
        ControlActivity control = connect(activity);
        assertEquals("CONNECTED DEVICE", rowText(activity, 0, R.id.text1));
        assertEquals("Test Speaker", rowText(activity, 1, R.id.text1));
        assertTrue(shown(activity, R.id.control_btn));
        assertFalse(shown(activity, R.id.connect_progress));
        Host.waitFor(() -> "Test Speaker Connected".equals(snackbar(activity)));
        assertEquals("Test Speaker", text(control, R.id.action_bar_text).toString());

        // a speaker that leaves in the middle of a write and comes back connects as before
        synchronized (speaker) { // its radio answers the write only after it has left
            control.findViewById(R.id.mute_switch).performClick();
            speaker.leave();
        }
        Host.waitFor(control::isFinishing);
        this.control.pause();
        speaker.advertise();
        connect(activity);
    }

    @Test
    public void aSpeakerThatNeverCompletesTheConnectionIsDroppedAfterSixSeconds() throws Exception {
        speaker.neverCompleteConnection();
        DiscoveryActivity activity = startApp();
        Host.waitFor(() -> rows(activity) == 2);
        tapRow(activity, 1);
        Host.waitFor(() -> shown(activity, R.id.connect_progress));
        long tapped = System.currentTimeMillis();
        Host.waitFor(() -> !shown(activity, R.id.connect_progress));
        assertTrue(System.currentTimeMillis() - tapped > 5000);
        assertEquals(RxBleConnectionState.DISCONNECTED,
                com.lanretra.discoveryconnect2.data.Repository.getInstance(activity).getConnectionState().second);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aConnectionTriedAgainAfterItsLinkDroppedIsNotDroppedByTheFirstAttemptsTimeout() throws Exception {
        DiscoveryActivity activity = startApp();
        Host.waitFor(() -> rows(activity) == 2);
        tapRow(activity, 1);
        // the link comes up, and its services wait for the main looper, which this test holds
        long deadline = System.currentTimeMillis() + 10_000;
        while (!speaker.isConnected() && System.currentTimeMillis() < deadline) Thread.sleep(5);
        assertTrue(speaker.isConnected());
        Thread.sleep(50);
        speaker.leave();
        Host.waitFor(() -> "Test Speaker Disconnected".equals(snackbar(activity)));
        speaker.advertise();
        ControlActivity control = connect(activity);
        Host.idle(6500);
        assertTrue(speaker.isConnected());
        assertFalse(control.isFinishing());
    }

    @Test
    public void disconnectDropsTheLinkAndTheRunningScanFindsTheSpeakerAgain() throws Exception {
        DiscoveryActivity activity = startApp();
        ControlActivity control = connect(activity);
        // ControlActivity covers the list until Back finishes it, as Android does
        discovery.pause();
        control.findViewById(R.id.back_btn).performClick();
        assertTrue(control.isFinishing());
        this.control.pause();
        discovery.resume();
        Host.idle(1000);
        assertEquals(2, rows(activity));
        assertEquals("CONNECTED DEVICE", rowText(activity, 0, R.id.text1));

        activity.findViewById(R.id.control_btn).performClick();
        Host.waitFor(() -> !speaker.isConnected());
        Host.waitFor(() -> "Test Speaker Disconnected".equals(snackbar(activity)));
        assertFalse(shown(activity, R.id.control_btn));
        // the scan that the resume started still runs and hears the speaker advertise again
        Host.waitFor(() -> rows(activity) == 2);
        Host.idle(50);
        assertTrue(shown(activity, R.id.discovery_indicator));
        assertEquals("DISCOVERED DEVICES", rowText(activity, 0, R.id.text1));
        assertEquals("Test Speaker", rowText(activity, 1, R.id.text1));
    }

    @Test
    public void tappingTheConnectedSpeakerOpensControlAgain() throws Exception {
        DiscoveryActivity activity = startApp();
        connect(activity);
        tapRow(activity, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());
    }
}
