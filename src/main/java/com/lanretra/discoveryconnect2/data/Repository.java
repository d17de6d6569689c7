/*
 * Acts as the single access point to one BleManager: the scan, state and connect calls pass
 * straight through, while replies from the device are decoded into a DeviceData cache. When the
 * connection reaches CONNECTED, the cache is replaced and a batch of read requests is queued. Each
 * reply then flows through handlePacket, which updates the field that matches its command code and
 * publishes both the cache and the raw packet to subscribers. The public protocol methods only
 * build a packet and enqueue it, so any result arrives later through those streams, not as a
 * return value.
 */
package com.lanretra.discoveryconnect2.data;

import android.content.Context;
import android.support.v4.util.Pair;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.lanretra.discoveryconnect2.data.ble.BleManager;
import com.lanretra.discoveryconnect2.data.ble.RUTPPacket;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.StringJoiner;

public class Repository {
    private static final String TAG = "Repository";

    /**
     * Created lazily by getInstance; each later call returns this same object, so all callers
     * share one BleManager and one DeviceData cache.
     */
    private static Repository INSTANCE = null;

    private BleManager mBleManager;

    /**
     * Replaced with a fresh instance on each CONNECTED event, so a reference taken from
     * getDeviceData before a reconnect keeps the old values and stops receiving updates.
     */
    private DeviceData deviceData = new DeviceData();

    /**
     * A PublishSubject replays nothing, so subscribers get only packets decoded after they
     * subscribe; getDeviceData gives the state at that moment.
     */
    private PublishSubject<DeviceData> mDataSubject;

    private PublishSubject<RUTPPacket> mPacketSubject;

    /**
     * Wires the manager's connection-state stream to handleConnectionState and its packet stream
     * to handlePacket; with no scheduler change, both handlers run on whatever thread the manager
     * emits on.
     */
    private Repository(BleManager bleManager) {
        mBleManager = bleManager;

        // subscribe connection state
        mBleManager.subscribeConnectionState()
                .subscribe(pair -> handleConnectionState(pair));

        // subscribe packet from device
        mBleManager.getPacketObserver()
                .subscribe(packet -> handlePacket(packet));

        mDataSubject = PublishSubject.create();
        mPacketSubject = PublishSubject.create();
    }

    public static Repository getInstance(Context context) {
        if (INSTANCE == null) {
            // Only the application context is passed on, so the singleton does not keep a
            // reference to the shorter-lived context of its first caller.
            INSTANCE = new Repository(new BleManager(context.getApplicationContext()));
        }

        return INSTANCE;
    }

    /// BLE Manager

    public Observable<ScanResult> startScan() {
        return mBleManager.startScan();
    }

    public Observable<RxBleClient.State> subscribeBleState() {
        return mBleManager.subscribeBleState();
    }

    public RxBleClient.State getBleState() {
        return mBleManager.getBleState();
    }

    public void connect(RxBleDevice device) {
        mBleManager.connect(device);
    }

    public Observable<Pair<RxBleDevice, RxBleConnection.RxBleConnectionState>> subscribeConnectionState() {
        return mBleManager.subscribeConnectionState();
    }

    public Pair<RxBleDevice, RxBleConnection.RxBleConnectionState> getConnectionState() {
        return mBleManager.getConnectionState();
    }

    public Observable<DeviceData> getDataObserver() {
        // hide() exposes only the Observable side, so callers cannot push their own values into
        // the subject.
        return mDataSubject.hide();
    }

    public Observable<RUTPPacket> getPacketObserver() {
        return mPacketSubject.hide();
    }

    public void disconnect() {
        mBleManager.disconnect();
    }

    /// Device Data

    public DeviceData getDeviceData() {
        // Returns the live cache that handlePacket mutates, not a copy.
        return deviceData;
    }

    /// Private handlers

