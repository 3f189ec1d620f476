package com.Telvalin;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

// Static and argument-free as its callers use it, so without a Context: it asks the network
// interfaces and the cache folder themselves.
public final class NetworkUtils {
    private NetworkUtils() {
    }

    // Some network interface is up. Loopback counts: the tracks' host may be this device (localhost).
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }

    public static boolean isDownloadAllowed() {
        return isAvailable();
    }

    // The cache folder (under the app's temporary-files folder) can be written.
    public static boolean isCacheAllowed() {
        return new File(System.getProperty("java.io.tmpdir")).canWrite();
    }
}
