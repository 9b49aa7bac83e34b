/*
 * Finds the IPv4 address of the wlan0 interface once, when the first getInstance call creates the
 * single instance, and returns that text on every later call.
 */
package com.zaldevik.fx.app;

import com.zaldevik.fx.app.utils.DevExceptionHandler;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;

@Deprecated
public class NetworkSettingsStorage {

    private static final String NETWORK_INTERFAECE = "wlan0";

    private static NetworkSettingsStorage instance;
    private String currentIpAddress;

    private NetworkSettingsStorage() {

        try {

            // A missing interface gives an empty address.
            NetworkInterface iface = NetworkInterface.getByName(NETWORK_INTERFAECE);
            if (iface == null) {
                currentIpAddress = "";
                return;
            }
            List<InterfaceAddress> iFaceAddresses = iface.getInterfaceAddresses();

            // take the first address that has a broadcast address (IPv4)
            for(InterfaceAddress adr : iFaceAddresses) {
                // Only IPv4 addresses have a broadcast address, so IPv6 entries are skipped; if
                // none qualifies, currentIpAddress stays null.
                if(adr.getBroadcast() != null) {
                    currentIpAddress = adr.getAddress().toString().replaceAll("/", "");
                    break;
                }
            }
        } catch (SocketException ex) {
            // A lookup failure is reported and also gives an empty address.
            DevExceptionHandler.handle(ex);
            currentIpAddress = "";
        }
    }

    public static NetworkSettingsStorage getInstance() {
        if (instance == null) {
            instance = new NetworkSettingsStorage();
        }
        return instance;
    }

    public String getCurrentIpAddress() {
        return currentIpAddress;
    }
}
