package com.rd.vecore.models.effect;

import com.rd.vecore.models.EffectInfo;
import com.rd.vecore.models.EffectResourceStore;
import com.rd.vecore.models.EffectType;

import java.util.List;

/**
 * An effect over a time range (seconds): a built-in effect type with filter id -1, or a filter
 * id. Made from an EffectInfo, it keeps its generated data in that EffectInfo.
 */
public class EffectConfig implements EffectResourceStore {
    private final int id;
    private final EffectType type;
    private float startTime;
    private float endTime;
    private final Object[] extra;
    private EffectResourceStore store;
    private Object data;

    public EffectConfig(int id, EffectType type, float startTime, float endTime, Object... extra) {
        this.id = id;
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.extra = extra;
    }

    public EffectConfig(EffectInfo info) {
        this(info.getFilterId(), info.getEffectType(), info.getStartTime(), info.getEndTime());
        store = info;
    }

    public EffectConfig(EffectConfig other) {
        this(other.id, other.type, other.startTime, other.endTime, other.extra);
        store = other.store;
        data = other.data;
    }

    public int getId() {
        return id;
    }

    public EffectType getType() {
        return type;
    }

    public float getStartTime() {
        return startTime;
    }

    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    public float getEndTime() {
        return endTime;
    }

    public void setEndTime(float endTime) {
        this.endTime = endTime;
    }

    public Object[] getExtra() {
        return extra;
    }

    /**
     * True when the two ranges share some time.
     */
    public boolean overlaps(EffectConfig other) {
        return startTime < other.endTime && other.startTime < endTime;
    }

    public boolean overlapsAny(List<EffectConfig> list) {
        for (EffectConfig config : list) {
            if (overlaps(config)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the other range lies wholly within this one.
     */
    public boolean covers(EffectConfig other) {
        return startTime <= other.startTime && other.endTime <= endTime;
    }

    /**
     * Widens this range over every range of the list that it overlaps.
     */
    public void absorb(List<EffectConfig> list) {
        for (EffectConfig config : list) {
            if (overlaps(config)) {
                startTime = Math.min(startTime, config.startTime);
                endTime = Math.max(endTime, config.endTime);
            }
        }
    }

    @Override
    public void setData(Object data) {
        if (store != null) {
            store.setData(data);
        } else {
            this.data = data;
        }
    }

    @Override
    public Object getData() {
        return store != null ? store.getData() : data;
    }

    /**
     * A copy over the same range and generated data.
     */
    @Override
    public EffectConfig clone() {
        return new EffectConfig(this);
    }

    @Override
    public String toString() {
        return "EffectConfig{id=" + id + ", type=" + type + ", " + startTime + "<>" + endTime + "}";
    }
}
