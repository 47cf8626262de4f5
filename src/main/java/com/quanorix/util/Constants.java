package com.quanorix.util;

public final class Constants {
    /** Folder under the app's files dir that the plugin is installed into. */
    public static final String PLUGIN_DIR = "plugin";
    /** Preference key of the installed plugin's file name. */
    public static final String PLUGIN_NAME_KEY = "plugin_file_name";
    public static final String VERSION_PREFIX = "quanorix_sdk_";
    public static final String VERSION_SUFFIX = ".apk";
    /** The plugin bundled in assets. */
    public static final String PLUGIN_FILE_NAME = VERSION_PREFIX + "1.0.0" + VERSION_SUFFIX;
    /** The SDK class in the plugin that LoadClass creates. */
    public static final String SDK_CLASS_NAME = "com.quanorix.plugin.QuanorixSdk";

    private Constants() {
    }
}
