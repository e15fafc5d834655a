/*
 * Holds the three UUIDs the 3-byte flow needs in final fields. The getters return them exactly as
 * given, and nothing checks them for null.
 */
package com.talnevik.ota_library.OTA;

import java.util.UUID;

/**
 * UUIDs of the 3-byte update service and its two characteristics.
 */
public class Uuid {

    private final UUID updateCodeService;
    private final UUID respIndicationCharacteristic;
    private final UUID writeCodeRequestCharacteristic;

    /**
     * The argument order matters: service, then the indication characteristic, then the write
     * characteristic. Two swapped UUIDs still compile but send to the wrong place.
     */
    public Uuid(UUID updateCodeService, UUID respIndicationCharacteristic, UUID writeCodeRequestCharacteristic) {
        this.updateCodeService = updateCodeService;
        this.respIndicationCharacteristic = respIndicationCharacteristic;
        this.writeCodeRequestCharacteristic = writeCodeRequestCharacteristic;
    }

    public UUID getUUID_UPDATE_CODE_SERVICE() {
        return updateCodeService;
    }

    public UUID getUUID_RESP_INDICATION_CHARACTERISTIC() {
        return respIndicationCharacteristic;
    }

    public UUID getUUID_WRITE_CODE_REQUEST_CHARACTERISTIC() {
        return writeCodeRequestCharacteristic;
    }
}
