/*
 * Lets the procedure drive a status notification through a title, a title with text, and progress
 * text.
 */
package com.talnevik.ota_library.OTA;

/**
 * Texts for a notification that shows the procedure.
 */
public interface NotificationListener {

    void ModifyTitle(CharSequence text);

    void SetAndShow(CharSequence title, CharSequence text);

    void SetProgress(String groupframe);
}
