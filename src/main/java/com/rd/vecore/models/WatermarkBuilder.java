package com.rd.vecore.models;

import android.graphics.RectF;
import android.view.View;

/**
 * 水印构建
 */
public abstract class WatermarkBuilder {
    private String path;
    /**
     * Starts empty; the getter returns this same object, so edits through it change the builder.
     */
    private RectF showRect = new RectF();
    /**
     * Both times default to 0, and nothing checks that start is not after end.
     */
    private float endTime = 0;
    private float startTime = 0;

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

    /**
     * 获取 水印View
     * 其它属性，如背景透明、字体颜色等 请自我实现
     */
    public abstract View getView();

}
