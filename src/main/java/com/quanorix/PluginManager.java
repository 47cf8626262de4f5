/*
 * Copies a plugin file into a private directory, loads it through DexLoader on a background thread
 * and reports the outcome on the main thread. startLoading has an effect only the first time on
 * the singleton. loadPlugin reads the stored file name from SpUtils and copies
 * Constants.PLUGIN_FILE_NAME when no name is stored, the file is gone or the new name has a higher
 * version. It then refreshes the channel and distributor ids from the APK's META-INF entry names
 * and loads the recorded file. The result travels as message 1 or 2 to MessageHandler, which on
 * success creates objects through LoadClass and calls the listener given to setLoaderListener.
 */
package com.quanorix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.quanorix.util.Constants;
import com.quanorix.util.FileUtils;
import com.quanorix.util.SpUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 加载SDK插件
 */

public class PluginManager {

    /**
     * Set only when the singleton is built, so the context from the first getInstance call is kept
     * and later contexts are ignored.
     */
    private static Context appContext;
    /**
     * volatile makes the double-checked locking in getInstance work, so other threads never see a
     * half-built instance.
     */
    private static volatile PluginManager instance;

    private Handler handler;
    private LoaderListener loaderListener;

    private boolean loading;

    private PluginManager(Context context){
        // Bound to the main looper, so listener callbacks run on the UI thread even though
        // loadPlugin runs on a worker thread.
        this.handler = new MessageHandler(Looper.getMainLooper());
        this.loading = false;
        appContext = context;
    }

