package com.rd.vecore.models;

import android.graphics.RectF;

/**
 * 水印类
 */
public class Watermark {
    /**
     * 默认模式
     */
    public static int MODE_DEFAULT = 0;
    /**
     * 自定义区域，扩展
     */
    public static int MODE_CUSTOM_RECT_EXPANDING = 1;
    /**
     * 自定义区域，保持
     */
    public static int MODE_CUSTOM_RECT_KEEP = 2;
    /**
     * 自定义区域，不处理
     */
    public static int MODE_CUSTOM_RECT_NONE = 3;
    private String path;
    /**
     * Any int is stored; nothing enforces the 0-3 range in the doc.
     */
    private int showMode = MODE_DEFAULT;
    private boolean useLayoutRect = false;
    /**
     * Starts as an empty rect, never null until a setter passes null; the getter returns this same
     * object, so edits through it change the watermark.
     */
    private RectF showRect = new RectF();
    /**
     * Both times default to 0, and no setter checks that start is not after end.
     */
    private float endTime = 0;
    private float startTime = 0;

    /**
     * The path is stored as given, without a check.
     */
    public Watermark(String path) {
        this.path = path;
    }

    /**
     * 水印图片的路径
     */
    public String getPath() {
        return path;
    }

    /**
     * 设置水印图片的路径
     *
     * @param imgPath 图片水印的路径
     */
    public void setPath(String imgPath) {
        this.path = imgPath;
    }

    /**
     * 获取显示模式
     *
     * @return 显示模式
     */
    public int getShowMode() {
        return showMode;
    }

    /**
     * 设置显示模式
     * 0-3
     */
    public void setShowMode(int showMode) {
        this.showMode = showMode;
    }

    /**
     * 水印图片添加的起始时间
     * 相对视频的时间
     *
     * @return 秒
     */
    public float getStartTime() {
        return startTime;
    }

    /**
     * 水印添加的起始时间
     * 相对视频时间 单位s 默认为0 起始时间
     * 与展示结束时间共同组成时间区间 {startTime,endTime} (视频中的时间)
     */
    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    /**
     * 水印的结束时间
     *
     * @return 秒
     */
    public float getEndTime() {
        return endTime;
    }

    /**
     * 水印的结束时间 默认为0
     * 与起始时间共同组成时间区间{startTime,endTime} (视频中的时间)
     *
     * @param endTime 秒
     */
    public void setEndTime(float endTime) {
        this.endTime = endTime;
    }

    /**
     * 显示区域
     *
     * @return 显示区域
     */
    public RectF getShowRect() {
        return showRect;
    }

    /**
     * 比例范围 显示区域
     */
    public void setShowRect(RectF showRect) {
        this.showRect = showRect;
    }

    public boolean isUseLayoutRect() {
        return useLayoutRect;
    }

    public void setUseLayoutRect(boolean useLayoutRect) {
        this.useLayoutRect = useLayoutRect;
    }
}
