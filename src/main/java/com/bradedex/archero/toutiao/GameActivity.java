/*
 * Hosts the Unity game, passes its lifecycle, permission and activity-result callbacks on to
 * Initialization, and starts the AppLog analytics once READ_PHONE_STATE is settled. onCreate and
 * onRestart both run the permission check, which either starts analytics at once or asks for the
 * permission. onRequestPermissionsResult then starts analytics on a grant or opens the app's
 * settings page on a denial. login, logout, purchase and purchase_ are public entry points that
 * set a listener on Initialization before starting their flow. Results go back to Unity through
 * UnitySendMessage to the "Channel" and "JKStore" objects, and login and payment outcomes are also
 * reported through GameReportHelper.
 */
package com.bradedex.archero.toutiao;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.IOaidObserver;
import com.bytedance.applog.InitConfig;
import com.quanorix.Initialization;
import com.quanorix.LoginListener;
import com.quanorix.PayListener;
import com.unity3d.player.UnityPlayer;

public class GameActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Keeps InitTT to one AppLog initialization per activity instance, because the permission
     * check runs again on every onRestart and a grant callback can also reach InitTT.
     */
    boolean mbInitTT = false;

    void InitTT() {
        if (mbInitTT)
            return;
        mbInitTT = true;

        // The OAID observer is registered with an empty callback, so the loaded value is not used
        // here.
        AppLog.setOaidObserver(new IOaidObserver() {
            @Override
            public void onOaidLoaded(@NonNull Oaid oaid) {
            }
        });
        // Every config setter runs before AppLog.init, which receives the finished config. Auto
        // start is switched on, and no separate start call follows in this class.
        final InitConfig config = new InitConfig("YOUR_TT_APP_ID", "toutiao_add_active");
        config.setUriConfig(0);
        AppLog.setEnableLog(false);
        config.setAutoStart(true);
        config.setEnablePlay(true);
        AppLog.init(this, config);
    }

    void ChkGetReadPhonePermisson() {
        // Below API 23 (M) there is no runtime request, so analytics starts directly. From M on it
        // starts only if READ_PHONE_STATE is already granted; otherwise request code 11 is sent
        // and InitTT waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 11);
            else
                InitTT();
        }
        else
            InitTT();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each override calls the superclass first and then forwards the same event to
        // Initialization, as in the methods below.
        Initialization.onActivityCreate(this);
        ChkGetReadPhonePermisson();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is reported under this class's fully qualified name, with that string's
        // hashCode as its numeric id; onPause closes it with AppLog.onActivityPause.
        AppLog.onActivityResumed("com.bradedex.archero.toutiao.GameActivity", "com.bradedex.archero.toutiao.GameActivity".hashCode());
        Initialization.onActivityResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Initialization.onActivityRestart();
        // Checking again here gives the permission another try when the user comes back, for
        // example from the settings page opened on a denial. mbInitTT stops a second init once it
        // has run.
        ChkGetReadPhonePermisson();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.onActivityPause();
        Initialization.onActivityPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Initialization.onActivityStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Initialization.onActivityDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Initialization.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 11 must match the request code used in ChkGetReadPhonePermisson. Index 0 is
        // READ_PHONE_STATE, the only permission in that request; an interrupted request answers
        // with empty arrays and is asked again at the next onRestart.
        if (requestCode == 11 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                InitTT();
            } else {
                // On a denial this opens the system details page for this app, addressed by a
                // package: URI built from getPackageName(), so the permission can be granted
                // there. Coming back triggers onRestart and the check again.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Initialization.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets a new login listener before showing the login UI. On success Unity's
     * Channel.OnLoginResult receives the session id, not the uid, and a successful registration is
     * reported. On error the message goes to OnLoginFailed and a failed registration is reported.
     */
    public void login() {
        Initialization.setLoginListener(new LoginListener() {
            @Override
            public void onLoginSuccess(String uid, String userName, int age, String sessionId, String extra) {
                Log.d("Unity", "on login success");
                UnityPlayer.UnitySendMessage("Channel", "OnLoginResult", sessionId);
                GameReportHelper.onEventRegister("wechat",true);
            }

            @Override
            public void onLogoutSuccess() {
                UnityPlayer.UnitySendMessage("Channel", "OnLogout", "");
            }

            @Override
            public void onError(int code, String msg) {
                Log.d("Unity", "on login error " + msg);

                UnityPlayer.UnitySendMessage("Channel", "OnLoginFailed", msg);
                GameReportHelper.onEventRegister("wechat",false);
            }
        });
        Initialization.showLogin(this);
    }

    public void logout() {
        Initialization.logout();
    }

    /**
     * Starts payment directly, with no login step. The arguments are final so the listener can use
     * goodsName, iapId and realCurrencyAmount when it reports later. Success and failure both
     * report one unit priced at realCurrencyAmount under the "¥" label, differing only in the
     * success flag. Cancel only notifies Unity, and processing does nothing.
     */
    public void purchase_(final String iapId, final String cpOrderId, final String extraParams, final int realCurrencyAmount, final String realCurrencyType, final int serverId, final String roleId, final String roleName, final int roleCreateTime, final int roleLevel, final int vipLevel, final String goodsName) {
        Initialization.setPayListener(new PayListener() {
            @Override
            public void onSuccess(int code, String msg) {

                Log.d("Unity", "code=" + code);
                UnityPlayer.UnitySendMessage("JKStore", "onPurchaseSuccess", msg);
                GameReportHelper.onEventPurchase(goodsName, goodsName, iapId, 1, "wechat", "¥", true, realCurrencyAmount);
            }

            @Override
            public void onFail(int code, String msg) {
                Log.d("Unity", "code=" + code);
                UnityPlayer.UnitySendMessage("JKStore", "onPurchaseFail", msg);
                GameReportHelper.onEventPurchase(goodsName, goodsName, iapId, 1, "wechat", "¥", false, realCurrencyAmount);
            }

            @Override
            public void onCancel(int code, String msg) {
                Log.d("Unity", "code=" + code);
                UnityPlayer.UnitySendMessage("JKStore", "onPurchaseCancel", msg);
            }

            @Override
            public void onProcessing(int code, String msg) {

            }
        });

        Initialization.launchPurchase(iapId, cpOrderId, extraParams, realCurrencyAmount, realCurrencyType, serverId, roleId, roleName, roleCreateTime, roleLevel, vipLevel, goodsName);
    }

    /**
     * Runs a login first and starts the payment from onLoginSuccess, so the pay listener is set
     * only after Unity has received the session id. On a login error only a failed registration is
     * reported.
     */
    public void purchase(final String iapId, final String cpOrderId, final String extraParams, final int realCurrencyAmount, final String realCurrencyType, final int serverId, final String roleId, final String roleName, final int roleCreateTime, final int roleLevel, final int vipLevel, final String goodsName) {
        Initialization.setLoginListener(new LoginListener() {
            @Override
            public void onLoginSuccess(String uid, String userName, int age, String sessionId, String extra) {
                UnityPlayer.UnitySendMessage("Channel", "OnLoginResult", sessionId);
                // The payment is started here, between notifying Unity of the login and reporting
                // the registration.
                purchase_(iapId, cpOrderId, extraParams, realCurrencyAmount, realCurrencyType, serverId, roleId, roleName, roleCreateTime, roleLevel, vipLevel, goodsName);
                GameReportHelper.onEventRegister("wechat",true);
            }

            @Override
            public void onLogoutSuccess() {
                UnityPlayer.UnitySendMessage("Channel", "OnLogout", "");
            }

            @Override
            public void onError(int code, String msg) {
                GameReportHelper.onEventRegister("wechat",false);
            }
        });
        Initialization.showLogin(this);
    }
}
