package com.quanorix;

import android.content.Context;

import com.quanorix.util.Constants;

/**
 * Creates the plugin's SDK object once, which initialises the SDK, and hands out that object.
 */
public class LoadClass {
    private static Object sdk;

    public static synchronized Object getObject(Context context) {
        if (sdk == null) {
            try {
                Class<?> sdkClass = DexLoader.getInstance(context).getClassLoader().loadClass(Constants.SDK_CLASS_NAME);
                sdk = sdkClass.getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + Constants.SDK_CLASS_NAME, e);
            }
        }
        return sdk;
    }
}