    private void handleConnectionState(Pair<RxBleDevice, RxBleConnection.RxBleConnectionState> pair) {
        RxBleConnection.RxBleConnectionState connectionState = pair.second;

        // Only CONNECTED triggers any work; every other state, disconnects included, leaves the
        // current cache as it is.
        switch (connectionState) {
            // Drops the previous cache and queues thirteen read requests, one for each mixer
            // channel and each interface. Replies are matched by command code, mixer index or
            // interface name in handlePacket, so the order they arrive in does not matter.
            case CONNECTED:
                // reinitialize device data
                deviceData = new DeviceData();

                // get data from peripheral
                getCheckFirmwareUpdate();
                getFirmwareVersion();
                getFriendlyName();
                getMasterVolume();
                getMute();
                getLedBrightness();
                getBluetoothDiscovery();
                // Indices 0 to 2 match the three mixer flags that handlePacket can store.
                getChannelMixer(0);
                getChannelMixer(1);
                getChannelMixer(2);
                getFirmwareUpdateStatus();
                // Each interface is requested by name; the first field of the reply tells
                // handlePacket which field group to fill.
                getInterfaceConfig("eth0");
                getInterfaceConfig("wlan0");
                break;
        }
    }

    private void handlePacket(RUTPPacket packet) {
        // Commands are compared as exact strings, so "004c" would match no case. An unmatched
        // command changes nothing but is still published below.
        switch (packet.getCommand()) {
            case "0001":
                deviceData.setFirmwareVersion(packet.getStringValue());
                break;

            case "0024":
                deviceData.setFriendlyName(packet.getStringValue());
                break;

            case "0040":
                deviceData.setMasterVolume(packet.getByteValueData());
                break;

            case "004C":
                deviceData.setMute(packet.getBooleanValue());
                break;

            case "0152":
                deviceData.setLedBrightness(packet.getByteValueData());
                break;

            case "0190":
                deviceData.setBluetoothDiscovery(packet.getBooleanValue());
                break;

            case "0050":
                // The primary index picks the channel; an index outside 0 to 2 stores nothing, but
                // the packet is still published.
                if (packet.getPrimaryIndex() == 0)
                    deviceData.setChannelMixer1(packet.getBooleanValue());
                else if (packet.getPrimaryIndex() == 1)
                    deviceData.setChannelMixer2(packet.getBooleanValue());
                else if (packet.getPrimaryIndex() == 2)
                    deviceData.setChannelMixer3(packet.getBooleanValue());

                break;

            case "01D6":
                // The reply is a comma list in the same 13-field layout that setInterfaceConfig
                // writes. String.split drops trailing empty fields, so the array can be shorter
                // and the loop stops early; for example "eth0,a,b,,," gives three elements and
                // sets only the eth0 name, IP address "a" and netmask "b".
                String[] data = packet.getStringValue().split(",");
                for (int i = 0; i < data.length; i++) {
                    // the password field is not written to the log
                    Log.d(TAG, i + " " + (i == 9 ? "***" : data[i]));
                    // Every field is routed by data[0]; a reply whose first field is neither
                    // interface name stores nothing.
                    if (i == 0) { // interface name
                        if (data[0].equals("eth0"))
                            deviceData.setInterfaceName(data[i]);
                        else if (data[0].equals("wlan0"))
                            deviceData.setInterfaceName2(data[i]);
                    } else if (i == 1) { // ip address
                        if (data[0].equals("eth0"))
                            deviceData.setIpAddress(data[i]);
                        else if (data[0].equals("wlan0"))
                            deviceData.setIpAddress2(data[i]);
                    } else if (i == 2) { // netmask
                        if (data[0].equals("eth0"))
                            deviceData.setNetmask(data[i]);
                        else if (data[0].equals("wlan0"))
                            deviceData.setNetmask2(data[i]);
                    } else if (i == 3) { // default gateway
                        if (data[0].equals("eth0"))
                            deviceData.setDefaultGateway(data[i]);
                        else if (data[0].equals("wlan0"))
                            deviceData.setDefaultGateway2(data[i]);
                    } else if (i == 4) { // dns server
                        if (data[0].equals("eth0"))
                            deviceData.setDnsServer(data[i]);
                        else if (data[0].equals("wlan0"))
                            deviceData.setDnsServer2(data[i]);
                    } else if (i == 5){ // not stored

                    } else if (i == 6) { // not stored

                    } else if (i == 7) { // not stored

                    } else if (i == 8) { // ssid
                        // Only wlan0 has an SSID field to fill; an SSID value in an eth0 reply is
                        // ignored.
                        if (data[0].equals("wlan0"))
                            deviceData.setSsid(data[i]);
                    } else if (i == 9) { // password, not stored

                    } else if (i == 10) { // mode, not stored

                    } else if (i == 11) { // mac address
                        if (data[0].equals("eth0"))
                            deviceData.setMacAddress(data[i]);
                        else if (data[0].equals("wlan0"))
                            deviceData.setMacAddress2(data[i]);
                    } else if (i == 12) { // status
                        if (data[0].equals("eth0"))
                            deviceData.setStatus(data[i]);
                        else if (data[0].equals("wlan0"))
                            deviceData.setStatus2(data[i]);
                    }
                }
                break;

            case "0025":
                deviceData.setUpdateVersion(packet.getStringValue());
                break;

            case "0028":
                // This command carries nothing to store; it only triggers a fresh 0027 status
                // read, whose reply then updates the update state.
                getFirmwareUpdateStatus();
                break;

            case "0027":
                // Byte values 0 to 5 map to the update states in order, so 3 gives INSTALLING; any
                // other value leaves the previous state in place.
                switch (packet.getByteValueData()) {
                    case 0:
                        deviceData.setFirmwareUpdateState(DeviceData.FirmwareUpdateState.NOT_UPDATING);
                        break;
                    case 1:
                        deviceData.setFirmwareUpdateState(DeviceData.FirmwareUpdateState.DOWNLOADING);
                        break;
                    case 2:
                        deviceData.setFirmwareUpdateState(DeviceData.FirmwareUpdateState.EXTRACTING);
                        break;
                    case 3:
                        deviceData.setFirmwareUpdateState(DeviceData.FirmwareUpdateState.INSTALLING);
                        break;
                    case 4:
                        deviceData.setFirmwareUpdateState(DeviceData.FirmwareUpdateState.SUCCESS);
                        break;
                    case 5:
                        deviceData.setFirmwareUpdateState(DeviceData.FirmwareUpdateState.FAILED);
                        break;
                }

                Log.d(TAG, deviceData.getFirmwareUpdateState().toString());

                break;
        }

        // packet delivery
        mDataSubject.onNext(deviceData);
        // The cache is published before the raw packet, and both go out for every packet,
        // including commands with no case above; data subscribers receive the same mutable object
        // each time.
        mPacketSubject.onNext(packet);
    }

