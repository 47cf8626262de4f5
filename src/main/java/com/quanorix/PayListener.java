/*
 * Receives each purchase's outcome; before the SDK loads, Initialization sends onFail(-1).
 */
package com.quanorix;

public interface PayListener {
    void onSuccess(int code, String msg);

    void onFail(int code, String msg);

    void onCancel(int code, String msg);

    void onProcessing(int code, String msg);
}
