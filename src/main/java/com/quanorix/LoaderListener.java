package com.quanorix;

/**
 * Told by PluginManager, on the main thread, whether the SDK plugin loaded.
 */
public interface LoaderListener {
    void onLoadSuccess();

    void onLoadFail();
}