    /// Protocol functions
    // operation 0 reads a value, operation 1 writes it

    /**
     * Command 0001
     */
    public void getFirmwareVersion() {
        // Reads carry no payload; the reply is decoded in handlePacket under the same command
        // code.
        RUTPPacket packet = new RUTPPacket("0001",
                0);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 0024
     */
    public void getFriendlyName() {
        RUTPPacket packet = new RUTPPacket("0024",
                0);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 0040
     */
    public void getMasterVolume() {
        RUTPPacket packet = new RUTPPacket("0040",
                0);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 004C
     */
    public void getMute() {
        RUTPPacket packet = new RUTPPacket("004C",
                0);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 0152
     */
    public void getLedBrightness() {
        RUTPPacket packet = new RUTPPacket("0152",
                0);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 0190
     */
    public void getBluetoothDiscovery() {
        RUTPPacket packet = new RUTPPacket("0190",
                0);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 0050
     */
    public void getChannelMixer(int index) {
        // The two-byte payload is a zero followed by the channel index cast to a byte, so an index
        // above 127 wraps; for example, 200 is sent as -56.
        byte[] data = new byte[] { 0, (byte)(index) };

        RUTPPacket packet = new RUTPPacket("0050",
                0,
                data);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 01D6
     */
    public void getInterfaceConfig(String interfaceName) {
        // Sends the interface name as the payload; handlePacket fills the eth0 or wlan0 fields
        // from the reply.
        RUTPPacket packet = new RUTPPacket("01D6",
                0,
                interfaceName);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 01D6
     * Set wifi config
     */
    public void setInterfaceConfig(String ssid, String password) {
        // Builds the 13-field comma list that handlePacket parses, with only interface, SSID,
        // password and mode filled. Escaping % first keeps the %2C written for commas from being
        // escaped again: "a,b%" becomes "a,b%25" and then "a%2Cb%25". A null SSID or password
        // throws from replace before anything is queued.
        StringJoiner joiner = new StringJoiner(",", "", "");

        // ssid
        ssid = ssid.replace("%", "%25");
        ssid = ssid.replace(",", "%2C");

        // password
        password = password.replace("%", "%25");
        password = password.replace(",", "%2C");

        joiner.add("wlan0") // interface
                .add("") // ip address
                .add("") // netmask
                .add("") // default gateway
                .add("") // dns server
                .add("")
                .add("")
                .add("")
                .add(ssid) // ssid
                .add(password) // password
                .add("dhcp") // mode
                .add("") // mac address
                .add("") // status
        ;

        RUTPPacket packet = new RUTPPacket("01D6",
                1,
                joiner.toString());

        mBleManager.enqueue(packet);
    }

    /**
     * Command 01D6
     * Set lan config
     */
    public void setInterfaceConfig() {
        // Uses the same 13-field layout, with everything except the eth0 name and the dhcp mode
        // left empty.
        StringJoiner joiner = new StringJoiner(",", "", "");
        joiner.add("eth0") // interface
                .add("") // ip address
                .add("") // netmask
                .add("") // default gateway
                .add("") // dns server
                .add("")
                .add("")
                .add("")
                .add("") // ssid
                .add("") // password
                .add("dhcp") // mode
                .add("") // mac address
                .add("") // status
        ;

        RUTPPacket packet = new RUTPPacket("01D6",
                1,
                joiner.toString());

        mBleManager.enqueue(packet);
    }

    /**
     * Command 01D6
     * Writes an empty wlan0 config
     */
    public void getInterfaceConfigWifi() {
        // Unlike the wifi setter, this also leaves the mode field empty, so every position after
        // the name is blank; the joined payload is wlan0 followed by twelve commas.
        StringJoiner joiner = new StringJoiner(",", "", "");
        joiner.add("wlan0") // interface
                .add("") // ip address
                .add("") // netmask
                .add("") // default gateway
                .add("") // dns server
                .add("")
                .add("")
                .add("")
                .add("") // ssid
                .add("") // password
                .add("") // mode
                .add("") // mac address
                .add("") // status
        ;

        RUTPPacket packet = new RUTPPacket("01D6",
                1,
                joiner.toString());

        mBleManager.enqueue(packet);
    }

    /**
     * Command 0025
     */
    public void getCheckFirmwareUpdate() {
        // The string in the reply is stored as the update version by the 0025 case in
        // handlePacket.
        RUTPPacket packet = new RUTPPacket("0025",
                0);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 0027
     */
    public void getFirmwareUpdateStatus() {
        // Also queued whenever a 0028 packet arrives, which is how update progress gets refreshed.
        RUTPPacket packet = new RUTPPacket("0027",
                0);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 0026
     */
    public void setRunFirmwareUpdate() {
        // handlePacket has no 0026 case, so any packet with that code only reaches subscribers
        // unchanged; progress is read through 0027 instead.
        RUTPPacket packet = new RUTPPacket("0026",
                1);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 0021
     */
    public void setFactoryReset() {
        // Likewise, 0021 has no decoding case, so a reply with that code shows up only on the
        // packet stream.
        RUTPPacket packet = new RUTPPacket("0021",
                1);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 0040
     */
    public void setMasterVolume(int gain) {
        // The int is handed to RUTPPacket as given; no range check happens here.
        RUTPPacket packet = new RUTPPacket("0040",
                1,
                gain);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 004C
     */
    public void setMute(boolean isEnabled) {
        RUTPPacket packet = new RUTPPacket("004C",
                1,
                isEnabled);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 0152
     */
    public void setLedIntensity(int intensity) {
        RUTPPacket packet = new RUTPPacket("0152",
                1,
                intensity);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 0190
     */
    public void setBtDiscoverable(boolean isEnabled) {
        RUTPPacket packet = new RUTPPacket("0190",
                1,
                isEnabled);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 0050
     */
    public void setMixerEnable(int index, boolean isEnabled) {
        // The three-byte payload is a zero, the channel index and 1 or 0 for the flag, which
        // extends the read payload of getChannelMixer by one byte.
        byte[] data = new byte[] { 0, (byte)(index), (byte)(isEnabled ? 1 : 0) };

        RUTPPacket packet = new RUTPPacket("0050",
                1,
                data);

        mBleManager.enqueue(packet);
    }

    /**
     * Command 0024
     */
    public void setFriendlyName(String name) {
        // A reply under 0024 is stored as the friendly name by handlePacket, the same path that
        // the read request uses.
        RUTPPacket packet = new RUTPPacket("0024",
                1,
                name);

        mBleManager.enqueue(packet);
    }

}
