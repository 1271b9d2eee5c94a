/*
 * Describes one filter: an id, optional colour adjustments and a feather value, and an optional
 * lookup-table file path. An unset adjustment is NaN. sharpen also serves as the default value.
 * Range-checked setters ignore out-of-range or NaN input and keep the previous value, while
 * feather is clamped. build() puts every adjustment into a VisualM.FilterParams, and adds the
 * lookup path only for FILTER_ID_LOOKUP with a non-empty path. The parcel writer and the parcel
 * constructor use the same field order, and clone copies all nine fields.
 */
package com.rd.vecore.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rd.xpk.editor.modal.VisualM;

/**
 * 滤镜配置
 * <p>
 * 初始1-4为调色滤镜id {@link #FILTER_ID_GRAY}-{@link #FILTER_ID_WARM}
 * 自带的LOOKUP滤镜：{@link #FILTER_ID_LOOKUP}
 * 默认参数值等同于{@link #setDefaultValue(float)}
 */
public class VisualFilterConfig implements Parcelable {
    public static final int FILTER_ID_NORMAL = 0;
    public static final int FILTER_ID_GRAY = 1;
    public static final int FILTER_ID_SEPIA = 2;//复古
    public static final int FILTER_ID_COLD = 3;//冷色调
    public static final int FILTER_ID_WARM = 4;//暖色调
    public static final int FILTER_ID_ACV_START = 5;//acv滤镜的起始id
    /**
     * Built-in effect ids below are offsets from this value; any id at or above it takes the
     * single-value branch of the float[] constructor.
     */
    public static final int FILTER_ID_LOOKUP = 65537;//lookup滤镜
    //磨皮
    public static final int FILTER_ID_BEAUTIFY = FILTER_ID_LOOKUP + 12;
    public static final int FILTER_ID_GAUSSIAN_BLUR = FILTER_ID_LOOKUP + 11;//高斯模糊
    public static final int FILTER_ID_DARK = FILTER_ID_LOOKUP + 10;//暗黑;
    public static final int FILTER_ID_ECHO = FILTER_ID_LOOKUP + 20;//叠影

    //像素
    public static final int FILTER_ID_PIXELATE = FILTER_ID_LOOKUP + 17;
    public static final int FILTER_ID_VIGNETTE = FILTER_ID_LOOKUP + 16;//暗角

    /**
     * Used by the Android parcel framework to rebuild instances through the protected Parcel
     * constructor.
     */
    public static final Creator<VisualFilterConfig> CREATOR = new VisualFilterConfigCreator();
    private int id = FILTER_ID_NORMAL;
    /**
     * NaN marks a parameter as unset; isValid tests for it, and build passes NaN values on as they
     * are.
     */
    private float brightness = Float.NaN;//亮度
    private float exposure = Float.NaN;//曝光
    private float contrast = Float.NaN;//对比度
    private float saturation = Float.NaN;//饱和度
    private float whiteBalance = Float.NaN;//白平衡
    private float sharpen = Float.NaN;//锐化
    private String filterFilePath;
    private float featherX = Float.NaN;

    /**
     * Used only by clone, which then fills every field.
     */
    private VisualFilterConfig() {
    }

    /**
     * 滤镜params 说明{@link VisualM.FilterParams}
     *
     * @param id           调色滤镜{@link VisualFilterConfig}
     *                     {@link VisualFilterConfig#FILTER_ID_NORMAL}
     *                     {@link VisualFilterConfig#FILTER_ID_GRAY} 等等
     *                     其他自带滤镜
     * @param filterParams 参数值
     *                     id不小于{@link #FILTER_ID_LOOKUP}时只取第一个值
     */
    public VisualFilterConfig(int id, float[] filterParams) {
        this(id);

        // A null array leaves only the id set and every parameter NaN.
        if (filterParams == null)
            return;

        // Ids below FILTER_ID_LOOKUP map array positions 0-5 to brightness, exposure, contrast,
        // saturation, white balance and sharpen. A missing position gives NaN, which the setter
        // rejects, so the field stays NaN. For example {0.5f, 20f} sets brightness 0.5, and
        // exposure stays NaN because 20 is outside [-10, 10].
        if (id < FILTER_ID_LOOKUP) {
            float value = filterParams.length > 0 ? filterParams[0] : Float.NaN;
            setBrightness(value);

            value = filterParams.length > 1 ? filterParams[1] : Float.NaN;
            setExposure(value);

            value = filterParams.length > 2 ? filterParams[2] : Float.NaN;
            setContrast(value);

            value = filterParams.length > 3 ? filterParams[3] : Float.NaN;
            setSaturation(value);

            value = filterParams.length > 4 ? filterParams[4] : Float.NaN;
            setWhiteBalance(value);

            value = filterParams.length > 5 ? filterParams[5] : Float.NaN;
            setSharpen(value);
        } else {
            // For lookup-range ids only the first value is used, as sharpen in [0, 1].
            float value = filterParams.length > 0 ? filterParams[0] : Float.NaN;
            setDefaultValue(value);
        }
    }

