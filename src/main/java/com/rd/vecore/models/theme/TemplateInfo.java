/*
 * Holds a theme template's name, path key, icon source and head and tail durations, and exposes
 * them through the MVInfo interface.
 */
package com.rd.vecore.models.theme;

import android.text.TextUtils;

import com.rd.vecore.models.MVInfo;

/**
 * 主题信息
 */
public class TemplateInfo implements MVInfo {
    private float lastDuration = 0f, headDuration = 0f;
    /**
     * 名称
     */
    private String name;
    private ThemeInfo iconInfo;
    private String key;

    public String getPath() {
        return key;
    }

    public void setPath(String key) {
        this.key = key;
    }

    @Override
    public int getId() {
        // An empty or null path gives id -1; otherwise the id is the path's hash code, so equal
        // paths share an id and different paths can collide.
        if (TextUtils.isEmpty(key)) {
            return -1;
        }
        return key.hashCode();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getIcon() {
        // The icon comes from the attached ThemeInfo and is null until one is set.
        return iconInfo != null ? iconInfo.getIconPath() : null;
    }

    @Override
    public float getHeadDuration() {
        return headDuration;
    }

    @Override
    public float getLastDuration() {
        return lastDuration;
    }


    /**
     * Stores the value that getHeadDuration returns.
     */
    public void setStartTime(float headDuration) {
        this.headDuration = headDuration;
    }


    /**
     * Stores the value that getLastDuration returns.
     */
    public void setEndTime(float lastDuration) {
        this.lastDuration = lastDuration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ThemeInfo getThemeInfo() {
        return iconInfo;
    }

    public void setThemeInfo(ThemeInfo iconInfo) {
        this.iconInfo = iconInfo;
    }

}
