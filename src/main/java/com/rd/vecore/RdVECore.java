/*
 * Acts as the process-wide static entry point. initialize sets up the helper libraries in a fixed
 * order and marks the SDK as ready. registerMV unpacks MV zip packages into a cache and keeps the
 * resulting templates in a static list, which getCurrentMV searches by id. registerTTF and
 * getTTFace keep font paths and loaded Typefaces in static maps, and the custom filter methods
 * forward to EnhanceVideoEditor's global registry. CPU support is read once, when the class loads.
 * recycle clears the templates and font caches but leaves the initialized flag set. None of the
 * static state is synchronized.
 */
package com.rd.vecore;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.rd.auth.RdAuth;
import com.rd.ireader.ExImageReader;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.CpuInfoReader;
import com.rd.lib.utils.FileUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.RecorderCore;
import com.rd.vecore.exception.InitializeException;
import com.rd.vecore.models.MVInfo;
import com.rd.vecore.models.VisualCustomFilter;
import com.rd.vecore.models.theme.TemplateInfo;
import com.rd.vecore.models.theme.LayoutBounds;
import com.rd.vecore.models.theme.ThemeInfo;
import com.rd.vecore.utils.aefragment.MediaHelper;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.utils.EditorUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public final class RdVECore {
    /**
     * 默认MV id，值为0
     */
    public static final int DEFAULT_MV_ID = 0;
    /**
     * Set only at the very end of a successful initialize, and never cleared by recycle.
     */
    private static boolean initialized;
    /**
     * Templates registered by registerMV, at most one per id.
     */
    private static ArrayList<TemplateInfo> templates = new ArrayList<TemplateInfo>();
    private static HashMap<String, String> ttfPaths = new HashMap<String, String>();
    private static String TAG = "rdVECore";
    /**
     * Typefaces cached by font file path.
     */
    private static HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();
    private static float globalFilterFeatherX = 0.1f;
    private static boolean forceSWDecoder = false;
    private static boolean cpuSupported = false;

    static {
        // Runs at class load, so the result of isSupportCPUArch is fixed before initialize is ever
        // called.
        CpuInfoReader.readCpuAllInfo();
        cpuSupported = CpuInfoReader.isSupportedCPU();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isForceSWDecoder() {
        return forceSWDecoder;
    }

    /**
     * 初始化操作，在使用sdk其它接口前需要先初始化
     *
     * @param context
     * @param workPath   用于缓存使用，请找APP具有读写权限的路径
     * @param appKey     用于鉴权
     * @param appSecret  用于鉴权
     * @param isDebugLog 是否打开调试日志
     * @throws InitializeException 初始化失败
     */
    public static void initialize(Context context, String workPath, String appKey, String appSecret, boolean isDebugLog) throws InitializeException {
        initialize(context, workPath, appKey, appSecret, null, isDebugLog);
    }

    /**
     * 初始化操作，在使用sdk其它接口前需要先初始化
     *
     * @param context
     * @param workPath   用于缓存使用，请找APP具有读写权限的路径
     * @param appKey     用于鉴权
     * @param appSecret  用于鉴权
     * @param appSign    用于鉴权
     * @param isDebugLog 是否打开调试日志
     * @throws InitializeException 初始化失败
     */
    public static void initialize(Context context, String workPath, String appKey, String appSecret, String appSign, boolean isDebugLog) throws InitializeException {
        initialize(context, workPath, appKey, appSecret, appSign, isDebugLog, false);
    }

    /**
     * 初始化操作，在使用sdk其它接口前需要先初始化
     *
     * @param context
     * @param workPath        用于缓存使用，请找APP具有读写权限的路径
     * @param appKey          用于鉴权
     * @param appSecret       用于鉴权
     * @param appSign         用于鉴权
     * @param isDebugLog      是否打开调试日志
     * @param forceSWDecoder  是否强制使用软件解码
     * @throws InitializeException 初始化失败
     */

    public static void initialize(Context context, String workPath, String appKey, String appSecret, String appSign, boolean isDebugLog, boolean forceSWDecoder) throws InitializeException {
        // An unsupported CPU returns without an exception and leaves initialized false. A second
        // call returns early, so a new forceSWDecoder is ignored. MediaHelper is set up first because
        // EditorUtils and RecorderCore take their directories from it.
        try {
            // Runs before the CPU check, so CoreUtils is set up even when initialize then returns
            // early.
            CoreUtils.init(context.getApplicationContext());
            if (!isSupportCPUArch()) {
                LogUtil.w("Not supported cpu architecture");
                return;
            }
            if (isInitialized()) {
                LogUtil.w("RdVECore be initialized.................");
                return;
            }
            if (TextUtils.isEmpty(appKey)) {
                throw new InitializeException("RdVECore initialize failed, AppKey invalid");
            }

            MediaHelper.init(context, workPath);
            RecorderCore.setDebugable(isDebugLog);
            LogUtil.enableDebug(isDebugLog);
            LogUtil.setTag(TAG);
            EditorUtils.initialize(context, isDebugLog, MediaHelper.getPathProvider());
            //初始化录制
            RecorderCore.initialize(context, appKey, appSecret, appSign, MediaHelper.getCacheDir());
            EnhanceVideoEditor.initialize(context, context.getPackageName(), RdVECore.getVersion(), context.getPackageName(), "");
            // The image reader's native part is set up only when CoreUtils.hasKitKat reports true.
            if (CoreUtils.hasKitKat()) {
                ExImageReader.native_init();
            }
            // The registries are emptied only on the first successful initialize.
            templates.clear();
            ttfPaths.clear();
            typefaces.clear();
            RdVECore.forceSWDecoder = forceSWDecoder;
            initialized = true;
        } catch (UnsatisfiedLinkError e) {
            throw new InitializeException("Library .so load failed.", e);
        } catch (Exception e) {
            throw new InitializeException(e);
        }
    }

    /**
     * 检查AppKey是否有效
     *
     * @param context
     * @return true:有效 false:无效
     */
    public static boolean checkAppKey(Context context) {
        // A return of 0 means valid, 1 means expired and -1 means unavailable. Any other code
        // returns true.
        int eferror = RdAuth.enableEditorBase();
        if (eferror == 0) {

            return true;
        } else if (eferror == 1) {
            //功能过期，请联系我们！
            Log.e(TAG, "This feature has expired, please contact us!");
            return false;
        } else if (eferror == -1) {
            Log.e(TAG, "This feature is not yet available!");
            return false;
        }
        return true;
    }

    static List<M> getMVMediaObjects(ThemeInfo m_CurTheme, boolean more) {
        // Returns null when more is true or there is no theme. Otherwise it returns the theme's
        // music media objects.
        if (more || m_CurTheme == null) {
            return null;
        }
        return m_CurTheme.toMusicMediaObjects();
    }

    /**
     * 根据ID查询注册的MV
     *
     * @param id
     * @return 返回MV信息, 如果ID无效，或者未注册，返回null
     */
    public static ThemeInfo getCurrentMV(int id) {
        // An id of 0 (DEFAULT_MV_ID) never matches. Otherwise the first template with that id is
        // used.
        if (id == DEFAULT_MV_ID || templates == null)
            return null;
        boolean finded = false;
        TemplateInfo m_CurTemplate = null;
        int c = templates.size();
        for (int i = 0; i < c; i++) {
            m_CurTemplate = templates.get(i);
            if (m_CurTemplate.getId() == id) {
                finded = true;
                break;
            }
        }
        // The finded flag is needed because m_CurTemplate holds the last element visited even when
        // nothing matched.
        if (finded && m_CurTemplate != null)
            return m_CurTemplate.getThemeInfo();
        return null;

    }

    /**
     * 释放全局资源
     */
    public static void recycle() {
        // MediaHelper caches are reset only after initialize, since its directories are configured there.
        clearTemplates();
        ttfPaths.clear();
        typefaces.clear();
        if (RdVECore.isInitialized())
            MediaHelper.resetSubCaches();
    }

    private static void clearTemplates() {
        if (templates != null)
            templates.clear();
    }

    /**
     * Unzips into the MV cache under a folder named from the path's hashCode, and reuses an
     * existing folder only if MediaHelper has marked the name at or after both the folder's and its first entry's timestamps.
     * Returns null for an empty path.
     */
    public static MVInfo registerMV(String path) throws JSONException, IOException {
        boolean result = false;
        if (TextUtils.isEmpty(path))
            return null;
        TemplateInfo m_CurTemplate = null;
        // The folder name comes from the path string's hashCode, so the same path always maps to
        // the same folder, and two paths with equal hashCodes share one.
        String name = Integer.toString(path.hashCode());
        File desDir = new File(MediaHelper.getStorageDir() + "/" + name);
        if (desDir.isDirectory()) {
            result = MediaHelper.isAcknowledgedSince(name, desDir.lastModified());
            if (result) {
                File[] files = desDir.listFiles();
                if (files != null) {
                    files[0].getAbsolutePath();
                    result = MediaHelper.isAcknowledgedSince(name, files[0].lastModified());
                }
            }
        }
        // A folder already unzipped and acknowledged is loaded as it is.
        if (!result) {
            // On a miss, the folder is deleted before the zip is extracted again, so old contents
            // are not mixed with the new ones.
            FileUtils.deleteAll(desDir);
            FileUtils.unzip(path, desDir.getAbsolutePath());
        }
        File[] files = desDir.listFiles();
        // Each subdirectory is loaded into a new TemplateInfo and plain files are skipped. Only
        // the last subdirectory visited stays in m_CurTemplate and gets registered.
        for (File file : files) {
            if (!file.isDirectory()) {
                continue;
            }
            m_CurTemplate = new TemplateInfo();
            m_CurTemplate.setPath(file.getAbsolutePath());
            ThemeInfo theme = new ThemeInfo();
            theme.setFolder(m_CurTemplate.getPath());
            LayoutBounds.getInstance().loadTemplate(theme, m_CurTemplate, m_CurTemplate.getPath());
            if (!result) {
                // The acknowledgement is recorded after loading, so the next call with the same
                // path can reuse the folder.
                MediaHelper.markAcknowledged(name);
            }
        }
        // 主题信息
        if (m_CurTemplate != null) {
            ThemeInfo theme = new ThemeInfo();
            theme.setFolder(m_CurTemplate.getPath());
            // The theme id is derived from the folder path's hashCode.
            theme.setId((long) theme.getFolder().hashCode());
            theme.setName(m_CurTemplate.getName());
            LayoutBounds.getInstance().loadTheme(theme, theme.getFolder());

            ThemeInfo m_CurTheme = m_CurTemplate.getThemeInfo();
            if (m_CurTheme != null) {
                // The offsets come from the theme set during loadTemplate and are converted from
                // milliseconds to seconds, before setThemeInfo below replaces that theme.
                m_CurTemplate.setStartTime(m_CurTheme.getStartOffset() / 1000f);
                m_CurTemplate.setEndTime(m_CurTheme.getEndTime() / 1000f);
            }

            m_CurTemplate.setThemeInfo(theme);
            // An id that is already registered is not added again, but the new template is still
            // returned.
            if (templates != null && getCurrentMV(m_CurTemplate.getId()) == null) {
                templates.add(m_CurTemplate);
            }

        }
        // Null when the package contains no subdirectory.
        return m_CurTemplate;
    }

    /**
     * 注册TTF文件
     *
     * @param alias   别名
     * @param ttfPath TTF文件路径
     */
    public static void registerTTF(String alias, String ttfPath) throws IOException {
        // Empty arguments, and files that are missing or empty, are ignored without error.
        // Registering the same alias again overwrites the earlier path.
        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(ttfPath))
            return;
        File f = new File(ttfPath);
        if (f.exists() && f.length() > 0) {
            ttfPaths.put(alias, ttfPath);
        }
    }

    /**
     * 获取注册的TTF文件
     *
     * @param alias 别名
     */
    public static String getTTF(String alias) {
        if (ttfPaths.containsKey(alias))
            return ttfPaths.get(alias);
        return null;
    }

    /**
     * 获取字体typeface
     *
     * @param filePath 字体文件路径
     */
    public static Typeface getTTFace(String filePath) {
        // The cache is checked before the file, so a path that loaded once keeps returning its
        // Typeface even after the file is removed.
        if (typefaces.containsKey(filePath))
            return typefaces.get(filePath);
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists())
            return null;
        // Stored first and then read back, so the caller gets the instance that is now cached.
        typefaces.put(filePath, Typeface.createFromFile(filePath));
        return typefaces.get(filePath);
    }

    /**
     * <pre>
     * 注册全局自定义滤镜
     * </pre>
     *
     * @param path 自定义滤镜路径
     */
    public static int registerCustomFilter(Context coreContext,
                                           String path) {
        // Registers the filter file globally with the editor and returns the editor's result.
        return EnhanceVideoEditor.registerCustomFilterGlobal(coreContext, path);
    }

    // globe custom filter
    public static int registerCustomFilter(Context coreContext,
                                           VisualCustomFilter visualCustomFilter) {
        // Registers the filter's internal object rather than a file path.
        return EnhanceVideoEditor.registerCustomFilterGlobal(visualCustomFilter.getFilterInternl());
    }

    /**
     * 将注册的全局滤镜删除
     *
     * @param filterId 滤镜ID
     */
    public static boolean unregisterCustomFilter(int filterId) {
        return EnhanceVideoEditor.unregisterCustomFilterGlobal(filterId);
    }

    /**
     * 清空所有注册的滤镜
     */
    public static boolean unregisterAllCustomFilters() {
        return EnhanceVideoEditor.unregisterAllGlobalCustomFilters();
    }

    public static void setGlobalFilterFeatherX(float globalFilterFeatherX) {
        // Only stored here; the getter returns it, with a default of 0.1.
        RdVECore.globalFilterFeatherX = globalFilterFeatherX;
    }

    public static float getGlobalFilterFeatherX() {
        return globalFilterFeatherX;
    }

    /**
     * @return 是否支持当前cpu架构
     */
    public static boolean isSupportCPUArch() {
        return cpuSupported;
    }

    public static String getVersion() {
        // Also passed to EnhanceVideoEditor.initialize during initialize.
        return "1.2.9.12651_Pre";
    }

    public static int getVersionCode() {
        return 129;
    }

}