    /**
     * 初始化
     *
     * @param id           滤镜id
     * @param brightness   范围[-1.0,1.0]
     * @param exposure     范围[-10.0,10.0]
     * @param contrast     范围[0.0,4.0]
     * @param saturation   范围[0.0,2.0]
     * @param whiteBalance 范围[0.0,1.0]
     */
    public VisualFilterConfig(int id, float brightness,
                              float exposure, float contrast, float saturation, float whiteBalance) {
        // Values are stored as given, without the setters' range checks; sharpen and feather stay
        // NaN.
        this.id = id;
        this.brightness = brightness;
        this.exposure = exposure;
        this.contrast = contrast;
        this.saturation = saturation;
        this.whiteBalance = whiteBalance;
    }

    /**
     * 指定滤镜id及.acv滤镜查找表资源文件路径。
     *
     * @param id   滤镜id{@link #FILTER_ID_ACV_START}开始
     * @param path acv滤镜路径
     */
    @Deprecated
    public VisualFilterConfig(int id, String path) {
        // build forwards the path only when the id equals FILTER_ID_LOOKUP.
        this.id = id;
        this.filterFilePath = path;
    }

    /**
     * 指定滤镜查找表资源文件路径，滤镜id为{@link #FILTER_ID_LOOKUP}
     * 如果需要重置参数请调用{@link #resetParams()}
     *
     * @param acvPath acv滤镜路径
     */
    public VisualFilterConfig(String acvPath) {
        // Every parameter stays NaN; call resetParams to clear values set later.
        this.id = FILTER_ID_LOOKUP;
        this.filterFilePath = acvPath;
    }

