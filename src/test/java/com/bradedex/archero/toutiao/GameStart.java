package com.bradedex.archero.toutiao;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as its users do and plays the game engine's part; prints what the app logs.
 * Not a test by name: run it alone with mvn -B -q test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        // The user grants READ_PHONE_STATE.
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(phone);
        game.onRequestPermissionsResult(11, phone, new int[]{PackageManager.PERMISSION_GRANTED});

        // The SDK plugin loads on a worker thread and answers on the main thread.
        for (int i = 0; i < 250 && ShadowLog.getLogsForTag("QuanorixSdk").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        game.login();
        game.purchase("gems_6", "order1", "", 6, "CNY", 1, "role1", "hero", 0, 10, 0, "gems");
        game.logout();
    }
}
