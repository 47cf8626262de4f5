/*
 * Relays the game's static calls to the SDK object by reflection, keeping the activity, the SDK
 * object and both listeners in static fields. onActivityCreate must come first: it registers a
 * load listener and starts plugin loading. When loading succeeds, the SDK object is taken from
 * LoadClass and the create call, which was dropped while the plugin loaded, is repeated. Until
 * then, call() logs each call and drops it. showLogin and launchPurchase instead call their
 * listener directly with code -1, so the matching listener must be set before either is used.
 */
package com.quanorix;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * The static facade the game calls. Once PluginManager has loaded the SDK plugin, each call is
 * relayed to the SDK object's public method of the same name; before that, lifecycle calls are
 * dropped and login and purchase answer their listener with an error.
 */
public class Initialization {
    private static Activity activity;
    private static Object sdk;
    private static LoginListener loginListener;
    private static PayListener payListener;

    public static void onActivityCreate(Activity act) {
        activity = act;
        PluginManager pluginManager = PluginManager.getInstance(act.getApplicationContext());
        pluginManager.setLoaderListener(new LoaderListener() {
            @Override
            public void onLoadSuccess() {
                // LoadClass.getObject throws IllegalStateException if the SDK class cannot be
                // created, so a broken plugin surfaces here rather than in onLoadFail.
                sdk = LoadClass.getObject(activity.getApplicationContext());
                // The create call that came before the SDK was there.
                call("onActivityCreate", activity);
            }

            @Override
            public void onLoadFail() {
                Log.e("LogUtils", "SDK plugin failed to load");
            }
        });
        pluginManager.startLoading();
        // Dropped in the usual case, because sdk is still null while loading runs; onLoadSuccess
        // makes up for it.
        call("onActivityCreate", act);
    }

    public static void onActivityResume() {
        call("onActivityResume");
    }

    public static void onActivityRestart() {
        call("onActivityRestart");
    }

    public static void onActivityPause() {
        call("onActivityPause");
    }

    public static void onActivityStop() {
        call("onActivityStop");
    }

    public static void onActivityDestroy() {
        call("onActivityDestroy");
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        call("onRequestPermissionsResult", requestCode, permissions, grantResults);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        call("onActivityResult", requestCode, resultCode, data);
    }

    public static void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public static void setPayListener(PayListener listener) {
        payListener = listener;
    }

    public static void showLogin(Activity act) {
        if (sdk == null) {
            loginListener.onError(-1, "SDK not loaded");
        } else {
            // The listener travels as the last argument, so only a two-parameter showLogin on the
            // SDK can match.
            call("showLogin", act, loginListener);
        }
    }

    public static void logout() {
        call("logout", loginListener);
    }

    public static void launchPurchase(String iapId, String cpOrderId, String extraParams, int realCurrencyAmount, String realCurrencyType, int serverId, String roleId, String roleName, int roleCreateTime, int roleLevel, int vipLevel, String goodsName) {
        if (sdk == null) {
            payListener.onFail(-1, "SDK not loaded");
        } else {
            call("launchPurchase", iapId, cpOrderId, extraParams, realCurrencyAmount, realCurrencyType, serverId, roleId, roleName, roleCreateTime, roleLevel, vipLevel, goodsName, payListener);
        }
    }

    /**
     * Picks the first public method with this name and argument count. getMethods returns methods
     * in no fixed order, and argument types are not compared; if they do not fit, invoke throws,
     * and that is logged. Primitive arguments arrive boxed and invoke unboxes them. Example:
     * onActivityResult(5, 1, null) matches a three-parameter onActivityResult.
     */
    private static void call(String name, Object... args) {
        if (sdk == null) {
            Log.w("LogUtils", "SDK not loaded, dropped " + name);
            return;
        }
        for (Method method : sdk.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                try {
                    // An exception thrown inside the SDK method reaches here wrapped in
                    // InvocationTargetException; it is logged and never passed back to the game.
                    method.invoke(sdk, args);
                } catch (Exception e) {
                    Log.e("LogUtils", "SDK call " + name + " fail", e);
                }
                // Stops at the first name-and-count match, even when that invoke failed.
                return;
            }
        }
        Log.e("LogUtils", "SDK has no method " + name);
    }
}
