/*
 * Loads a theme template from a folder's config.json into a ThemeInfo, and converts blend effects
 * into theme effects. loadTemplate reads the JSON and picks the current or legacy key layout from
 * "ver". It then parses the head, body and end sections into videos, titles, tracks and effects,
 * followed by the music and sound entries. Every file path is resolved against info.getFolder().
 * Each title is rendered to a PNG in that folder, and the title's width and height are replaced by
 * the rendered size before its animations are read. All results are appended to the lists and
 * fields of the ThemeInfo passed in, and one shared instance comes from getInstance.
 */
package com.rd.vecore.models.theme;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.rd.lib.utils.FileUtils;
import com.rd.vecore.models.BlendEffectObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutBounds {
    public final Matrix matrix = new Matrix();
    public static int defaultWidth = 480;
    public static int defaultHeight = 480;
    /**
     * Smallest left and top a title's anchor-based edge may take.
     */
    public static int minLeft = 0, minTop = 0;
    private static String tag = "vecore.MVUtil";
    /**
     * Created lazily by getInstance; stays null until the first call.
     */
    private static LayoutBounds instance;

    private LayoutBounds() {
    }

    /**
     * The first call creates the instance; later calls return that same object.
     */
    public static LayoutBounds getInstance() {
        if (instance == null)
            instance = new LayoutBounds();
        return instance;
    }

    /**
     * Returns false only when the list is null; otherwise it appends one ThemeEffect per entry to
     * info.getEffects() and returns true, even for an empty list. The filter is the enum
     * constant's name.
     */
    public boolean applyEffects(ThemeInfo info, List<BlendEffectObject> blendEffectObjects) {
        //blendEffects
        if (blendEffectObjects == null)
            return false;
        for (BlendEffectObject be : blendEffectObjects) {
            ThemeEffect effect = new ThemeEffect();
            effect.setFilter(be.getEffectObjectType().name());
            // Seconds become milliseconds, truncated toward zero.
            effect.setBeginTime((int) (be.getStartTime() * 1000f));
            // Duration is the difference of the two truncated millisecond values, e.g. start
            // 1.2345 s gives 1234, end 3.0 s gives 3000, so duration is 1766.
            effect.setDuration((int) (be.getEndTime() * 1000f) - (int) (be.getStartTime() * 1000f));
            effect.setRepeat(be.isRepeat());
            effect.setFilterType(be.getFilterType());
            effect.setPath(be.getMediaPath());
            effect.setMaskPath(be.getMaskMediaPath());
            info.getEffects().add(effect);
        }
        return true;
    }

    /**
     * Same as loadTemplate without a TemplateInfo, so nothing is copied back.
     */
    public boolean loadTheme(ThemeInfo info, String dir) throws JSONException {
        return loadTemplate(info, null, dir);
    }

    /**
     * Returns false when config.json reads as null or empty. Malformed JSON or a missing required
     * key throws JSONException. Parsed items are appended to info's lists without clearing them,
     * so loading twice into the same ThemeInfo duplicates them.
     */
    public boolean loadTemplate(ThemeInfo info, TemplateInfo templateInfo, String dir) throws JSONException {
        String json = FileUtils.readTxtFile(new File(dir, "config.json").getAbsolutePath());
        if (TextUtils.isEmpty(json))
            return false;
        JSONObject jObj = new JSONObject(json);
        // A missing "ver" gives 0 and selects the legacy branch.
        int ver = jObj.optInt("ver", 0);
        if (ver >= 1) {
            info.setName(jObj.getString("name"));
            parseAeConfig(info, jObj.optJSONObject("ae"));
            // Head, body and end are parsed in this order. The head section's total goes to
            // setStartOffset and the end section's total goes to setEndTime, which is what is
            // copied into templateInfo below.
            parseSection(info, jObj.optJSONObject("piantou"), true);
            parseBody(info, jObj.optJSONObject("middle"), ver);
            parseSection(info, jObj.optJSONObject("end"), false);
            parseMusic(info, jObj.optJSONObject("music"));
            parseSound(info, jObj.optString("sound"));
        } else {
            // legacy config layout
            info.setName(jObj.getString("theme"));
            // "lt" and "aet" are parsed in turn, so if both carry "data" or a background array,
            // the values from "aet" overwrite those from "lt".
            parseLegacyAeConfig(info, jObj.optJSONObject("lt"));
            parseLegacyAeConfig(info, jObj.optJSONObject("aet"));
            parseSection(info, jObj.optJSONObject("piantou"), true);
            parseBody(info, jObj.optJSONObject("mid"), ver);
            parseSection(info, jObj.optJSONObject("end"), false);
            parseLegacyMusic(info, jObj.optJSONObject("music"));
            parseSound(info, jObj.optString("sound"));
        }
        if (templateInfo != null) {
            templateInfo.setName(info.getName());
            // endTime is held in milliseconds and stored here in seconds, e.g. 2500 becomes 2.5f.
            // It is only set by an "end" section; without one, whatever info already held is
            // copied.
            templateInfo.setEndTime(info.getEndTime() / 1000f);
            templateInfo.setThemeInfo(info);
        }
        return true;
    }

    /**
     * A missing begintime or duration makes optDouble return NaN, and casting NaN to int yields 0.
     * "fileName" is required and throws when absent.
     */
    private void parseMusic(ThemeInfo info, JSONObject object) throws JSONException {
        if (object == null)
            return;
        ThemeMusic music = new ThemeMusic();
        music.setBeginTime((int) (object.optDouble("begintime") * 1000));
        music.setDuration((int) (object.optDouble("duration") * 1000));
        String fileName = object.getString("fileName");
        music.setPath(new File(info.getFolder(), fileName).getAbsolutePath());
        info.getMusics().add(music);

    }

    /**
     * Same as parseMusic, except the file name comes from "src".
     */
    @Deprecated
    private void parseLegacyMusic(ThemeInfo info, JSONObject object) throws JSONException {
        if (object == null)
            return;
        ThemeMusic music = new ThemeMusic();
        music.setBeginTime((int) (object.optDouble("begintime") * 1000));
        music.setDuration((int) (object.optDouble("duration") * 1000));
        String src = object.getString("src");
        music.setPath(new File(info.getFolder(), src).getAbsolutePath());
        info.getMusics().add(music);
    }


    /**
     * A non-empty "data" sets the main asset path. Background assets come from "bgArray", falling
     * back to "aeNoneEdit". They replace info's assets only when one of the arrays exists; an
     * empty array sets an empty list.
     */
    private void parseAeConfig(ThemeInfo info, JSONObject object) {
        if (object == null)
            return;
        String assetPath = object.optString("data");
        if (!TextUtils.isEmpty(assetPath))
            info.setPath(new File(info.getFolder(), assetPath).getAbsolutePath());

        JSONArray array = object.optJSONArray("bgArray");
        if (array == null)
            array = object.optJSONArray("aeNoneEdit");
        if (array != null) {
            ArrayList<String> backs = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++)
                backs.add(new File(info.getFolder(), array.optString(i)).getAbsolutePath());
            info.setAssets(backs);
        }
    }

    /**
     * Reads the key "bgArry" with no fallback key; otherwise the same as parseAeConfig.
     */
    @Deprecated
    private void parseLegacyAeConfig(ThemeInfo info, JSONObject object) {
        if (object == null)
            return;
        String assetPath = object.optString("data");
        if (!TextUtils.isEmpty(assetPath))
            info.setPath(new File(info.getFolder(), assetPath).getAbsolutePath());
        JSONArray array = object.optJSONArray("bgArry");
        if (array != null) {
            ArrayList<String> backs = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++)
                backs.add(new File(info.getFolder(), array.optString(i)).getAbsolutePath());
            info.setAssets(backs);
        }
    }

    /**
     * optString yields "" for a missing "sound", so nothing is added. The file is added as a music
     * track starting at 0.
     */
    private void parseSound(ThemeInfo info, String sound) throws JSONException {
        if (TextUtils.isEmpty(sound))
            return;
        ThemeMusic music = new ThemeMusic();
        music.setBeginTime(0);
        // -1: play for the whole duration
        music.setDuration(-1);
        music.setPath(new File(info.getFolder(), sound).getAbsolutePath());
        info.getMusics().add(music);

    }

    /**
     * A head section's videos are enabled and its titles get layer 0; an end section's videos are
     * disabled and its titles get layer 2. Every video needs begintime, duration, src and music,
     * or a JSONException aborts the load.
     */
    private void parseSection(ThemeInfo info, JSONObject object, boolean forHead)
            throws JSONException {
        if (object == null)
            return;
        int totalDuration = 0;
        JSONArray videos = object.optJSONArray("video");
        if (videos != null) {
            int count = videos.length();
            for (int j = 0; j < count; j++) {
                JSONObject temp = videos.getJSONObject(j);
                ThemeVideo video = new ThemeVideo();
                video.setBeginTime((int) (temp.getDouble("begintime") * 1000));
                video.setDuration((int) (temp.getDouble("duration") * 1000));
                // The total is the sum of all video durations plus the titles block's duration,
                // e.g. videos of 2.0 s and 1.5 s with titles of 3 s give 2000 + 1500 + 3000 = 6500
                // ms.
                totalDuration += video.getDuration();
                video.setSource(new File(info.getFolder(), temp.getString("src")).getAbsolutePath());
                video.setMusic(new File(info.getFolder(), temp.getString("music")).getAbsolutePath());
                video.setEnabled(forHead);
                info.getVideos().add(video);
            }
        }

        JSONArray titles = object.optJSONArray("titles");

        if (titles != null && titles.length() > 0) {
            ThemeTitles themeTitles = new ThemeTitles();
            // The section-level "duration" is required only when a non-empty titles array is
            // present.
            themeTitles.setDuration((int) (object.getDouble("duration") * 1000));
            themeTitles.setLayer(forHead ? 0 : 2);
            parseTitles(info, titles, themeTitles);
            info.getTitles().add(themeTitles);
            totalDuration += themeTitles.getDuration();
        }
        // A present section with no videos or titles still sets the offset or end time, to 0.
        if (forHead)
            info.setStartOffset(totalDuration);
        else
            info.setEndTime(totalDuration);
    }

    /**
     * Body backgrounds are disabled and placed on the timeline. A missing begintime or duration
     * becomes 0 through NaN, "clip" defaults to 0, and music and src are set only when non-empty.
     */
    private void parseBody(ThemeInfo info, JSONObject object, int version) throws JSONException {
        if (object == null)
            return;
        JSONArray array = object.optJSONArray("backgrounds");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject temp = array.getJSONObject(i);
            ThemeVideo video = new ThemeVideo();
            video.setBeginTime((int) (temp.optDouble("begintime") * 1000));
            video.setDuration((int) (temp.optDouble("duration") * 1000));
            video.setEnabled(false);
            video.setUseTimeline(true);
            video.setCropMode(temp.optInt("clip"));
            String music = temp.optString("music");
            if (!TextUtils.isEmpty(music)) {
                video.setMusic(new File(info.getFolder(), music).getAbsolutePath());
            }
            String src = temp.optString("src");
            if (!TextUtils.isEmpty(src)) {
                video.setSource(new File(info.getFolder(), src).getAbsolutePath());
            }
            info.getVideos().add(video);
        }
        array = object.optJSONArray("animations");
        for (int i = 0; array != null && i < array.length(); i++) {

            // Animation entries for which ThemeTrack.parse returns null are skipped.
            ThemeTrack track = ThemeTrack.parse(array.optJSONObject(i));
            if (track != null)
                info.getTracks().add(track);
        }
        array = object.optJSONArray("effects");
        if (array != null) {
            parseEffects(info, array, version);
        }
        JSONObject acv = object.optJSONObject("acv");
        if (acv != null) {
            // Once an "acv" object exists, "filter" is required, and reading it here, outside the
            // try, throws out of the load when it is missing.
            String filter = acv.getString("filter");
            if (!TextUtils.isEmpty(filter)) {
                try {
                    // Only a filter equal to "acv", ignoring case, adds an effect. A missing
                    // begintime, duration or src throws inside the try and is swallowed, so that
                    // effect is dropped without notice.
                    if ("acv".equalsIgnoreCase(filter)) {
                        ThemeEffect effect = new ThemeEffect();
                        effect.setFilter(filter);
                        effect.setBeginTime((int) (acv.getDouble("begintime") * 1000));
                        effect.setDuration((int) (acv.getDouble("duration") * 1000));
                        String src = acv.getString("src");
                        effect.setPath(new File(info.getFolder(), src).getAbsolutePath());
                        info.getEffects().add(effect);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reading "filter" sits outside the try, so an entry missing it throws and stops the remaining
     * entries. Any other JSONException for an entry is printed and only that entry is skipped. An
     * empty filter string is skipped.
     */
    private void parseEffects(ThemeInfo info, JSONArray array, int version) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject temp = array.getJSONObject(i);
            String filter = temp.getString("filter");
            if (TextUtils.isEmpty(filter)) {
                continue;
            }
            try {
                ThemeEffect effect = new ThemeEffect();
                effect.setFilter(filter);
                effect.setBeginTime((int) (temp.getDouble("begintime") * 1000));
                effect.setDuration((int) (temp.getDouble("duration") * 1000));
                effect.setRepeat(temp.optInt("repeat") == 1);
                effect.setFilterType(temp.optString("filterType"));
                // Version 1 and later reads the effect file from "fileName". Older configs read
                // the path from "path" and the mask from "src".
                if (version >= 1) {
                    String fileName = temp.optString("fileName");
                    if (!TextUtils.isEmpty(fileName))
                        effect.setPath(new File(info.getFolder(), fileName).getAbsolutePath());
                } else {
                    String path = temp.optString("path");
                    if (!TextUtils.isEmpty(path))
                        effect.setPath(new File(info.getFolder(), path).getAbsolutePath());
                    String maskPath = temp.optString("src");
                    if (!TextUtils.isEmpty(maskPath))
                        effect.setMaskPath(new File(info.getFolder(), maskPath).getAbsolutePath());
                }
                // A "png" effect requires images and imageName. lastRepeat and repeattoimage
                // default to -1 and go to repeatStart and repeatEnd respectively. A "screen"
                // effect reads the same image fields optionally.
                if ("png".equalsIgnoreCase(filter)) {
                    effect.setImages(temp.getInt("images"));
                    effect.setImageName(temp.getString("imageName"));
                    effect.setRepeatStart(temp.optInt("lastRepeat", -1));
                    effect.setRepeatEnd(temp.optInt("repeattoimage", -1));
                } else if ("screen".equalsIgnoreCase(filter)) {
                    effect.setImages(temp.optInt("images"));
                    effect.setImageName(temp.optString("imageName"));
                }
                info.getEffects().add(effect);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each title needs title, fontname, fontsize, begintime, duration, x, y, w and h.
     */
    private void parseTitles(ThemeInfo info, JSONArray array, ThemeTitles titles) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            ThemeTitles.TitleInfo titleInfo = new ThemeTitles.TitleInfo();
            JSONObject temp = array.getJSONObject(i);
            titleInfo.setTitle(temp.getString("title"));
            titleInfo.setFont(temp.getString("fontname"), temp.getInt("fontsize"));
            titleInfo.setBeginTime((int) (temp.getDouble("begintime") * 1000));
            titleInfo.setDuration((int) (temp.getDouble("duration") * 1000));
            titleInfo.setBounds(temp.getInt("x"), temp.getInt("y"),
                    temp.getInt("w"), temp.getInt("h"), false);
            // Rendering comes before the animations are parsed because it replaces the title's
            // width and height with the rendered size. parseAnimationParam then reads that size as
            // its lower bound.
            renderTitle(new File(info.getFolder()), titleInfo);
            JSONArray animations = temp.optJSONArray("animations");
            if (animations != null && animations.length() > 0) {
                ArrayList<ThemeTitles.AnimationsInfo> animationsInfos = new ArrayList<ThemeTitles.AnimationsInfo>();
                for (int j = 0; j < animations.length(); j++) {
                    JSONObject animationsJson = animations.getJSONObject(j);
                    ThemeTitles.AnimationsInfo animationsInfo = new ThemeTitles.AnimationsInfo();
                    // A missing begintime becomes 0 through NaN; "time" and the "start" and "end"
                    // objects are required and throw when absent.
                    animationsInfo.setBegin((int) (animationsJson.optDouble("begintime") * 1000));
                    animationsInfo.setDuration((int) (animationsJson.getDouble("time") * 1000));
                    JSONObject start = animationsJson.getJSONObject("start");
                    if (start != null) {
                        ThemeTitles.AnimationParam para = new ThemeTitles.AnimationParam();
                        parseAnimationParam(para, start, titleInfo.getWidth(), titleInfo.getHeight());
                        animationsInfo.setStartRect(para);
                    }
                    JSONObject end = animationsJson.getJSONObject("end");
                    if (end != null) {
                        ThemeTitles.AnimationParam para = new ThemeTitles.AnimationParam();
                        parseAnimationParam(para, end, titleInfo.getWidth(), titleInfo.getHeight());
                        animationsInfo.setEndRect(para);
                    }
                    animationsInfos.add(animationsInfo);
                }
                titleInfo.setAnimations(animationsInfos);
            }
            titles.addTitle(titleInfo);
        }
    }

    /**
     * Renders the title text into a PNG in the theme folder and updates the title bounds to the rendered size.
     */
    private void renderTitle(File root, ThemeTitles.TitleInfo info) {
        // The file name is built from the title's hashCode and its y and x. A file already there
        // is deleted and rendered again, and the path is stored on the title even if writing later
        // fails.
        File file = new File(root.toString(), String.format("title_%d_%d_%d.png",
                info.getTitle().hashCode(), info.getY(), info.getX()));
        info.setPath(file.getAbsolutePath());
        if (file.exists()) {
            file.delete();
        }
        int width = info.getWidth();
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(info.getFontSize());
        String[] title = info.getTitle().split("\n");
        // Splitting is used only for measuring. The width is the larger of the configured width
        // and the widest line, e.g. configured 200 with lines measuring 180.4 and 251.6 gives
        // round(251.6) = 252.
        for (String str : title)
            width = Math.max(Math.round(paint.measureText(str)), width);
        // The layout centers each line within that width, with spacing multiplier 1 and no extra
        // spacing; its height sets the bitmap height.
        DynamicLayout layout = new DynamicLayout(info.getTitle(),
                paint, width, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        Bitmap bmp = Bitmap.createBitmap(width, layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Clears the bitmap to fully transparent so that only the white text is opaque.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        layout.draw(canvas);
        // The stored width and height become the rendered bitmap size.
        info.setBounds(info.getY(), info.getX(), width, layout.getHeight(), false);
        if (info.getAnimations() != null && info.getAnimations().size() > 0) {
            for (ThemeTitles.AnimationsInfo animation : info.getAnimations()) {
                animation.setSize(width, layout.getHeight());
            }
        }
        try {

            FileOutputStream fos = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality argument 0 is ignored by Bitmap.compress.
                bmp.compress(Bitmap.CompressFormat.PNG, 0, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bmp.recycle();
        }
    }

    /**
     * Every key is required. anchorX and anchorY keep the raw w and h, while width and height are
     * raised to at least the rendered title size, e.g. w 100 with a title width of 252 gives
     * anchorX 100 and width 252.
     */
    private void parseAnimationParam(ThemeTitles.AnimationParam para,
                                     JSONObject temp, int tileW, int tileH) throws JSONException {
        para.scale = temp.getInt("scale");
        para.alpha = temp.getInt("alpha");
        para.x = temp.getInt("x");
        para.y = temp.getInt("y");
        para.anchorX = temp.getInt("w");
        para.anchorY = temp.getInt("h");
        para.width = Math.max(temp.getInt("w"), tileW);
        para.height = Math.max(temp.getInt("h"), tileH);
    }

}
