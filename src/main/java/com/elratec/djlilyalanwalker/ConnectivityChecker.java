package com.elratec.djlilyalanwalker;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether a network can be reached, without a Context.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() { }

    /**
     * @return true when a network interface other than loopback is up
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read, so no network
        }
        return false;
    }
}
