package com.lanretra.discoveryconnect2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanretra.discoveryconnect2.control.AboutFragment;
import com.lanretra.discoveryconnect2.control.ControlActivity;
import com.lanretra.discoveryconnect2.control.ControlFragment;
import com.lanretra.discoveryconnect2.control.EthernetFragment;
import com.lanretra.discoveryconnect2.control.WifiFragment;
import com.lanretra.discoveryconnect2.data.DeviceData;
import com.lanretra.discoveryconnect2.discovery.DiscoveryActivity;
import com.lanretra.discoveryconnect2.standin.Host;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/** Jobs 10 to 18: the connected speaker and the control screen. */
public class ControlJobsTest extends AppTestBase {

    @Test
    public void connectReadsEverySettingAndAcksWhatTheSpeakerSends() throws Exception {
        ControlActivity activity = connect(startApp());
        DeviceData data = deviceData();
        assertEquals("1.0.0", data.getFirmwareVersion());
        assertEquals("Test Speaker", data.getFriendlyName());
        assertEquals(30, data.getMasterVolume());
        assertFalse(data.isMute());
        assertEquals(50, data.getLedBrightness());
        assertTrue(data.isBluetoothDiscovery());
        assertTrue(data.isChannelMixer1());
        assertFalse(data.isChannelMixer2());
        assertEquals("1.1.0", data.getUpdateVersion());
        assertEquals(DeviceData.FirmwareUpdateState.NOT_UPDATING, data.getFirmwareUpdateState());
        assertEquals("127.0.0.2", data.getIpAddress());
        assertEquals("127.0.0.3", data.getIpAddress2());
        assertEquals("HomeNet", data.getSsid());

        speaker.offerFirmware("1.2.0");
        Host.waitFor(() -> speaker.getAcksReceived() == 1);
        Host.waitFor(() -> "1.2.0".equals(deviceData().getUpdateVersion()));

        // data that comes while a request waits for its reply is acked all the same, for the
        // speaker answers no request while its data waits for an ack
        synchronized (speaker) { // the speaker reads the request only once its offer is out
            activity.findViewById(R.id.mute_switch).performClick();
            speaker.offerFirmware("1.3.0");
        }
        Host.waitFor(() -> speaker.getAcksReceived() == 2);
    }

    @Test
    public void renameSendsAValidNameAndKeepsTheDialogForAnEmptyOne() throws Exception {
        ControlActivity control = connect(startApp());
        control.findViewById(R.id.action_bar_text_container).performClick();
        Dialog dialog = dialog();
        EditText name = dialog.findViewById(R.id.sub_edit_text);
        assertEquals("Test Speaker", name.getText().toString());
        name.setText("Kitchen");
        click(dialog, R.id.save_sub_name);
        assertFalse(dialog.isShowing());
        assertEquals("Kitchen", text(control, R.id.action_bar_text).toString());
        Host.waitFor(() -> speaker.getName().equals("Kitchen"));

        control.findViewById(R.id.action_bar_text_container).performClick();
        Dialog again = dialog();
        ((EditText) again.findViewById(R.id.sub_edit_text)).setText("");
        click(again, R.id.save_sub_name);
        assertTrue(again.isShowing());
        Host.waitFor(() -> "Input name is empty".equals(snackbar(control)));
        assertEquals("Kitchen", speaker.getName());
    }

    @Test
    public void bottomBarOpensEachTabAndTheTabSurvivesRecreation() throws Exception {
        DiscoveryActivity launcher = launchWithNoSpeakerInRange();
        speaker.advertise();
        ControlActivity activity = connect(launcher);
        assertTrue(fragment(activity) instanceof ControlFragment);
        tab(activity, R.id.action2);
        assertTrue(fragment(activity) instanceof WifiFragment);
        tab(activity, R.id.action3);
        assertTrue(fragment(activity) instanceof EthernetFragment);
        tab(activity, R.id.action4);
        assertTrue(fragment(activity) instanceof AboutFragment);

        control.recreate();
        Host.idle(50);
        assertTrue(fragment(control.get()) instanceof AboutFragment);
    }

