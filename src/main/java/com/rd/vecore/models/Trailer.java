package com.rd.vecore.models;

/**
 * 预告片设置
 *
 */

public class Trailer {

    /**
     * 预告片路径
     */
    private String path;
    /**
     * 预告片的时长，原时长大于此，截取此时长，否则则播放完原时长数据后，播放此时长余下部分黑屏数据
     */
    private float trailerDuration;
    /**
     * 预告片淡入淡出时长
     */
    private float fadeDuration;

    /**
     * 创建一个预告片,无淡入淡出效果
     *
     * @param path            预告片路径
     * @param trailerDuration 预告片的时长，原时长大于此，截取此时长，否则则播放完原时长数据后，播放此时长余下部分黑屏数据
     */
    public Trailer(String path, float trailerDuration) {
        // A fade duration of 0 means no fade in or out.
        this(path, trailerDuration, 0);
    }

    /**
     * 创建一个预告片
     *
     * @param path            预告片路径
     * @param trailerDuration 预告片的时长，原时长大于此，截取此时长，否则则播放完原时长数据后，播放此时长余下部分黑屏数据
     * @param fadeDuration    预告片淡入淡出时长
     */
    public Trailer(String path, float trailerDuration, float fadeDuration) {
        // Values are stored without any check on sign or on the fade being longer than the
        // trailer.
        this.path = path;
        this.trailerDuration = trailerDuration;
        this.fadeDuration = fadeDuration;
    }

    /**
     * 获取该预告片路径
     */
    public String getPath() {
        return path;
    }

    /**
     * 设置预告片路径
     *
     * @param path 视频路径
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 获取预告片时长
     */
    public float getTrailerDuration() {
        return trailerDuration;
    }

    /**
     * 设置预告片时长
     *
     * @param trailerDuration 预告片的时长，原时长大于此，截取此时长，否则则播放完原时长数据后，播放此时长余下部分黑屏数据
     */
    public void setTrailerDuration(float trailerDuration) {
        this.trailerDuration = trailerDuration;
    }

    /**
     * 获取预告片淡入淡出时长
     */
    public float getFadeDuration() {
        return fadeDuration;
    }

    /**
     * 设置预告片淡入淡出时长
     *
     * @param fadeDuration 预告片淡入淡出时长
     */
    public void setFadeDuration(float fadeDuration) {
        this.fadeDuration = fadeDuration;
    }
}
