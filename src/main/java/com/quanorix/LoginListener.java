/*
 * Receives sign-in results, sign-out and errors, including Initialization's own -1 error.
 */
package com.quanorix;

public interface LoginListener {
    void onLoginSuccess(String uid, String userName, int age, String sessionId, String extra);

    void onLogoutSuccess();

    void onError(int code, String msg);
}