    @Test
    public void controlTabShowsAndChangesTheSpeakersSettings() throws Exception {
        ControlActivity activity = connect(startApp());
        SeekBar volume = activity.findViewById(R.id.volume_seeker);
        SeekBar led = activity.findViewById(R.id.led_seeker);
        assertEquals(30, volume.getProgress());
        assertEquals("30", text(activity, R.id.volume_label).toString());
        assertEquals(50, led.getProgress());
        assertFalse(checked(activity, R.id.mute_switch));
        assertTrue(checked(activity, R.id.bt_switch));
        // mixer switches run against the index: mixer3 shows mixer 0
        assertTrue(checked(activity, R.id.mixer3));
        assertFalse(checked(activity, R.id.mixer1));

        slide(volume, 0.8f);
        assertNotEquals(30, volume.getProgress());
        Host.waitFor(() -> speaker.getVolume() == volume.getProgress());
        assertEquals(String.valueOf(volume.getProgress()), text(activity, R.id.volume_label).toString());
        activity.findViewById(R.id.mute_switch).performClick();
        Host.waitFor(speaker::isMute);
        slide(led, 0.2f);
        int level = led.getProgress();
        Host.waitFor(() -> speaker.getLedLevel() == level);
        activity.findViewById(R.id.led_switch).performClick();
        Host.waitFor(() -> speaker.getLedLevel() == 0);
        activity.findViewById(R.id.led_switch).performClick();
        Host.waitFor(() -> speaker.getLedLevel() == level);
        activity.findViewById(R.id.bt_switch).performClick();
        Host.waitFor(() -> !speaker.isBtDiscoverable());
        activity.findViewById(R.id.mixer1).performClick();
        Host.waitFor(() -> speaker.isMixerOn(2));
        activity.findViewById(R.id.mixer3).performClick();
        Host.waitFor(() -> !speaker.isMixerOn(0));
    }

