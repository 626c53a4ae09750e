package com.telvora.market;

/**
 * Checked exception thrown by CancelSignal.throwIfCancelled, with the message "cancelled".
 */
final class DownloadCancelledException extends Exception {
    DownloadCancelledException() {
        super("cancelled");
    }
}
