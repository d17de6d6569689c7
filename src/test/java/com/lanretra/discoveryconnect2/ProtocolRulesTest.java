/*
 * Checks the speaker protocol at three layers: how RUTPPacket frames bytes and reads values back,
 * how BleManager handles indication chunks, and how Repository stores replies in its DeviceData.
 * Each test builds packets from hex command strings and raw byte lists. It then compares them byte
 * for byte or feeds them through the layer under test.
 */
package com.lanretra.discoveryconnect2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanretra.discoveryconnect2.data.DeviceData;
import com.lanretra.discoveryconnect2.data.DeviceData.FirmwareUpdateState;
import com.lanretra.discoveryconnect2.data.Repository;
import com.lanretra.discoveryconnect2.data.ble.BleManager;
import com.lanretra.discoveryconnect2.data.ble.RUTPPacket;

import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.PublishSubject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The packet's frame, BleManager's sorting of received frames and Repository's routing of replies. */
public class ProtocolRulesTest extends AppTestBase {

    /**
     * Casts each int to a byte so frames can be written in unsigned hex; values above 127 wrap, so
     * 0xC0 becomes -64.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    @Test
    public void framesOfAReadAndOfAWrite() {
        // A frame is a status byte, a command type byte, the two bytes of the hex command, the
        // data, and a closing 0xC0; a read carries no data.
        assertArrayEquals(bytes(0, 0, 0x00, 0x40, 0xC0), new RUTPPacket("0040", 0).getBytes());
        // Writes carry type 1, and the int 75 and the boolean true each take a single data byte.
        assertArrayEquals(bytes(0, 1, 0x01, 0x52, 75, 0xC0), new RUTPPacket("0152", 1, 75).getBytes());
        assertArrayEquals(bytes(0, 1, 0x00, 0x4C, 1, 0xC0), new RUTPPacket("004C", 1, true).getBytes());
    }

    @Test
    public void endAndEscapeBytesInTheDataSurviveTheFrame() {
        byte[] frame = new RUTPPacket("01D6", 1, bytes(0xC0, 7, 0xDB)).getBytes();
        // Inside the data, 0xC0 goes out as 0xDB 0xDC and 0xDB as 0xDB 0xDD, so the only bare 0xC0
        // is the frame's end; parsing reverses both.
        assertArrayEquals(bytes(0, 1, 0x01, 0xD6, 0xDB, 0xDC, 7, 0xDB, 0xDD, 0xC0), frame);
        RUTPPacket parsed = new RUTPPacket(frame);
        assertEquals("01D6", parsed.getCommand());
        assertEquals(1, parsed.getCommandType());
        assertArrayEquals(bytes(0xC0, 7, 0xDB), parsed.getData());
    }

    @Test
    public void mixerRepliesCarryTheIndexBeforeTheValue() {
        // The data is 0, 2, 1: the index is the second data byte and the value the third.
        RUTPPacket reply = new RUTPPacket(bytes(1, 0, 0x00, 0x50, 0, 2, 1, 0xC0));
        assertEquals(2, reply.getPrimaryIndex());
        assertTrue(reply.getBooleanValue());
        assertEquals(1, reply.getByteValueData());
    }

    @Test
    public void aNameWithTheEuroSignSurvivesTheRoundTripInOneByteEach() {
        RUTPPacket packet = new RUTPPacket("0024", 1, "Caf€ £1");
        // Seven characters give seven data bytes, so the euro and pound signs take one byte each.
        assertEquals(7, packet.getData().length);
        assertEquals("Caf€ £1", new RUTPPacket(packet.getBytes()).getStringValue());
    }

    @Test
    public void bleManagerPublishesRetsAndDataAndTakesAcks() {
        BleManager ble = new BleManager(RuntimeEnvironment.getApplication());
        TestObserver<RUTPPacket> published = ble.getPacketObserver().test();
        PublishSubject<byte[]> indications = PublishSubject.create();
        // Chunks pushed here reach BleManager as indications would.
        ble.handleNotificationSubscription(indications);

        indications.onNext(bytes(1, 0, 0x00, 0x40, 30, 0xC0)); // ret
        indications.onNext(bytes(2, 0, 0x00, 0x40, 0xC0)); // ret with an error status
        indications.onNext(bytes(1, 1, 0x00, 0x40, 0xC0)); // ack
        indications.onNext(bytes(0, 1, 0x00, 0x28, 0xC0)); // data without a value
        indications.onNext(bytes(0, 1, 0x00, 0x28, 2)); // data in two fragments
        indications.onNext(bytes(0xC0));

        // Of the five frames closed above, only the good ret and the data joined from two chunks
        // are published; the error ret, the ack and the empty data frame are not.
        published.assertValueCount(2);
        assertEquals(30, published.values().get(0).getByteValueData());
        RUTPPacket data = published.values().get(1);
        assertEquals("0028", data.getCommand());
        assertEquals(2, data.getByteValueData());
        // it goes back as the ack, ahead of the queue
        assertEquals(1, data.getStatus());
        assertTrue(data.isHighPriority());

        indications.onNext(bytes(1, 0, 0x00, 0x4C, 1, 0xC0));
        published.assertValueCount(3);
        assertTrue(published.values().get(2).getBooleanValue());
    }

    @Test
    public void interfaceLinesLandInTheirOwnInterfacesFields() {
        // Fields split on commas: 0 the interface, 1 to 4 address, netmask, gateway and DNS, 8 the
        // SSID, 11 the MAC, 12 the status; eth0's SSID x is not kept.
        DeviceData data = route(new RUTPPacket("01D6", 0, "eth0,10.1.1.2,255.0.0.0,10.1.1.1,10.1.1.9,,,,x,,dhcp,02:01,up"));
        assertEquals("10.1.1.2", data.getIpAddress());
        assertEquals("255.0.0.0", data.getNetmask());
        assertEquals("10.1.1.1", data.getDefaultGateway());
        assertEquals("10.1.1.9", data.getDnsServer());
        assertEquals("02:01", data.getMacAddress());
        assertEquals("up", data.getStatus());
        assertEquals("", data.getSsid());

        // The test keeps reading the object returned earlier, so it expects Repository to update
        // that same DeviceData.
        route(new RUTPPacket("01D6", 0, "wlan0,10.2.2.2,,,,,,,Home,pw,dhcp,02:02,connected"));
        assertEquals("10.2.2.2", data.getIpAddress2());
        assertEquals("Home", data.getSsid());
        assertEquals("connected", data.getStatus2());
        assertEquals("10.1.1.2", data.getIpAddress());

        // An interface other than eth0 or wlan0 changes neither set of fields.
        route(new RUTPPacket("01D6", 0, "usb0,10.3.3.3,,,,,,,Other,,,,down"));
        assertEquals("10.2.2.2", data.getIpAddress2());
        assertEquals("Home", data.getSsid());
    }

    @Test
    public void mixerRepliesLandByIndexAndAnIndexPastTwoIsDropped() {
        DeviceData data = null;
        // Data 0, index, 1 turns each mixer on; index 3 has no mixer and must be ignored without
        // failing.
        for (int index = 0; index < 4; index++) data = route(new RUTPPacket("0050", 0, bytes(0, index, 1)));
        assertTrue(data.isChannelMixer1() && data.isChannelMixer2() && data.isChannelMixer3());
        route(new RUTPPacket("0050", 0, bytes(0, 1, 0)));
        assertFalse(data.isChannelMixer2());
        assertTrue(data.isChannelMixer1() && data.isChannelMixer3());
    }

    @Test
    public void updateStateBytesFollowTheEnumAndAnUnknownOneKeepsTheState() {
        FirmwareUpdateState[] states = FirmwareUpdateState.values();
        for (int state = 0; state < states.length; state++) {
            assertEquals(states[state], route(new RUTPPacket("0027", 0, state)).getFirmwareUpdateState());
        }
        // 9 names no constant and keeps the state the loop left, so this passes only while FAILED
        // is the last constant.
        assertEquals(FirmwareUpdateState.FAILED, route(new RUTPPacket("0027", 0, 9)).getFirmwareUpdateState());
    }

    private static DeviceData route(RUTPPacket reply) {
        Repository repository = Repository.getInstance(RuntimeEnvironment.getApplication());
        // handlePacket is private, so it is called by reflection with the reply as its one
        // argument.
        ReflectionHelpers.callInstanceMethod(repository, "handlePacket", ClassParameter.from(RUTPPacket.class, reply));
        return repository.getDeviceData();
    }
}
