/*
 * Holds the last known state of one connected device as plain mutable fields: firmware and update
 * versions, name, volume, mute, LED level, Bluetooth discoverability, three channel-mixer flags,
 * firmware update progress, and two groups of network interface values. Repository fills it one
 * field at a time as device replies are decoded, and hands this same instance to every subscriber.
 * Strings start empty, numbers at zero, flags false and the update state at NOT_UPDATING; callers
 * see these values for any field whose reply has not arrived yet.
 */
package com.lanretra.discoveryconnect2.data;

/**
 * Setters store exactly what they receive, null included, with no range or format check, so the
 * empty-string and zero defaults hold only until the first set.
 */
public class DeviceData {
    // Firmware Version
    private String firmwareVersion = "";

    // Update Version
    private String updateVersion = "";

    // Friendly Name
    private String friendlyName = "";

    // Master Volume
    private int masterVolume = 0;

    // Is Mute
    private boolean isMute = false;

    // Led Intensity
    private int ledBrightness = 0;

    // Is Bluetooth Discoverable
    private boolean isBluetoothDiscovery = false;

    // Is Channel Mixer Enable
    private boolean isChannelMixer1 = false;
    /**
     * Repository maps a mixer reply with primary index 0, 1 or 2 to flags 1, 2 and 3; a reply with
     * any other index has no field and is not stored.
     */
    private boolean isChannelMixer2 = false;
    private boolean isChannelMixer3 = false;

    // Firmware Update State
    public enum FirmwareUpdateState {
        /**
         * Repository picks a constant from the status byte values 0 to 5 through an explicit
         * switch that follows this order, so reordering constants does not change that mapping,
         * but a new constant needs a new case there.
         */
        NOT_UPDATING("Not updating"),
        DOWNLOADING("Downloading"),
        EXTRACTING("Extracting"),
        INSTALLING("Installing"),
        SUCCESS("Success"),
        FAILED("Failed");

        private final String description;

        FirmwareUpdateState(final String text) {
            this.description = text;
        }

        /**
         * Returns the readable description instead of the constant name, so Repository's debug log
         * prints for example "Downloading" rather than DOWNLOADING.
         */
        @Override
        public String toString() {
            return description;
        }
    }
    /**
     * Keeps its previous value when a status reply carries a byte outside 0 to 5, because
     * Repository has no default case for it.
     */
    private FirmwareUpdateState firmwareUpdateState = FirmwareUpdateState.NOT_UPDATING;

    // Interface info
    private String status = "";
    /**
     * The unsuffixed fields, status included, belong to the interface whose reply starts with
     * "eth0"; Repository writes them only when the first comma-separated field equals that name.
     */
    private String ipAddress = "";
    private String macAddress = "";
    private String netmask = "";
    private String defaultGateway = "";
    private String dnsServer = "";
    private String interfaceName = "";

    // Wireless info
    private String status2 = "";
    /**
     * The fields ending in 2, together with the SSID and status2, are written only from replies
     * whose first field is "wlan0".
     */
    private String ssid = "";
    private String ipAddress2 = "";
    private String macAddress2 = "";
    private String netmask2 = "";
    private String defaultGateway2 = "";
    private String dnsServer2 = "";
    private String interfaceName2 = "";

    /**
     * Getters return the stored values directly; a DeviceData obtained from Repository is the live
     * instance that later packets keep changing.
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getUpdateVersion() {
        return updateVersion;
    }

    public void setUpdateVersion(String updateVersion) {
        this.updateVersion = updateVersion;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public int getMasterVolume() {
        return masterVolume;
    }

    public void setMasterVolume(int masterVolume) {
        this.masterVolume = masterVolume;
    }

    public boolean isMute() {
        return isMute;
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }

    public int getLedBrightness() {
        return ledBrightness;
    }

    public void setLedBrightness(int ledBrightness) {
        this.ledBrightness = ledBrightness;
    }

    public boolean isBluetoothDiscovery() {
        return isBluetoothDiscovery;
    }

    public void setBluetoothDiscovery(boolean bluetoothDiscovery) {
        isBluetoothDiscovery = bluetoothDiscovery;
    }

    public boolean isChannelMixer1() {
        return isChannelMixer1;
    }

    public void setChannelMixer1(boolean channelMixer1) {
        isChannelMixer1 = channelMixer1;
    }

    public boolean isChannelMixer2() {
        return isChannelMixer2;
    }

    public void setChannelMixer2(boolean channelMixer2) {
        isChannelMixer2 = channelMixer2;
    }

    public boolean isChannelMixer3() {
        return isChannelMixer3;
    }

    public void setChannelMixer3(boolean channelMixer3) {
        isChannelMixer3 = channelMixer3;
    }

    public FirmwareUpdateState getFirmwareUpdateState() {
        return firmwareUpdateState;
    }

    public void setFirmwareUpdateState(FirmwareUpdateState firmwareUpdateState) {
        this.firmwareUpdateState = firmwareUpdateState;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    public String getDnsServer() {
        return dnsServer;
    }

    public void setDnsServer(String dnsServer) {
        this.dnsServer = dnsServer;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getStatus2() {
        return status2;
    }

    public void setStatus2(String status2) {
        this.status2 = status2;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getIpAddress2() {
        return ipAddress2;
    }

    public void setIpAddress2(String ipAddress2) {
        this.ipAddress2 = ipAddress2;
    }

    public String getMacAddress2() {
        return macAddress2;
    }

    public void setMacAddress2(String macAddress2) {
        this.macAddress2 = macAddress2;
    }

    public String getNetmask2() {
        return netmask2;
    }

    public void setNetmask2(String netmask2) {
        this.netmask2 = netmask2;
    }

    public String getDefaultGateway2() {
        return defaultGateway2;
    }

    public void setDefaultGateway2(String defaultGateway2) {
        this.defaultGateway2 = defaultGateway2;
    }

    public String getDnsServer2() {
        return dnsServer2;
    }

    public void setDnsServer2(String dnsServer2) {
        this.dnsServer2 = dnsServer2;
    }

    public String getInterfaceName2() {
        return interfaceName2;
    }

    public void setInterfaceName2(String interfaceName2) {
        this.interfaceName2 = interfaceName2;
    }
}
