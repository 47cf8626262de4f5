// Stand-in for the SDK plugin's implementation, the sign-in and billing service (the real plugin
// is not part of this project). Lifecycle calls are logged under the tag "QuanorixSdk"; login
// signs in a guest with a new session id; a purchase is unpaid unless a test sets another answer.
package com.quanorix.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quanorix.LoginListener;
import com.quanorix.PayListener;

import java.util.Arrays;
import java.util.UUID;

public class QuanorixSdk {
    public static final int UNPAID = 0;
    public static final int PAID = 1;
    public static final int CANCELLED = 2;

    private static int payAnswer = UNPAID;

    /** For tests only: how the next purchases are answered. */
    public static void setPayAnswer(int answer) {
        payAnswer = answer;
    }

    public QuanorixSdk(Context context) {
        log("init " + context.getPackageName());
    }

    private static void log(String msg) {
        Log.i("QuanorixSdk", msg);
    }

    public void onActivityCreate(Activity activity) {
        log("onActivityCreate " + activity.getLocalClassName());
    }

    public void onActivityResume() {
        log("onActivityResume");
    }

    public void onActivityRestart() {
        log("onActivityRestart");
    }

    public void onActivityPause() {
        log("onActivityPause");
    }

    public void onActivityStop() {
        log("onActivityStop");
    }

    public void onActivityDestroy() {
        log("onActivityDestroy");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult " + requestCode + " " + resultCode);
    }

    public void showLogin(Activity activity, LoginListener listener) {
        String sessionId = UUID.randomUUID().toString();
        listener.onLoginSuccess("guest-" + sessionId.substring(0, 8), "guest", 0, sessionId, "");
    }

    public void logout(LoginListener listener) {
        listener.onLogoutSuccess();
    }

    public void launchPurchase(String iapId, String cpOrderId, String extraParams, int realCurrencyAmount, String realCurrencyType, int serverId, String roleId, String roleName, int roleCreateTime, int roleLevel, int vipLevel, String goodsName, PayListener listener) {
        if (payAnswer == PAID) {
            listener.onSuccess(0, "order " + cpOrderId + " paid");
        } else if (payAnswer == CANCELLED) {
            listener.onCancel(2, "order " + cpOrderId + " cancelled");
        } else {
            listener.onFail(1, "order " + cpOrderId + " unpaid");
        }
    }
}
