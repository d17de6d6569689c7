/*
 * Checks two screen rules through the real classes. One is the row layout of DiscoveryListAdapter,
 * driven by scan results and a connected device and checked by view type and by clicking bound
 * rows. The other is the name check of ControlActivity, whose refusal reasons are read from its
 * snackbar.
 */
package com.lanretra.discoveryconnect2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.lanretra.discoveryconnect2.control.ControlActivity;
import com.lanretra.discoveryconnect2.discovery.DiscoveryActivity;
import com.lanretra.discoveryconnect2.discovery.DiscoveryListAdapter;
import com.lanretra.discoveryconnect2.standin.Host;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.IsConnectable;
import com.polidea.rxandroidble2.scan.ScanCallbackType;
import com.polidea.rxandroidble2.scan.ScanResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The discovery list's positions and the reasons a speaker name is refused. */
public class ScreenRulesTest extends AppTestBase {
    private final RxBleClient client = RxBleClient.create(RuntimeEnvironment.getApplication());
    /**
     * Holds the device that a clicked row last passed to connect, for tap to return.
     */
    private final RxBleDevice[] tapped = new RxBleDevice[1];
    private final DiscoveryListAdapter adapter = new DiscoveryListAdapter(new DiscoveryActivity.DiscoveryListViewCallbacks() {
        @Override
        public void connect(RxBleDevice bleDevice) {
            tapped[0] = bleDevice;
        }

        @Override
        public void openActivity() {
        }
    });

    private RxBleDevice found(String mac) {
        RxBleDevice device = client.getBleDevice(mac);
        // Each call adds one scan result for the device with an RSSI of -50 and no scan record.
        adapter.addScanResult(new ScanResult(device, -50, 0, ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, null,
                IsConnectable.LEGACY_UNKNOWN));
        return device;
    }

    private RxBleDevice tap(int position) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The holder is made for the position's own view type, then bound and clicked like a tap.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        holder.itemView.performClick();
        return tapped[0];
    }

    @Test
    public void discoveredSpeakersFollowTheirHeaderAndTheConnectedSection() {
        assertEquals(0, adapter.getItemCount());
        found("00:00:00:00:00:01");
        RxBleDevice second = found("00:00:00:00:00:02");
        // A repeated result for the same address adds no row: three rows remain, a type 2 header
        // and two type 3 speakers.
        found("00:00:00:00:00:01");
        assertEquals(3, adapter.getItemCount());
        assertEquals(2, adapter.getItemViewType(0));
        assertEquals(3, adapter.getItemViewType(2));
        assertSame(second, tap(2));

        // A connected device adds two rows of types 0 and 1 ahead of the scanned ones, moving the
        // second speaker from position 2 to 4.
        adapter.setConnectedDevice(client.getBleDevice("00:00:00:00:00:03"));
        assertEquals(5, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
        assertEquals(2, adapter.getItemViewType(2));
        assertEquals(3, adapter.getItemViewType(4));
        assertSame(second, tap(4));

        adapter.clearScannedList();
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void aNameIsRefusedWithEachOfItsReasons() {
        ControlActivity activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        // Thirteen characters, among them £, € and the curly quote, are accepted.
        assertTrue(activity.validateInput("Kitchen £€ ‘1"));
        refused(activity, "", "Input name is empty");
        refused(activity, "Speaker in the hall", "Name is too long, max 16 characters");
        refused(activity, "Café", "Invalid character");
        // Both faults at once give both reasons joined by " & ".
        refused(activity, "Speaker in the café", "Name is too long, max 16 characters & Invalid character");
    }

    private static void refused(ControlActivity activity, String name, String reason) {
        assertFalse(activity.validateInput(name));
        // Runs the main looper for up to ten seconds until the snackbar text equals the reason.
        Host.waitFor(() -> reason.equals(snackbar(activity)));
    }
}
