/*
 * Checks for a usable network by walking the device's network interfaces, as a static helper that
 * cannot be instantiated.
 */
package com.dorvarel.lagu_minang_viral.offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network can be reached, without a Context.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    /**
     * True when an interface other than loopback is up. It says nothing of whether a server
     * answers; a failed download reports that.
     */
    public static boolean isConnected() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are no interfaces, and then the loop
            // never runs, so the answer is false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
