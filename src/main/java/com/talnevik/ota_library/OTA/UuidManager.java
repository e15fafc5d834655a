/*
 * Builds the 3-byte service's Uuid once per instance from fixed constants, so every instance hands
 * out equal UUIDs.
 */
package com.talnevik.ota_library.OTA;

import android.content.Context;

import java.util.UUID;

/**
 * Hands out the UUIDs of the 3-byte update service: 0xffb0, with the response indication 0xffb1
 * and the write code request 0xffb2 (16-bit UUIDs on the Bluetooth base UUID).
 */
public class UuidManager {

    private static final UUID UPDATE_CODE_SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    private static final UUID RESP_INDICATION_CHARACTERISTIC = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_CODE_REQUEST_CHARACTERISTIC = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");

    private final Uuid uuid;

    public UuidManager(Context context) {
        // Made once here. get returns this one object every time, so callers share it, which
        // Uuid's final fields allow.
        uuid = new Uuid(UPDATE_CODE_SERVICE, RESP_INDICATION_CHARACTERISTIC, WRITE_CODE_REQUEST_CHARACTERISTIC);
    }

    public Uuid get() {
        return uuid;
    }
}
