// Stand-in for the analytics service (the real analytics SDK is not part of this project):
// it logs under the tag "AppLog" what the app reports, and sends nothing.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public class AppLog {
    public static void setOaidObserver(IOaidObserver observer) {
    }

    public static void setEnableLog(boolean enable) {
    }

    public static void init(Context context, InitConfig config) {
        Log.i("AppLog", "init appId=" + config.appId + " channel=" + config.channel);
    }

    public static void onActivityResumed(String page, int hash) {
        Log.i("AppLog", "resume " + page + " " + hash);
    }

    public static void onActivityPause() {
        Log.i("AppLog", "pause");
    }
}
