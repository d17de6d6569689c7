/*
 * Stand-in for the Bluetooth LE speaker, a device that is not rebuilt here. It plays the speaker's
 * side of the protocol under Robolectric, below the app's real RxAndroidBle, in Robolectric's
 * Bluetooth shadows where the phone's radio would be: it advertises, takes GATT connections,
 * gathers the frames the app writes, holds the settings they change and answers with indications.
 */
package com.lanretra.discoveryconnect2.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.lanretra.discoveryconnect2.data.ble.BleManager;
import com.lanretra.discoveryconnect2.data.ble.RUTPPacket;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class StandInSpeaker {
    /** Update states, as the 0027 byte carries them. */
    private static final int NOT_UPDATING = 0, DOWNLOADING = 1, EXTRACTING = 2, INSTALLING = 3;
    /** How long each update step takes before the next is announced. */
    private static final long UPDATE_STEP_MS = 300;
    private static final int CHUNK = 20;
    /** The time a write's response takes over the air. */
    private static final long AIR_MS = 5;
    /** How often it advertises while in range and unlinked. */
    private static final long ADVERTISING_INTERVAL_MS = 250;
    private static final byte STATUS_OK = 1, STATUS_ERROR = 2;

    private final String defaultName;
    private final String mac;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stand-in speaker radio");
        thread.setDaemon(true);
        return thread;
    });

    private String name;
    private int volume;
    private boolean mute;
    private int ledLevel;
    private boolean btDiscoverable;
    private final boolean[] mixers = new boolean[3];
    private String firmware = "1.0.0";
    private String offeredVersion = "1.1.0";
    private int updateState = NOT_UPDATING;
    /** The 13 fields of a 01D6 line, as Repository reads them, for eth0 and wlan0. */
    private String[] eth0, wlan0;

    /** Set while in range: what each advertisement carries. */
    private BluetoothDevice device;
    private ScanRecord record;
    private ScheduledFuture<?> advertising;

    private boolean completesConnection = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic indication;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int acksReceived;
    /** Data it sent that the app has not acked yet, and the replies that wait for those acks. */
    private int unacked;
    private final List<RUTPPacket> heldReplies = new ArrayList<>();

    public StandInSpeaker(String name, String mac) {
        this.defaultName = name;
        this.mac = mac;
        restoreDefaults();
    }

    private void restoreDefaults() {
        name = defaultName;
        volume = 30;
        mute = false;
        ledLevel = 50;
        btDiscoverable = true;
        mixers[0] = true;
        mixers[1] = false;
        mixers[2] = false;
        eth0 = new String[] {"eth0", "127.0.0.2", "255.0.0.0", "127.0.0.1", "127.0.0.1", "", "", "",
                "", "", "dhcp", "02:00:00:00:00:01", "up"};
        wlan0 = new String[] {"wlan0", "127.0.0.3", "255.0.0.0", "127.0.0.1", "127.0.0.1", "", "",
                "", "HomeNet", "secret", "dhcp", "02:00:00:00:00:02", "connected"};
    }

    /**
     * Comes into range: while unlinked it advertises the app's service by its name, again and
     * again, so that scans that start find it and running scans hear it.
     */
    public void advertise() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(defaultName);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);

        UUID service = UUID.fromString(BleManager.DISCOVERY_CONNECT2_UUID);
        ByteBuffer bytes = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put(new byte[] {2, 0x01, 0x06, 17, 0x07}); // flags, then 128-bit service UUIDs
        bytes.putLong(service.getLeastSignificantBits());
        bytes.putLong(service.getMostSignificantBits());
        record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, bytes.array()));
        storeResult();
        advertising = radio.scheduleAtFixedRate(() -> onMain(this::advertiseOnce),
                ADVERTISING_INTERVAL_MS, ADVERTISING_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /** Goes out of range: scans no longer find it nor hear it, and its link drops. */
    public void leave() {
        if (advertising != null) advertising.cancel(false);
        device = null;
        storeResult();
        if (isConnected()) shadowOf(gatt).notifyDisconnection(mac);
    }

    /**
     * Keeps one fresh result of this speaker among the scanner's stored ones while it advertises,
     * and none while it is out of range or linked. Runs on the main looper.
     */
    private ScanResult storeResult() {
        Set<ScanResult> stored = ReflectionHelpers.getField(scanner(), "scanResults");
        stored.removeIf(result -> result.getDevice().getAddress().equals(mac));
        if (device == null || isConnected()) return null;
        // each advertisement is a result of its own, as a real speaker's repeated ones are
        ScanResult result = new ScanResult(device, record, -50, System.nanoTime());
        stored.add(result);
        return result;
    }

    /** One advertisement, handed to each running scan that has no filters or a matching one. */
    private void advertiseOnce() {
        ScanResult result = storeResult();
        if (result == null) return;
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner().getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            if (filters == null || filters.isEmpty()
                    || filters.stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** Posts to the main looper, where Android delivers scan callbacks. */
    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Makes this a speaker that takes a connection and never completes it. */
    public void neverCompleteConnection() {
        completesConnection = false;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized boolean isMute() {
        return mute;
    }

    public synchronized int getLedLevel() {
        return ledLevel;
    }

    public synchronized boolean isBtDiscoverable() {
        return btDiscoverable;
    }

    public synchronized boolean isMixerOn(int index) {
        return mixers[index];
    }

    public synchronized String getFirmware() {
        return firmware;
    }

    public synchronized String getInterfaceField(String interfaceName, int field) {
        return config(interfaceName)[field];
    }

    /** How many of the app's acks of data it sent by itself the speaker has taken. */
    public synchronized int getAcksReceived() {
        return acksReceived;
    }

    /** Linked to the app: the link is up and the app has neither dropped nor closed it. */
    public synchronized boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The version that the speaker answers 0025 with. */
    public synchronized void setOfferedVersion(String version) {
        offeredVersion = version;
    }

    /** Offers a new firmware by itself: a 0025 data packet that carries the version. */
    public synchronized void offerFirmware(String version) {
        offeredVersion = version;
        send(new RUTPPacket("0025", 1, version));
    }

    // |------------- GATT, where the phone's radio would be -------------|

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(BleManager.DISCOVERY_CONNECT2_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(
                UUID.fromString(BleManager.WRITE_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(
                UUID.fromString(BleManager.READ_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString(BleManager.READ_CHARACTERISTIC_DESCRIPTOR_UUID),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(read);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(read);

        BluetoothGattCallback callback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) linkDropped(g);
                callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] chunk = c.getValue().clone();
                // the write's response comes over the air a moment later, then the speaker reads it;
                // a link that dropped meanwhile carries neither
                radio.schedule(() -> {
                    synchronized (StandInSpeaker.this) {
                        if (gatt != g) return;
                        callback.onCharacteristicWrite(g, c, status);
                        receive(chunk);
                    }
                }, AIR_MS, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                callback.onDescriptorWrite(g, d, status);
            }
        });

        synchronized (this) {
            received.reset();
            unacked = 0;
            heldReplies.clear();
            gatt = newGatt;
            appCallback = callback;
            indication = read;
        }
        if (completesConnection) {
            radio.schedule(() -> {
                shadowGatt.notifyConnection(mac);
                onMain(this::storeResult); // linked, it stops advertising
            }, 20, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void linkDropped(BluetoothGatt dropped) {
        if (gatt == dropped) gatt = null;
        onMain(this::storeResult); // it advertises again
    }

    /** Gathers written chunks into frames up to each 0xC0. */
    private synchronized void receive(byte[] chunk) {
        for (byte b : chunk) {
            received.write(b);
            if (b == (byte) 0xC0) {
                handle(new RUTPPacket(received.toByteArray()));
                received.reset();
            }
        }
    }

    /** Sends a frame as indications of at most 20 bytes. */
    private synchronized void send(RUTPPacket packet) {
        if (!isConnected()) return;
        if (packet.getStatus() == 0) unacked++; // data, which the app acks
        byte[] frame = packet.getBytes();
        for (int i = 0; i < frame.length; i += CHUNK) {
            indication.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + CHUNK)));
            appCallback.onCharacteristicChanged(gatt, indication);
        }
    }

    // |------------- The protocol -------------|

    private void handle(RUTPPacket packet) {
        if (packet.getStatus() != 0) { // the app's ack of data we sent
            acksReceived++;
            if (--unacked == 0) {
                heldReplies.forEach(this::send);
                heldReplies.clear();
            }
            return;
        }
        String command = packet.getCommand();
        RUTPPacket reply = packet.getCommandType() == 0 ? read(command, packet) : write(command, packet);
        if (reply == null) {
            reply = new RUTPPacket(command, packet.getCommandType());
            reply.setStatus(STATUS_ERROR);
        } else {
            reply.setStatus(STATUS_OK);
        }
        // like the app, it answers no request while data it sent waits for its ack
        if (unacked > 0) heldReplies.add(reply);
        else send(reply);
        if (command.equals("0026") && reply.getStatus() == STATUS_OK) stepUpdate(DOWNLOADING);
    }

    /** The ret of a read, or null for a command the speaker does not know. */
    private RUTPPacket read(String command, RUTPPacket request) {
        switch (command) {
            case "0001": return new RUTPPacket(command, 0, firmware);
            case "0024": return new RUTPPacket(command, 0, name);
            case "0040": return new RUTPPacket(command, 0, volume);
            case "004C": return new RUTPPacket(command, 0, mute);
            case "0152": return new RUTPPacket(command, 0, ledLevel);
            case "0190": return new RUTPPacket(command, 0, btDiscoverable);
            case "0050":
                int index = request.getPrimaryIndex();
                return new RUTPPacket(command, 0, new byte[] {0, (byte) index, (byte) (mixers[index] ? 1 : 0)});
            case "01D6":
                String[] fields = config(request.getStringValue());
                if (fields == null) return null;
                String[] escaped = new String[fields.length];
                for (int i = 0; i < fields.length; i++) escaped[i] = fields[i].replace("%", "%25").replace(",", "%2C");
                return new RUTPPacket(command, 0, String.join(",", escaped));
            case "0025": return new RUTPPacket(command, 0, offeredVersion);
            case "0027": return new RUTPPacket(command, 0, updateState);
            default: return null;
        }
    }

    /** Applies a write and gives its ack, or null for a command the speaker does not know. */
    private RUTPPacket write(String command, RUTPPacket request) {
        switch (command) {
            case "0024": name = request.getStringValue(); break;
            case "0040": volume = request.getByteValueData(); break;
            case "004C": mute = request.getBooleanValue(); break;
            case "0152": ledLevel = request.getByteValueData(); break;
            case "0190": btDiscoverable = request.getBooleanValue(); break;
            case "0050": mixers[request.getPrimaryIndex()] = request.getBooleanValue(); break;
            case "01D6":
                String[] fields = request.getStringValue().split(",", -1);
                String[] config = config(fields[0]);
                if (config == null) return null;
                // a field the app leaves empty keeps what the speaker has
                for (int i = 1; i < fields.length && i < config.length; i++) {
                    if (!fields[i].isEmpty()) config[i] = fields[i].replace("%2C", ",").replace("%25", "%");
                }
                break;
            case "0026": break; // the update starts once the ack is out
            case "0021": restoreDefaults(); break;
            default: return null;
        }
        return new RUTPPacket(command, 1);
    }

    private String[] config(String interfaceName) {
        return interfaceName.equals("eth0") ? eth0 : interfaceName.equals("wlan0") ? wlan0 : null;
    }

    /**
     * Steps through Downloading, Extracting and Installing, announcing each with a 0028 data packet,
     * then reboots into the offered version and drops the link.
     */
    private void stepUpdate(int state) {
        radio.schedule(() -> {
            synchronized (this) {
                if (state > INSTALLING) {
                    firmware = offeredVersion;
                    updateState = NOT_UPDATING;
                    if (gatt != null) shadowOf(gatt).notifyDisconnection(mac);
                    return;
                }
                updateState = state;
                send(new RUTPPacket("0028", 1, state));
            }
            stepUpdate(state + 1);
        }, UPDATE_STEP_MS, TimeUnit.MILLISECONDS);
    }
}