    @Test
    public void wifiTabListsTheScanAndSubmitsTheChosenNetworkUnchanged() throws Exception {
        View tab = tab(connect(startApp()), R.id.action2);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe,50%", "02:00:00:00:01:01", "", -40, 2412),
                ShadowScanResult.newInstance("Cafe,50%", "02:00:00:00:01:02", "", -70, 2412),
                ShadowScanResult.newInstance("Attic", "02:00:00:00:01:03", "", -95, 2412)));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Host.idle(50);
        ListView list = tab.findViewById(R.id.wifi_list);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Cafe,50%", ((TextView) first.findViewById(R.id.line1)).getText().toString());
        assertEquals(R.drawable.ic_signal_wifi_4_bar_24dp,
                shadowOf(first.findViewById(R.id.icon).getBackground()).getCreatedFromResId());

        list.performItemClick(first, 0, 0);
        ViewFlipper flipper = tab.findViewById(R.id.view_flipper);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("Cafe,50%", ((TextView) tab.findViewById(R.id.network_name)).getText().toString());
        ((EditText) tab.findViewById(R.id.input_password)).setText("p%w,d");
        tab.findViewById(R.id.submit_button).performClick();
        assertEquals("Submitted!", ((TextInputLayout) tab.findViewById(R.id.input_layout_password)).getError());
        Host.waitFor(() -> speaker.getInterfaceField("wlan0", 8).equals("Cafe,50%"));
        assertEquals("p%w,d", speaker.getInterfaceField("wlan0", 9));

        // Robolectric's ViewAnimator shows the page without animating it: end the slide-in as the
        // phone's frames would, which lets the fragment take the next tap
        Animation slideIn = flipper.getInAnimation();
        slideIn.getTransformation(0, new Transformation());
        slideIn.getTransformation(slideIn.getDuration() + 1, new Transformation());
        tab.findViewById(R.id.back_btn).performClick();
        assertEquals(0, flipper.getDisplayedChild());
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Attic", "02:00:00:00:01:03", "", -95, 2412)));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Host.idle(50);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void ethernetTabShowsBothInterfacesAndOpensAnIpInTheBrowser() throws Exception {
        ControlActivity activity = connect(startApp());
        View tab = tab(activity, R.id.action3);
        assertEquals("up", text(tab, R.id.status));
        assertEquals("127.0.0.2", text(tab, R.id.ip_address));
        assertEquals("02:00:00:00:00:01", text(tab, R.id.mac_address));
        assertEquals("255.0.0.0", text(tab, R.id.netmask));
        assertEquals("127.0.0.1", text(tab, R.id.default_gateway));
        assertEquals("127.0.0.1", text(tab, R.id.dns_server));
        assertEquals("connected", text(tab, R.id.status2));
        assertEquals("HomeNet", text(tab, R.id.ssid));
        assertEquals("127.0.0.3", text(tab, R.id.ip_address2));
        assertEquals("02:00:00:00:00:02", text(tab, R.id.mac_address2));

        tab.findViewById(R.id.ip_address2).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.3", browser.getDataString());
    }

    @Test
    public void aboutTabRunsTheFirmwareUpdateUntilTheSpeakerReboots() throws Exception {
        ControlActivity activity = connect(startApp());
        View tab = tab(activity, R.id.action4);
        assertEquals("1.0.0", text(tab, R.id.firmware));
        tab.findViewById(R.id.firmware_update_btn).performClick();
        Dialog dialog = dialog();
        assertEquals("Update available!", text(dialog, R.id.state));
        assertEquals("Update Version: 1.1.0", text(dialog, R.id.update_status));

        click(dialog, R.id.update_btn);
        for (String state : new String[] {"Downloading", "Extracting", "Installing"}) {
            Host.waitFor(() -> state.equals(text(dialog, R.id.update_status)));
        }
        Host.waitFor(activity::isFinishing);
        assertEquals("1.1.0", speaker.getFirmware());
    }

    @Test
    public void updateCheckSaysWhenTheSpeakerIsUpToDateOrItsCheckFailed() throws Exception {
        speaker.setOfferedVersion("1.0.0");
        View tab = tab(connect(startApp()), R.id.action4);
        tab.findViewById(R.id.firmware_update_btn).performClick();
        assertEquals("You're up to date", text(dialog(), R.id.state));
        click(dialog(), R.id.update_btn);
        assertNull(dialog());

        speaker.offerFirmware("0.0.0");
        Host.waitFor(() -> dialog() != null);
        assertEquals("Error Checking for update", text(dialog(), R.id.state));
    }

    @Test
    public void anUpdateOfferFromTheSpeakerOpensTheDialogOnTheAboutTab() throws Exception {
        tab(connect(startApp()), R.id.action4);
        assertNull(dialog());
        speaker.offerFirmware("2.0.0");
        Host.waitFor(() -> dialog() != null);
        assertEquals("Update available!", text(dialog(), R.id.state));
        assertEquals("Update Version: 2.0.0", text(dialog(), R.id.update_status));
    }

    @Test
    public void factoryResetReturnsTheSpeakerToItsDefaults() throws Exception {
        ControlActivity activity = connect(startApp());
        activity.findViewById(R.id.mute_switch).performClick();
        Host.waitFor(speaker::isMute);
        View tab = tab(activity, R.id.action4);

        tab.findViewById(R.id.factory_reset_btn).performClick();
        Dialog cancelled = dialog();
        click(cancelled, R.id.cancel_btn);
        assertFalse(cancelled.isShowing());
        assertTrue(speaker.isMute());

        tab.findViewById(R.id.factory_reset_btn).performClick();
        click(dialog(), R.id.reset_btn);
        Host.waitFor(() -> "Resetting the Device".equals(snackbar(activity)));
        Host.waitFor(() -> !speaker.isMute());
    }

    private static Object fragment(ControlActivity activity) {
        Host.idle(20);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static boolean checked(ControlActivity activity, int id) {
        return ((android.widget.Switch) activity.findViewById(id)).isChecked();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A tap on the slider's track at the given fraction of its width, as a finger would. */
    private static void slide(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(20);
    }
}
