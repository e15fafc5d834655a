/*
 * Receives each error as a code, plus optional text for display.
 */
package com.talnevik.ota_library.OTA;

/**
 * Errors and notices of the procedure; id is one of OTA_Main's error codes, msg may be null.
 */
public interface ErrorReportListener {

    void ErrorReport(int id, String msg);
}
