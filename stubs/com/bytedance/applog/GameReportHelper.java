// Stand-in for the analytics service's game events (the real analytics SDK is not part of this project):
// it logs each event and its values under the tag "AppLog".
package com.bytedance.applog;

import android.util.Log;

public class GameReportHelper {
    public static void onEventRegister(String method, boolean isSuccess) {
        Log.i("AppLog", "register " + method + " " + isSuccess);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel, String currency, boolean isSuccess, int amount) {
        Log.i("AppLog", "purchase " + type + " " + name + " " + id + " x" + num + " " + channel + " " + currency + amount + " " + isSuccess);
    }
}
