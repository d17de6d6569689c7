package com.lanretra.discoveryconnect2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanretra.discoveryconnect2.control.AboutFragment;
import com.lanretra.discoveryconnect2.control.ControlActivity;
import com.lanretra.discoveryconnect2.data.DeviceData;
import com.lanretra.discoveryconnect2.data.Repository;
import com.lanretra.discoveryconnect2.discovery.DiscoveryActivity;
import com.lanretra.discoveryconnect2.standin.Host;
import com.lanretra.discoveryconnect2.standin.StandInSpeaker;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app from its launcher with a stand-in speaker in range, as a user would meet it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInSpeaker speaker = new StandInSpeaker("Test Speaker", "00:11:22:33:44:55");
    protected ActivityController<? extends Activity> discovery;
    protected ActivityController<ControlActivity> control;
    /** What was thrown and caught by no one on any thread: on a phone, each would end the app. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void freshProcess() {
        // each test is a new start of the app's process
        ReflectionHelpers.setStaticField(Repository.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(AboutFragment.class, "INSTANCE", null);
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
    }

    @After
    public void leaveTheApp() {
        speaker.leave();
        // the screens let go of the Bluetooth streams while this test's application still exists
        if (control != null && !control.get().isFinishing()) control.pause();
        if (discovery != null) discovery.pause();
        Host.idle(20);
        assertEquals(Collections.emptyList(), crashes);
    }

    protected DiscoveryActivity startApp() throws Exception {
        Host.bluetoothOn();
        Host.grantLocation();
        speaker.advertise();
        return launch();
    }

    /** Starts the app before any speaker is in range: the screen shows its empty list. */
    protected DiscoveryActivity launchWithNoSpeakerInRange() throws Exception {
        Host.bluetoothOn();
        Host.grantLocation();
        DiscoveryActivity activity = launch();
        Host.idle(100);
        assertTrue(shown(activity, R.id.empty_list_view));
        return activity;
    }

    protected DiscoveryActivity launch() throws Exception {
        discovery = Host.launch();
        return (DiscoveryActivity) discovery.get();
    }

    protected static int rows(DiscoveryActivity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    protected static RecyclerView list(DiscoveryActivity activity) {
        return activity.findViewById(R.id.discovered_devices);
    }

    protected static String rowText(DiscoveryActivity activity, int position, int textId) {
        RecyclerView.ViewHolder holder = list(activity).findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(textId)).getText().toString();
    }

    protected static void tapRow(DiscoveryActivity activity, int position) {
        Host.idle(20);
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Waits for the speaker to be listed, taps it and opens the ControlActivity that the app starts. */
    protected ControlActivity connect(DiscoveryActivity activity) {
        Host.waitFor(() -> rows(activity) == 2);
        tapRow(activity, 1);
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());
        control = Robolectric.buildActivity(ControlActivity.class, intent).setup();
        Host.waitFor(() -> speaker.getName().contentEquals(text(control.get(), R.id.action_bar_text)));
        // the last of the reads on connect
        Host.waitFor(() -> deviceData().getStatus2().equals(speaker.getInterfaceField("wlan0", 12)));
        Host.idle(50);
        return control.get();
    }

    /** Opens a tab of ControlActivity through its bottom bar and returns the tab's view. */
    protected static View tab(ControlActivity activity, int action) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(action);
        Host.idle(50);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    protected static DeviceData deviceData() {
        return Repository.getInstance(RuntimeEnvironment.getApplication()).getDeviceData();
    }

    protected static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Host.idle(20);
    }

    protected static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
