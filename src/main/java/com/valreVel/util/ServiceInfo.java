package com.valreVel.util;

/**
 * A DNS-SD service that Salut registers: name, type, port and TXT records.
 */
public final class ServiceInfo {
    // native handle of the registration, set by Salut's natives
    private long mNativeHandle = 0;

    final String name;
    final String type;
    final int port;
    final String[] txtRecords;

    public ServiceInfo(String name, String type, int port, String[] txtRecords) {
        this.name = name;
        this.type = type;
        this.port = port;
        this.txtRecords = txtRecords;
    }
}
