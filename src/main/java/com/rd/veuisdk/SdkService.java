package com.rd.veuisdk;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.rd.veuisdk.manager.ExportConfiguration;
import com.rd.veuisdk.manager.UIConfiguration;

/**
 * Hands the app's configurations to the editing layer, process-wide.
 */
public class SdkService {
    static UIConfiguration sUIConfig = new UIConfiguration.Builder().get();
    static ExportConfiguration sExportConfig = new ExportConfiguration.Builder().get();

    /** A null configuration keeps the one set before. */
    public void initConfiguration(ExportConfiguration exportConfig, UIConfiguration uiConfig) {
        if (exportConfig != null) {
            sExportConfig = exportConfig;
        }
        if (uiConfig != null) {
            sUIConfig = uiConfig;
        }
    }

    /** The object stored (as JSON) under key, else def. */
    @SuppressWarnings("unchecked")
    public static <T> T restoreObject(SharedPreferences sp, String key, T def) {
        String json = sp.getString(key, null);
        if (TextUtils.isEmpty(json) || def == null) {
            return def;
        }
        try {
            T t = (T) new Gson().fromJson(json, def.getClass());
            return t != null ? t : def;
        } catch (JsonParseException e) {
            return def;
        }
    }
}