    public static PluginManager getInstance(Context context) {
        if(instance == null){
            synchronized (PluginManager.class){
                if(instance == null){
                    instance = new PluginManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Wraps the caller's listener so that an exception from its callbacks is logged instead of
     * escaping from handleMessage on the main thread. Call this before startLoading, because
     * handleMessage uses loaderListener directly.
     */
    public void setLoaderListener(LoaderListener listener){
        this.loaderListener = new LoaderListener() {
            @Override
            public void onLoadSuccess() {
                try{
                    listener.onLoadSuccess();
                }catch(Exception e){
                    e.printStackTrace();
                    Log.d("LogUtils", "error occur onLoadSuccess :" + e);
                }
            }

            @Override
            public void onLoadFail() {
                try{
                    listener.onLoadFail();
                }catch(Exception e){
                    e.printStackTrace();
                    Log.d("LogUtils", "error occur onLoadFail :" + e);
                }
            }
        };
    }

    /**
     * Together with synchronized, the loading flag lets this run once. The flag is never reset,
     * even after a failed load, so any later call only logs.
     */
    public synchronized void startLoading() {
        if (loading) {
            Log.e("LogUtils", "plugin has already been inited!!!");
            return;
        }
        Log.e("LogUtils", "start loading plugin");
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadPlugin();
            }
        }).start();
    }

    private void loadPlugin() {
        String installDir = appContext.getFilesDir().getPath() + File.separator + Constants.PLUGIN_DIR;

        // 更新流程
        String pluginFileName = SpUtils.getString(appContext, Constants.PLUGIN_NAME_KEY);
        File file = new File(installDir + File.separator + pluginFileName);

        // Copy when no name is recorded or its file is missing. Otherwise copy only when the new
        // name's version is higher: a current [1,2] against a new [1,10] compares 10 > 2, so it
        // copies and the old file is marked for deletion.
        boolean needCopy = TextUtils.isEmpty(pluginFileName) || !file.exists();
        boolean needDeleteOldFile = false;
        if (!needCopy) {
            boolean isNewVersion = isNewerVersion(pluginFileName, Constants.PLUGIN_FILE_NAME);
            needCopy = isNewVersion;
            if(isNewVersion){
                needDeleteOldFile = true;
            }
        }
        if (needCopy) {
            // 记录新的插件文件名并复制插件文件
            SpUtils.putString(appContext, Constants.PLUGIN_NAME_KEY, Constants.PLUGIN_FILE_NAME);
            FileUtils.copyFile(appContext, Constants.PLUGIN_FILE_NAME, installDir + File.separator + Constants.PLUGIN_FILE_NAME);
        }
        // Deletion happens only after the copy. Equal names give equal versions, for which
        // isNewerVersion returns false, so the freshly copied file is never the one removed.
        if(needDeleteOldFile && file.exists()){
            file.delete();
        }


        // 每次都要检查更新渠道信息并更新
        saveChannelInfo();

        // 重新获取情况可能会有变化
        pluginFileName = SpUtils.getString(appContext, Constants.PLUGIN_NAME_KEY);
        try {
            // Message 1 is sent only if loadDex returns without throwing; any exception sends 2
            // instead.
            DexLoader.getInstance(appContext).loadDex(new File(installDir, pluginFileName));
            handler.sendEmptyMessage(1);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LogUtils", "load plugin fail, cause:" + e);
            handler.sendEmptyMessage(2);
            // The file that failed to load is removed, so on the next start it is missing and
            // needCopy makes loadPlugin copy it again.
            try {
                File fiCurrent = new File(installDir, pluginFileName);
                if(fiCurrent.exists()){
                    fiCurrent.delete();
                }
            } catch (Exception ee) {
                Log.i("LogUtils", "try delete current plugin, but error : " + e.getCause() );
                ee.printStackTrace();
            }

        }
    }

    /**
     * An unparsable current name counts as older and an unparsable new name never wins. Otherwise
     * parts are compared left to right, and when one is a prefix of the other the longer one is
     * newer. Examples: [1,2] against [1,2,1] gives true, and [1,3] against [1,2,9] gives false.
     */
    private boolean isNewerVersion(String currentFileName, String newFileName) {
        int[] currentVersion = parseVersion(currentFileName);
        int[] newVersion = parseVersion(newFileName);

        if (currentVersion == null) {
            // 当前版本号无法解析
            return true;
        }
        if (newVersion == null) {
            // 新版本号无法解析
            return false;
        }
        int minLength = Math.min(currentVersion.length, newVersion.length);
        for (int i = 0; i < minLength; i++) {
            if (currentVersion[i] != newVersion[i]) {
                if (newVersion[i] > currentVersion[i]) {
                    return true;
                }
                return false;
            }
        }
        if (newVersion.length > currentVersion.length) {
            // 版本号的位数更多，也算新的
            return true;
        }
        return false;
    }

    // 提取出版本号，转换成int数组。返回为null时说明，格式不符合规范;
    private int[] parseVersion(String fileName){
        Log.i("LogUtils", "LoadDex: Manager: getVersion:" + fileName);
        // The version is the text between the first VERSION_PREFIX.length() characters, which are
        // skipped by length and not matched, and the first VERSION_SUFFIX. It is split on dots.
        // Any part that is not an integer, including the empty part from "1..2", makes the result
        // null.
        int suffixIndex = fileName.indexOf(Constants.VERSION_SUFFIX);

        int startIndex = Constants.VERSION_PREFIX.length();
        if(suffixIndex < 0 || startIndex >= suffixIndex){
            return null;
        }
        String versions = fileName.substring(startIndex, suffixIndex);
        String[] versionList = versions.split("\\.");
        int[] versionArr = new int[versionList.length];
        for(int i = 0;i < versionList.length; i++){
            try{
                versionArr[i] = Integer.parseInt(versionList[i]);
            }catch (NumberFormatException e){
                return null;
            }
        }
        return versionArr;
    }

    private void saveChannelInfo()
    {
        String channel_id = null;
        String distributor_id = null;

        // try-with-resources closes the APK zip even on failure. Each id is taken from the rest of
        // an entry name after its prefix, and if several entries match, the last one enumerated
        // wins.
        try (ZipFile zipfile = new ZipFile(appContext.getApplicationInfo().sourceDir)) {
            Enumeration<? extends ZipEntry> entries = zipfile.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().startsWith("META-INF/jinkebatchpack-channel_id="))
                    channel_id = entry.getName().substring("META-INF/jinkebatchpack-channel_id=".length());
                if (entry.getName().startsWith("META-INF/jinkebatchpack-distributor_id="))
                    distributor_id = entry.getName().substring("META-INF/jinkebatchpack-distributor_id=".length());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LogUtils", "readChannelFromMETAINF fail", e);
        }

        // 每次都要重置
        if (TextUtils.isEmpty(channel_id))
            channel_id = "";
        if (TextUtils.isEmpty(distributor_id))
            distributor_id = "";
        SpUtils.putString(appContext, "jinkebatchpack-channel_id", channel_id);
        SpUtils.putString(appContext, "jinkebatchpack-distributor_id", distributor_id);
    }

    /**
     * 消息处理Handler：1 为插件加载成功，2 为加载失败
     */
    private class MessageHandler extends Handler{

        MessageHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    try {
                        // 加载插件中的类并初始化SDK
                        LoadClass.getObject(appContext);
                        loaderListener.onLoadSuccess();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("LogUtils", "init tracksdk fail, cause:" + e);
                        loaderListener.onLoadFail();
                    }
                    break;
                case 2:
                    loaderListener.onLoadFail();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
