/*
 * Walks every interface the JVM reports and returns at the first one that is up, not loopback and
 * has an address.
 */
package com.solrara.lagubtskpop;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True while a network interface other than loopback is up and has an address.
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface :
                    Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Any address counts, link-local ones included, so true means an interface is
                // configured, not that a remote host can be reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback() &&
                        networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
            // no interface can be read
        }
        // Reached both when no interface qualifies and when listing them threw.
        return false;
    }
}
