/*
 * Manages one BLE link to devices advertising the DISCOVERY_CONNECT2_UUID service: it scans,
 * connects, discovers services, enables indications on the read characteristic and exchanges
 * RUTPPacket frames over it. Setup runs as a chain: connect, then discoverServices, which starts
 * the write queue and then subscribeNotification, whose handler publishes CONNECTED; a 6-second
 * watchdog tears the link down if that never happens. Outgoing packets pass through enqueue into
 * two queues, and send picks at most one under two flow-control flags, handing it to writePacket
 * through a subject. Write completions and incoming replies call send again. Incoming indications
 * are reassembled into frames, classified, acknowledged at high priority and published to packet
 * observers.
 */
package com.lanretra.discoveryconnect2.data.ble;

import android.content.Context;
import android.os.ParcelUuid;
import android.support.v4.util.Pair;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleException;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BleManager {
    /**
     * Used as the service filter in startScan, so only devices advertising this service are
     * reported.
     */
    public static final String DISCOVERY_CONNECT2_UUID = "2c460be2-fb5b-4f6e-8290-26cd2b5cd494";
    public static final String ON_WALL_ADVERTISEMENT_UUID = "bde9606b-e868-4c1e-85b6-4426f4c5c90a";
    public static final String ON_WALL_UUID = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    /**
     * Characteristic that writePacket writes every outgoing frame to.
     */
    public static final String WRITE_CHARACTERISTIC_UUID = "ca453541-2e78-4145-a2cf-634dafdaa36e";
    /**
     * Characteristic whose indications carry incoming frame fragments.
     */
    public static final String READ_CHARACTERISTIC_UUID = "157482f3-368f-4259-bceb-f26030ff9d93";
    public static final String READ_CHARACTERISTIC_DESCRIPTOR_UUID =
            "00002902-0000-1000-8000-00805f9b34fb";
    private static final String TAG = "BleManager";

    private RxBleClient rxBleClient;
    private RxBleDevice mRxBleDevice;
    private RxBleConnection mRxBleConnection;
    /**
     * Mirrors the last state this class published; getConnectionState returns it without needing a
     * subscription.
     */
    private RxBleConnection.RxBleConnectionState mConnectionState = RxBleConnection.RxBleConnectionState.DISCONNECTED;
    /**
     * PublishSubject, so a subscriber sees only states published after it subscribes.
     */
    private final PublishSubject<Pair<RxBleDevice, RxBleConnection.RxBleConnectionState>>
            mConnectionStateListener;
    /**
     * BehaviorSubject, so a new subscriber immediately receives the most recent published packet.
     */
    private final BehaviorSubject<RUTPPacket> mDataListener;
    /**
     * False while a normal-priority packet waits for its reply; only handleReceivedPacket and the
     * reset paths set it back to true.
     */
    private volatile boolean canSend = true;
    /**
     * False while a characteristic write is in flight, so at most one write runs at a time.
     */
    private volatile boolean readyToWrite = true;
    private Queue<RUTPPacket> writeQueue = new LinkedList<>();
    private Queue<RUTPPacket> priorityWriteQueue = new LinkedList<>();

    /**
     * Holds fragments of a frame whose end byte has not arrived yet.
     */
    private byte[] packetBuffer = new byte[0];

    private Disposable services;
    private Disposable connection;
    private Disposable notification;
    private Disposable writeDisposable;
    private Disposable connectionStateDisposable;
    private Disposable notificationListenerDisposable;
    private Disposable mConnectionTimeoutDisposable;
    private Disposable packetQueueManagerDisposable;

    /**
     * Carries each packet that send selects to the subscriber created in startQueue, which
     * performs the write.
     */
    private PublishSubject<RUTPPacket> packetQueueManager;

    public BleManager(Context context) {
        // ignore undeliverable BLE errors, rethrow everything else
        RxJavaPlugins.setErrorHandler(e -> {

            if ((e instanceof UndeliverableException) &&
                    (e.getCause() instanceof BleException)) return;
            else throw new Exception(e);
        });

        rxBleClient = RxBleClient.create(context);
        mConnectionStateListener = PublishSubject.create();
        packetQueueManager = PublishSubject.create();
        mDataListener = BehaviorSubject.create();
    }

    public Observable<ScanResult> startScan() {
        ParcelUuid serviceUUIDs = ParcelUuid.fromString(DISCOVERY_CONNECT2_UUID);

        return rxBleClient.scanBleDevices(new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build(),
                        new ScanFilter.Builder()
                                .setServiceUuid(serviceUUIDs)
                                .build()
                );
    }

    public Observable<RxBleClient.State> subscribeBleState() {
        return rxBleClient.observeStateChanges();
    }

    public RxBleClient.State getBleState() {
        return rxBleClient.getState();
    }

    public void connect(RxBleDevice rxBleDevice) {
        // autoConnect is false, so the library attempts a direct connection. doOnNext registers
        // the state watcher before discovery starts, so a drop during discovery still resets the
        // flags.
        connection = rxBleDevice.establishConnection(false)
                .doOnNext(rxBleConnection -> observeConnectionChanges(rxBleDevice))
                .subscribeOn(Schedulers.io())
                .subscribe(rxBleConnection -> {
                    Log.d(TAG, "*** CONNECTION ***");
                    discoverServices(rxBleConnection);
                }, throwable -> handleConnectionError(throwable));

        // The device is stored after subscribing, but before CONNECTING is published, so listeners
        // receive the new device with that state.
        mRxBleDevice = rxBleDevice;
        mConnectionState = RxBleConnection.RxBleConnectionState.CONNECTING;
        mConnectionStateListener.onNext(Pair.create(mRxBleDevice, mConnectionState));

        // Subscribed after CONNECTING is published, so only later events count. If CONNECTED is
        // not published within 6000 ms, the link is torn down and DISCONNECTED is published.
        // handleNotificationSubscription disposes this subscription just before it publishes
        // CONNECTED, and that is what cancels the timeout. An earlier attempt's timeout goes first.
        if (mConnectionTimeoutDisposable != null) mConnectionTimeoutDisposable.dispose();
        mConnectionTimeoutDisposable = mConnectionStateListener
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(connectionState -> (connectionState.second == RxBleConnection.RxBleConnectionState.CONNECTED))
                .timeout(6000, TimeUnit.MILLISECONDS)
                .subscribe(connectionState -> {
                    Log.d(TAG, "do nothing");
                }, error -> {
                    disconnect();
                    mConnectionState = RxBleConnection.RxBleConnectionState.DISCONNECTED;
                    mConnectionStateListener.onNext(
                            Pair.create(mRxBleDevice, mConnectionState));});
    }

    /**
     * Resets both flow-control flags and the partial-frame buffer so a later connection starts
     * unblocked and clean. Both write queues keep their contents.
     */
    public void disconnect() {

        if (services != null) services.dispose();
        if (notification != null) notification.dispose();
        if (connection != null) connection.dispose();
        if (packetQueueManagerDisposable != null && !packetQueueManagerDisposable.isDisposed())
            packetQueueManagerDisposable.dispose();
        if (notificationListenerDisposable != null && !notificationListenerDisposable.isDisposed())
            notificationListenerDisposable.dispose();

        mRxBleConnection = null;
        canSend = true;
        readyToWrite = true;
        packetBuffer = new byte[0];
    }

    public void handleConnectionError(Throwable throwable) {
        Log.d(TAG, throwable.getMessage());
    }

    public void discoverServices(RxBleConnection rxBleConnection) {
        mRxBleConnection = rxBleConnection;
        // The connection is stored before discovery, because writePacket needs it as soon as
        // startQueue creates the write subscriber.
        services = rxBleConnection.discoverServices()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(rxBleDeviceServices -> startQueue())
                .subscribe(rxBleDeviceServices -> {
                    subscribeNotification(rxBleConnection);
                }, throwable -> handleDiscoverServicesError(throwable));
    }

    public void handleDiscoverServicesError(Throwable throwable) {
        Log.d(TAG, throwable.getMessage());
    }

    public void subscribeNotification(RxBleConnection rxBleConnection) {
        notification = rxBleConnection
                    .setupIndication(UUID.fromString(READ_CHARACTERISTIC_UUID))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(notificationObservable -> {
                        handleNotificationSubscription(notificationObservable);
                    }, throwable -> handleNotificationError(throwable));

    }

    public void handleNotificationSubscription(Observable<byte[]> notificationObservable) {
        // The indication subscription is in place before CONNECTED is published, so frames sent
        // right after listeners react can still be received. Example: fragments [a,b] then [c,END]
        // buffer a,b, then the combined frame a,b,c,END is handled and the buffer is cleared.
        notificationListenerDisposable = notificationObservable.subscribe(bytes -> {
            // Null or empty fragments are ignored and do not change the buffer.
            if (bytes == null || bytes.length == 0) return;
            // a packet is complete when its last byte is 0xC0, otherwise buffer the fragment
            if (bytes[bytes.length-1] == RUTPPacket.END) {
                // A frame that arrives whole is handled directly, with no copy.
                if (packetBuffer.length == 0) {
                    handleReceivedPacket(bytes);
                } else {
                    packetBuffer = RUTPPacket.concatByteArray(packetBuffer, bytes);
                    handleReceivedPacket(packetBuffer);
                    packetBuffer = new byte[0];
                }
            } else {
                packetBuffer = RUTPPacket.concatByteArray(packetBuffer, bytes);
            }
        }, throwable -> handleNotificationError(throwable));
        mConnectionState = RxBleConnection.RxBleConnectionState.CONNECTED;
        if (mConnectionTimeoutDisposable != null) mConnectionTimeoutDisposable.dispose();
        mConnectionStateListener.onNext(Pair.create(mRxBleDevice, mConnectionState));
    }

    public void handleNotificationError(Throwable throwable) {
        Log.d(TAG, throwable.getMessage());
    }

    private void startQueue() {
        // No scheduler is set, so writePacket runs on the thread that calls onNext, which is
        // inside the synchronized send.
        packetQueueManagerDisposable = packetQueueManager.hide()
                .subscribe(rutpPacket -> {
                    Log.d(TAG, "writing: " + rutpPacket.toString());
            writePacket(rutpPacket.getBytes());
        });
    }
    /**
     * Acks produced in handleReceivedPacket are high priority, so they go ahead of any queued
     * normal packets.
     */
    public synchronized void enqueue(RUTPPacket rutpPacket) {
        if (rutpPacket.isHighPriority()) priorityWriteQueue.add(rutpPacket);
        else writeQueue.add(rutpPacket);

        send();
    }

    /**
     * At most one packet leaves per call. Priority packets need only readyToWrite and do not touch
     * canSend. Example: with writeQueue [P1,P2] and both flags true, P1 is sent and canSend
     * becomes false, so P2 waits for a reply packet even after P1's write completes.
     */
    private synchronized void send() {
        Log.d(TAG, "canSend: " + canSend + " readyToWrite: " + readyToWrite);
        if (readyToWrite) {
            if (!priorityWriteQueue.isEmpty())
                packetQueueManager.onNext(priorityWriteQueue.remove());
            else if (canSend && !writeQueue.isEmpty()) {
                canSend = false;
                packetQueueManager.onNext(writeQueue.remove());
            }
        }
    }

    public void writePacket(byte[] bytes) {
        // Frames over 20 bytes use the long-write builder, which splits them across several
        // writes; shorter frames use one characteristic write.
        if (bytes.length > 20) {
            readyToWrite = false;
            writeDisposable = mRxBleConnection.createNewLongWriteBuilder()
                    .setCharacteristicUuid(UUID.fromString(WRITE_CHARACTERISTIC_UUID))
                    .setBytes(bytes)
                    .build()
                    .subscribe(writtenBytes -> {
                        readyToWrite = true;
                        disposeWrite();
                        send();
                    }, throwable -> readyToWrite = true);
        } else {
            readyToWrite = false;
            writeDisposable = mRxBleConnection.writeCharacteristic(UUID.fromString(WRITE_CHARACTERISTIC_UUID), bytes)
                    .subscribe(writtenBytes -> {
                        readyToWrite = true;
                        disposeWrite();
                        // Calling send after each completed write drains the priority queue one
                        // packet per write.
                        send();
                    }, throwable -> readyToWrite = true);
        }
    }

    private void handleReceivedPacket(byte[] received) {
        RUTPPacket packet = new RUTPPacket(received);
        // Both fields non-zero means a reply to a packet this side sent. Example: status 1 with
        // command 5 takes this branch. Status 0 with command 0 takes the next one, and status 0
        // with command 5 takes the last.
        if ((packet.getStatus() != 0) &&
                (packet.getCommandType() != 0)) {
            Log.d(TAG, "ack received: " + packet.toString());
            // this is an ack for a sent packet, send a new one
            canSend = true;
            send();
        } else if (packet.getCommandType() == 0) {
            Log.d(TAG, "ret received: " + packet.toString());
            // Replies with status 2 or 3 still release canSend but are not published.
            if ((packet.getStatus() != 3) &&
                    (packet.getStatus() != 2))
                mDataListener.onNext(packet);
            canSend = true;
            send();
        } else {
            Log.d(TAG, "data received: " + packet.toString());
            // receiving data, send ack
            // pack return packet and handle it
            packet.setStatus((byte) 1);
            packet.setHighPriority(true);
            // send ack
            Log.d(TAG, "enqueue ack");
            // The ack is queued, and its write may already have started, before the data is
            // published to listeners.
            enqueue(packet);
            // handle data
            if (packet.getData() != null)
                mDataListener.onNext(packet);
        }
    }

    /**
     * Synchronized like send and enqueue, because completion callbacks can run on a different
     * thread than the caller.
     */
    private synchronized void disposeWrite() {
        writeDisposable.dispose();
    }

    public void observeConnectionChanges(RxBleDevice rxBleDevice) {
        connectionStateDisposable = rxBleDevice.observeConnectionStateChanges()
                .subscribe(rxBleConnectionState -> {
                    switch (rxBleConnectionState) {
                        case CONNECTED:
                            break;
                        case CONNECTING:
                            break;
                        case DISCONNECTING:
                            break;
                        case DISCONNECTED:
                            // Only DISCONNECTED is acted on. This subscription disposes itself so
                            // each connect() registers a fresh one. A write, an ack or a fragment
                            // that the link lost blocks nothing on the next connection.
                            canSend = true;
                            readyToWrite = true;
                            packetBuffer = new byte[0];
                            mConnectionState = rxBleConnectionState;
                            mConnectionStateListener.onNext(Pair.create(rxBleDevice, mConnectionState));
                            mRxBleConnection = null;
                            // Disposing the write subscriber here means discoverServices must run
                            // again, through startQueue, before queued packets can be written.
                            if (packetQueueManagerDisposable != null &&
                                    !packetQueueManagerDisposable.isDisposed())
                                packetQueueManagerDisposable.dispose();
                            if (notificationListenerDisposable != null &&
                                    !notificationListenerDisposable.isDisposed())
                                notificationListenerDisposable.dispose();
                            connectionStateDisposable.dispose();
                            break;
                    }
                });
    }

    public Observable<Pair<RxBleDevice, RxBleConnection.RxBleConnectionState>>
        subscribeConnectionState() {
        // New subscribers get nothing until the next change; call getConnectionState for the
        // current value.
        return mConnectionStateListener.hide();
    }

    public Observable<RUTPPacket> getPacketObserver() {
        return mDataListener.hide();
    }

    public Pair<RxBleDevice, RxBleConnection.RxBleConnectionState> getConnectionState() {
        return Pair.create(mRxBleDevice, mConnectionState);
    }

    public void resetConnectionStateListener() {
        // Publishes a pair whose device is null and keeps the current state, so subscribers must
        // accept a null first element.
        mConnectionStateListener.onNext(Pair.create(null, mConnectionState));
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF keeps the value in the range 0 to 255. Without it, a byte such as
            // (byte)0xFF is -1, and shifting it gives an index far outside the 16-entry table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        // Example: bytes {0x0A, (byte)0xFF} give "0AFF", and an empty array gives an empty string.
        return new String(hexChars);
    }
}
