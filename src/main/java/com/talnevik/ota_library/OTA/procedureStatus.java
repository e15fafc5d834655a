/*
 * Numbers the procedure's steps in declaration order. status() gives the fixed number, which here
 * equals ordinal() for every constant but stays the same if a step is inserted.
 */
package com.talnevik.ota_library.OTA;

/**
 * Steps of the OTA procedure, each with its number for logs and error messages.
 */
public enum procedureStatus {
    Normal(0),
    ServiceDiscovering(1),
    ServiceFound(2),
    FirstOTALoopCheck(3),
    CusVerChk(4),
    ProVerChk(5),
    FirmVerChk(6),
    OTALoop(7),
    HighSpdStructure(8),
    NotificationDisable(9),
    PrepareStart(10),
    DataTransferring(11),
    ProcedureFin(12),
    ProcedureEnd(13);

    private final int status;

    procedureStatus(int status) {
        this.status = status;
    }

    public int status() {
        return status;
    }
}
