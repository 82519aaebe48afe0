package com.selmetec.ble.message;

/**
 * The app's messages go into the same log as the board's.
 */
public class MessageLogger {
    private static final MessageLogger instance = new MessageLogger();

    public static MessageLogger getInstance() {
        return instance;
    }

    public void logMessage(String source, String origin, String message) {
        ErrorLogger.getInstance().logEntry(source, origin, message);
    }
}
