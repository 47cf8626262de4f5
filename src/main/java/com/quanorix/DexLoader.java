/*
 * Builds and keeps one process-wide DexClassLoader over a plugin file. The loader puts optimized
 * output in the app's private "dex" folder and uses the app's own class loader as parent.
 * getClassLoader returns null until loadDex has succeeded, and each loadDex call replaces the
 * previous loader.
 */
package com.quanorix;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;

import dalvik.system.DexClassLoader;

/**
 * Holds the class loader over the installed plugin file, for LoadClass.
 */
public class DexLoader {
    private static DexLoader instance;

    private final Context context;
    private ClassLoader classLoader;

    private DexLoader(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's context is stored; contexts passed on later calls are ignored.
     */
    public static synchronized DexLoader getInstance(Context context) {
        if (instance == null) {
            instance = new DexLoader(context);
        }
        return instance;
    }

    public void loadDex(File file) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException("no plugin file " + file);
        }
        String optimizedDir = context.getDir("dex", Context.MODE_PRIVATE).getPath();
        classLoader = new DexClassLoader(file.getPath(), optimizedDir, null, context.getClassLoader());
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
