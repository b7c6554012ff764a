/*
 * Takes one snapshot of Wi-Fi state in the constructor: the Wi-Fi manager, its connection and DHCP
 * info, and whether the active network uses Wi-Fi transport. Every getter answers from that
 * snapshot, so to see later changes a caller must create a new instance.
 * NetworkThresholds.associated decides association from three flags, and the RSSI, address,
 * gateway and lease answers all depend on that result.
 */
package com.garbevia.bestring.kds.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

/** The real Android reader of the Wi-Fi {@link NetworkCycle.WifiFacts} — reads
 *  {@link WifiManager} / {@link DhcpInfo} / {@link ConnectivityManager}, captured once at construction. */
public class AndroidNetworkFacts implements NetworkCycle.WifiFacts {

    private final WifiManager wifiManager;
    private final WifiInfo wifiInfo;
    private final DhcpInfo dhcpInfo;
    private final boolean onWifiTransport;

    public AndroidNetworkFacts(Context context) {
        Context app = context.getApplicationContext();
        // getSystemService may return null; each later use of the manager checks for that.
        this.wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        this.wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        this.dhcpInfo = wifiManager != null ? wifiManager.getDhcpInfo() : null;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiTransport = false;
        if (cm != null) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
            // This is false when there is no active network, no capabilities for it, or when the
            // active network is not Wi-Fi, such as Ethernet or cellular.
            wifiTransport = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
        this.onWifiTransport = wifiTransport;
    }

    @Override
    public boolean isWifiEnabled() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    @Override
    public boolean isAssociated() {
        // Passes whether connection info exists, whether the supplicant has reached COMPLETED, and
        // the Wi-Fi transport flag.
        return NetworkThresholds.associated(wifiInfo != null,
                wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED,
                onWifiTransport);
    }

    @Override
    public int rssiDbm() {
        // Returns -127 in place of a reading whenever the device is not associated.
        return isAssociated() ? wifiInfo.getRssi() : -127;
    }

    @Override
    public boolean hasIpAddress() {
        // DhcpInfo holds IPv4 addresses as ints, and 0 means the field is unset.
        return isAssociated() && dhcpInfo != null && dhcpInfo.ipAddress != 0;
    }

    @Override
    public boolean hasGateway() {
        return isAssociated() && dhcpInfo != null && dhcpInfo.gateway != 0;
    }

    @Override
    public boolean isDhcpLeaseValid() {
        // Also requires a positive lease duration on top of a non-zero address and gateway.
        return isAssociated() && dhcpInfo != null && dhcpInfo.ipAddress != 0
                && dhcpInfo.gateway != 0 && dhcpInfo.leaseDuration > 0;
    }

    /** The first non-zero DHCP DNS server as a dotted address, or null when there is none. */
    @Override
    public String dnsServer() {
        // Unlike the other DHCP checks, this one does not depend on association. dns1 is used
        // first; when dns1 is 0, dns2 is used if it is non-zero.
        if (dhcpInfo == null) return null;
        return dhcpInfo.dns1 != 0 ? Formatter.formatIpAddress(dhcpInfo.dns1)
                : (dhcpInfo.dns2 != 0 ? Formatter.formatIpAddress(dhcpInfo.dns2) : null);
    }
}
