/*
 * Reports the direction code each time a packet exchange happens.
 */
package com.talnevik.ota_library.OTA;

/**
 * Direction of the latest exchange: one of OTA_Main's TRANSFERRING_DIRECTION_* values.
 */
public interface TransferringDirectionListener {

    void PacketTransferring(int direction);
}