    /**
     * 指定滤镜id
     *
     * @param id 滤镜id
     */
    public VisualFilterConfig(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isValid() {

        // False only for FILTER_ID_NORMAL with all eight parameters NaN; the file path is not
        // checked. For example new VisualFilterConfig(0) is invalid until setSharpen(0.3f) is
        // called.
        return !(id == FILTER_ID_NORMAL && Float.isNaN(brightness) && Float.isNaN(exposure) && Float.isNaN(contrast) && Float.isNaN(saturation) && Float.isNaN(whiteBalance) && Float.isNaN(sharpen) && Float.isNaN(
                featherX));
    }

    public VisualFilterConfig resetParams() {
        // Clears every adjustment to the unset state; the id and file path are kept.
        brightness = exposure = contrast = saturation = whiteBalance = sharpen = featherX = Float.NaN;
        return this;
    }

    public VisualFilterConfig setId(int id) {
        // A negative id falls back to FILTER_ID_NORMAL, so setId(-3) stores 0.
        if (id >= 0)
            this.id = id;
        else
            this.id = FILTER_ID_NORMAL;
        return this;
    }

    /**
     * 设置默认参数值，默认为sharpen,范围0- 1.0f
     */
    public VisualFilterConfig setDefaultValue(float defaultValue) {
        return setSharpen(defaultValue);
    }

    public VisualFilterConfig setFeatherX(float featherX) {
        // Clamps to [0, 1], so 1.5 becomes 1 and -0.2 becomes 0; NaN passes through Math.min and
        // Math.max as NaN, which marks feather unset again.
        this.featherX = Math.max(0, Math.min(featherX, 1f));
        return this;
    }

    public float getFeatherX() {
        return featherX;
    }

    /**
     * 获得当前亮度值
     */
    public float getBrightness() {
        return brightness;
    }

    /**
     * 设置亮度值 取值范围：[-1.0,1.0]
     */
    public VisualFilterConfig setBrightness(float brightness) {
        // NaN or out-of-range input fails the comparison and is ignored without error, keeping the
        // earlier value; the other range-checked setters behave the same way.
        if (brightness >= -1.0f && brightness <= 1.0f)
            this.brightness = brightness;
        return this;
    }

    /**
     * 获得当前曝光值
     */
    public float getExposure() {
        return exposure;
    }

    /**
     * 设置曝光。取值范围：[-10.0,10.0]
     */
    public VisualFilterConfig setExposure(float exposure) {
        if (exposure >= -10.0f && exposure <= 10.0f)
            this.exposure = exposure;
        return this;
    }

    /**
     * 获得当前对比度
     */
    public float getContrast() {
        return contrast;
    }

    /**
     * 设置对比度。取值范围：[0.0,4.0]
     */
    public VisualFilterConfig setContrast(float contrast) {
        if (contrast >= 0.0f && contrast <= 4.0f)
            this.contrast = contrast;
        return this;
    }


    /**
     * 获得当前饱和度
     */
    public float getSaturation() {
        return saturation;
    }

    /**
     * 饱和度。 取值范围：[0.0,2.0]
     */
    public VisualFilterConfig setSaturation(float saturation) {
        if (saturation >= 0.0f && saturation <= 2.0f)
            this.saturation = saturation;
        return this;
    }

    /**
     * 获得当前白平衡值
     */
    public float getWhiteBalance() {
        return whiteBalance;
    }

    /**
     * 白平衡。 取值范围：[0,1]
     */
    public VisualFilterConfig setWhiteBalance(float whiteBalance) {
        if (whiteBalance >= 0 && whiteBalance <= 1.0f)
            this.whiteBalance = whiteBalance;
        return this;
    }

    public float getSharpen() {
        return sharpen;
    }

    public VisualFilterConfig setSharpen(float sharpen) {
        if (sharpen >= 0f && sharpen <= 1.0f)
            this.sharpen = sharpen;
        return this;
    }

    /**
     * 获得当前调整列表路径
     */
    public String getFilterFilePath() {
        return filterFilePath;
    }

    /**
     * 滤镜查找表资源文件路径
     *
     * @param filterFile 图片路径
     * @return this
     */
    public VisualFilterConfig setFilterFilePath(String filterFile) {
        this.filterFilePath = filterFile;

        return this;
    }

    public VisualM.FilterParams build() {
        VisualM.FilterParams filter = new VisualM.FilterParams();
        // Unset fields are put as NaN too, so the receiver gets all seven keys every time.
        filter.put("brightness", brightness);
        filter.put("contrast", contrast);
        filter.put("exposure", exposure);
        filter.put("saturation", saturation);
        filter.put("whiteblance", whiteBalance);
        filter.put("default", sharpen);
        filter.put("feather", featherX);//羽化

        // The lookup path needs both a non-empty string and id FILTER_ID_LOOKUP; sharpen is then
        // also passed as the params' default value.
        if (!TextUtils.isEmpty(filterFilePath) && getId() == FILTER_ID_LOOKUP) {
            filter.put("lookupfilterpath", filterFilePath);
            filter.setDefaultValue(sharpen);
        }

        return filter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read in exactly this order; feather is written last, after
        // the path string.
        dest.writeInt(this.id);
        dest.writeFloat(this.brightness);
        dest.writeFloat(this.exposure);
        dest.writeFloat(this.contrast);
        dest.writeFloat(this.saturation);
        dest.writeFloat(this.whiteBalance);
        dest.writeFloat(this.sharpen);
        dest.writeString(this.filterFilePath);
        dest.writeFloat(featherX);
    }

    protected VisualFilterConfig(Parcel in) {
        this.id = in.readInt();
        this.brightness = in.readFloat();
        this.exposure = in.readFloat();
        this.contrast = in.readFloat();
        this.saturation = in.readFloat();
        this.whiteBalance = in.readFloat();
        this.sharpen = in.readFloat();
        this.filterFilePath = in.readString();
        // Read last, matching its position in writeToParcel.
        featherX = in.readFloat();
    }

    @Override
    public VisualFilterConfig clone() {
        // Goes through the private constructor and copies every field, including the path string
        // reference.
        VisualFilterConfig value = new VisualFilterConfig();
        value.id = this.id;
        value.brightness = this.brightness;
        value.exposure = exposure;
        value.contrast = contrast;
        value.saturation = saturation;
        value.whiteBalance = whiteBalance;
        value.sharpen = sharpen;
        value.filterFilePath = this.filterFilePath;

        value.featherX = featherX;
        return value;
    }

    static class VisualFilterConfigCreator implements Creator<VisualFilterConfig> {
        @Override
        public VisualFilterConfig createFromParcel(Parcel in) {
            return new VisualFilterConfig(in);
        }

        @Override
        public VisualFilterConfig[] newArray(int size) {
            return new VisualFilterConfig[size];
        }
    }
}
