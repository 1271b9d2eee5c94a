/*
 * Groups media objects into one scene and derives its duration, display aspect ratio and filter
 * state from them according to the permutation mode. In linear mode the media play one after
 * another, so durations add up; in combination mode they overlay, so the longest timeline wins and
 * backgrounds are hidden. Filter changes fan out to every media object, while the filter list is
 * read from the first. The scene round-trips through a Parcel whose header marker tells the reader
 * which layout to expect.
 */
package com.rd.vecore.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.models.effect.AEFragmentConfig;
import com.rd.vecore.models.effect.AEFragmentTrack;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AspectRatioProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 场景
 * <li>场景由多素材组成,每个素材都可以调色,旋转(后期加上特效,字幕),就像一个项目，而MediaObject则是动画中的层，可以移动位置，大小等
 * <li>如果有多个场景，这场景成线性排列，画面会切换
 * <li>如果只有一个场景，那只有一个场景，如果有多个，这些场景是由多个MediaObject组成，可以自由排列，则画面为组合的画面
 * <li>Scene也有个属性,DisAspectRatiou可以和MediaObject 一样都用该属性来处理拉伸效果。
 *
 */

public class Scene implements Parcelable, VisualFilterInterface, AspectRatioProvider {

    /**
     * 次序
     */
    private List<MediaObject> mediaObjects = new ArrayList<MediaObject>();

    /**
     * Created lazily by addAEFragment, so it is null until the first fragment is added;
     * getAllAEFragmentList returns it as is.
     */
    private List<AEFragmentTrack> aeFragments;

    /**
     * 用户定义
     */
    private Object tag;

    /**
     * 场景转场设置<br>
     * <li>对于组合的场景，Transition属性是没之有效的
     */
    private Transition transition;


    /**
     * 拉伸,适配比例, 0.1-2.0之间
     * <li>如果是线性序列模式,此设置无效
     * <li>如果是组合模式,这是多素材合并的最终适配按比例
     *
     * @hide
     */
    private float disAspectRatio = 1.0f;

    /**
     * 排列模式
     */
    private PermutationMode permutationMode = PermutationMode.LINEAR_MODE;

    public Scene() {
    }

    /**
     * 通过一个普通素材创建场景
     *
     * @param normalMedia 普通素材
     * @throws InvalidArgumentException media为空,或者 类型不为照片或者视频
     */
    public Scene(String normalMedia) throws InvalidArgumentException {
        addMedia(normalMedia);
    }


    /**
     * 添加素材
     *
     * @param media 素材 类型 照片或者 视频
     * @return 添加成功素材信息,成功后可以对其进行裁剪，调色等操作
     * @throws InvalidArgumentException media为空(null) 或者  类型不为照片或者视频
     */
    public MediaObject addMedia(String media) throws InvalidArgumentException {
        MediaObject obj = new MediaObject(media);
        mediaObjects.add(obj);
        // In combination mode every object already in the list, not only the new one, gets its
        // background hidden, so the scene stays consistent after each addition.
        if (permutationMode == PermutationMode.COMBINATION_MODE) {
            //组合模式,去掉背景
            for (MediaObject o : mediaObjects) {
                o.setBackgroundVisiable(false);
            }
        }
        return obj;
    }

    /**
     * 添加AE片段
     *
     * @param info AE片段实体
     */
    public void addAEFragment(AEFragmentInfo info, float startTime, float duration) {
        if (aeFragments == null) {
            aeFragments = new ArrayList<>();
        }
        // info must be an AEFragmentConfig, since the cast throws ClassCastException otherwise;
        // the last argument to the track is always false here.
        aeFragments.add(new AEFragmentTrack((AEFragmentConfig) info, startTime, duration, false));
    }

    /**
     * 添加AE 片段
     *
     * @param info
     */
    public void addAEFragment(AEFragmentInfo info) {
        addAEFragment(info, 0, 0);
    }


    /**
     * 添加素材
     *
     * @param mediaObject 素材
     * @return 素材
     */
    public Scene addMedia(MediaObject mediaObject) {
        // Appends the object as given without touching its background even in combination mode,
        // and returns the scene so calls can be chained.
        mediaObjects.add(mediaObject);
        return this;
    }


    public List<AEFragmentTrack> getAllAEFragmentList() {
        return aeFragments;
    }


    /**
     * 设置组合模式画面缩放比例,组合模式下，画面宽高比例和实际输出会偏差，1为正常，0.5，0.75，1.5等
     *
     * @param aspectRatio 比例
     */
    public void setDisAspectRatio(float aspectRatio) {
        // Clamps into [0.1, 2.0], e.g. 2.5 becomes 2.0 and 0.05 becomes 0.1, then switches to
        // combination mode directly, without the background pass that setPermutationMode performs.
        this.disAspectRatio = Math.max(0.1f, Math.min(aspectRatio, 2.0f));
        this.permutationMode = PermutationMode.COMBINATION_MODE;
    }


    @Override
    public void changeFilterList(List<VisualFilterConfig> visualFilterConfigList) throws InvalidArgumentException {
        // Applies the same filter list to each media object in order; an exception from one object
        // stops the loop, leaving earlier objects already changed.
        final int size = mediaObjects.size();
        for (int i = 0; i < size; i++) {
            MediaObject obj = mediaObjects.get(i);
            obj.changeFilterList(visualFilterConfigList);
        }
    }

    @Override
    public void changeFilter(int type, float... value) throws InvalidArgumentException {
        final int size = mediaObjects.size();
        for (int i = 0; i < size; i++) {
            MediaObject obj = mediaObjects.get(i);
            obj.changeFilter(type, value);
        }

    }

    /**
     * 多素材更换滤镜
     */

    @Override
    public void changeFilter(VisualFilterConfig filter) throws InvalidArgumentException {
        if (mediaObjects != null) {
            final int size = mediaObjects.size();
            for (int i = 0; i < size; i++) {
                mediaObjects.get(i).changeFilter(filter);
            }
        }
    }


    @Override
    public List<VisualFilterConfig> getFilterList() {
        if (mediaObjects != null && mediaObjects.size() > 0) {
            // Reports the first media object's list as the scene's; null when the scene has no
            // media.
            return mediaObjects.get(0).getFilterList();
        }
        return null;
    }

    /**
     * 获取所有的素材
     *
     * @return 素材
     */
    public List<MediaObject> getAllMedia() {
        // Returns the live list, so changes by the caller alter the scene directly.
        return mediaObjects;
    }

    /**
     * 设置转场 <br>
     * <li>如果是组合模式,转场无效
     *
     * @param type          转场特效,具体值请查看 {@link TransitionType}
     * @param grayAlphaPath 如果是 {@link TransitionType#ALPHA_GRAY} 特效，参数值为 一个灰度Alpha图
     * @return 转场
     */
    public Transition setTransition(TransitionType type, String grayAlphaPath) {
        // Reuses an existing transition object by updating its type and path, so a caller holding
        // the instance returned earlier sees the change.
        if (this.transition == null) {
            this.transition = new Transition(type, grayAlphaPath);
        } else {
            this.transition.setType(type);
            this.transition.setGrayAlphaPath(grayAlphaPath);
        }
        return this.transition;
    }

    /**
     * 设置转场
     *
     * @param transition 转场实例
     */
    public void setTransition(Transition transition) {
        this.transition = transition;
    }

    /**
     * 获取转场
     *
     * @return 转场
     */
    public Transition getTransition() {
        return transition;
    }


    /**
     * 获取场景的时长
     *
     * @return 时长 单位：秒
     */
    public float getDuration() {
        //暂时组合模式,计算最大时长,多个素材情况
        if (mediaObjects == null || mediaObjects.size() == 0) return 0.0f;

        // Example in combination mode: one object with timeline end 5 and another with timeline
        // end 0 and duration 3 gives max(5, 3) = 5, because a zero timeline end falls back to the
        // object's duration.
        if (permutationMode == PermutationMode.COMBINATION_MODE) {
            //当前仅一个场景,因此其时长,就是其时间轴长
            float max = 0.0f;
            for (MediaObject obj : mediaObjects) {
                float t = obj.getTimelineTo();
                if (t == 0.0f) {
                    t = obj.getDuration();
                }
                max = Math.max(max, t);
            }
            return max;
        } else {
            // Linear mode sums durations, clamping negatives to zero: durations 2, -1 and 3 give
            // 5.
            float time = 0;
            for (MediaObject obj : mediaObjects) {
                time += Math.max(0, obj.getDuration());
            }
            return time;
        }
    }

    /**
     * 获取场景的时间轴时间
     *
     * @return 时间轴时间
     */
    public float getTimeLineDuation() {
        if (mediaObjects == null || mediaObjects.size() == 0) return 0.0f;
        if (permutationMode == PermutationMode.COMBINATION_MODE) {
            float max = 0.0f;
            for (MediaObject obj : mediaObjects) {
                // Unlike getDuration, takes the larger of timeline end and duration for each
                // object even when the timeline end is nonzero: timeline end 4 with duration 6
                // counts as 6.
                max = Math.max(max, Math.max(obj.getTimelineTo(), obj.getDuration()));
            }
            return max;
        } else {
            float time = 0;
            for (MediaObject obj : mediaObjects) {
                time += Math.max(0, obj.getDuration());
            }
            return time;
        }
    }

    /**
     * 设置排序模式,组合模式 先忽略转场.以画面组合方式拼接,
     * <li>其中背景层也去掉<br>
     * <li>在进行播放的时候，如果是组合模式，backGroudVideoView将消失
     * <li>线性模式,添加转场,以多场景优先,使用前提:至少有2个场景
     *
     * @param permutationMode 排序模式
     */
    public void setPermutationMode(PermutationMode permutationMode) {
        if (permutationMode == null) return;
        // Stores the constant looked up by name, which is the same enum constant passed in; a null
        // argument leaves the mode unchanged.
        this.permutationMode = PermutationMode.valueOf(permutationMode.name());
        if (this.permutationMode == PermutationMode.COMBINATION_MODE) {
            //组合模式,去掉背景
            for (MediaObject o : mediaObjects) {
                o.setBackgroundVisiable(false);//组合模式,默认去掉背景
            }
        }
    }

    /**
     * 获取排序模式
     *
     * @return
     */
    public PermutationMode getPermutationMode() {
        return permutationMode;
    }


    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: marker string, layout number, aspect ratio, tag kind code with tag, media list,
        // transition, mode ordinal; the Parcel constructor reads in this exact order.
        dest.writeString("190105SceneObj");
        final int newVersion = 1;
        dest.writeInt(newVersion);
        dest.writeFloat(this.disAspectRatio);
        // Tag kind codes are -200 for Parcelable, -201 for Serializable and -202 for anything
        // else, including null, in which case no tag data follows.
        if (tag instanceof Parcelable) {
            dest.writeInt(-200);
            dest.writeParcelable((Parcelable) tag, flags);
        } else if (tag instanceof Serializable) {
            dest.writeInt(-201);
            dest.writeSerializable((Serializable) tag);
        } else {
            dest.writeInt(-202);
        }

        dest.writeTypedList(mediaObjects);
        dest.writeParcelable(this.transition, flags);
        dest.writeInt(this.permutationMode == null ? -1 : this.permutationMode.ordinal());
    }

    /**
     * Remembers the start position so that, when the first string is not the marker, it rewinds
     * and reads the parcel as starting directly with the media list, leaving aspect ratio at 1.0
     * and tag null.
     */
    protected Scene(Parcel in) {
        //兼容老版本
        int p = in.dataPosition();

        {
            //最新版本
            String s = in.readString();
            if ("190105SceneObj".equals(s)) {
                // 版本号
                in.readInt();
                this.disAspectRatio = in.readFloat();
                int tagClsaaId = in.readInt();
                if (tagClsaaId == -200) {
                    tag = in.readParcelable(getClass().getClassLoader());
                } else if (tagClsaaId == -201) {
                    tag = in.readSerializable();
                } else {
                    tag = null;
                }
            } else {
                in.setDataPosition(p);
            }
        }
        mediaObjects = in.createTypedArrayList(MediaObject.CREATOR);
        // An empty list replaces a null one so later methods that iterate mediaObjects without a
        // null check keep working.
        if (mediaObjects == null) mediaObjects = new ArrayList<>();
        this.transition = in.readParcelable(Transition.class.getClassLoader());
        int tmpPermutationMode = in.readInt();
        // -1 maps back to a null mode, and with a null mode both duration methods take the linear
        // branch.
        this.permutationMode = tmpPermutationMode == -1 ? null : PermutationMode.values()[tmpPermutationMode];
    }

    public static final Creator<Scene> CREATOR = new SceneCreator();


    /**
     * 获取在组合排列模式下的缩放比例
     */
    public float getDisAspectRatioByCombination() {
        return disAspectRatio;
    }

    /**
     * Combination mode returns the stored ratio. Otherwise one object gives that object's own
     * ratio, several are passed as a copied list to EnhanceVideoEditor.getMediaObjectOutSize, and
     * an empty scene returns the given aspectRatio unchanged.
     */
    @Override
    public float getDisAspectRatio(float aspectRatio) {
        if (permutationMode == PermutationMode.COMBINATION_MODE) return disAspectRatio;
        if (mediaObjects == null) return aspectRatio;
        if (mediaObjects.size() == 1) return mediaObjects.get(0).getDisAspectRatio(aspectRatio);
        if (mediaObjects.size() > 1) {
            return EnhanceVideoEditor.getMediaObjectOutSize(new ArrayList<>(mediaObjects), null, aspectRatio, 640, false, false);

        }
        return aspectRatio;
    }

    /**
     * 是否多素材组成
     *
     * @return
     */
    public boolean isMultiMediaObjects() {
        return mediaObjects != null && mediaObjects.size() > 1;
    }

    /**
     * Copies media objects and the transition by cloning each, plus mode and aspect ratio; setting
     * mode through setPermutationMode hides the cloned objects' backgrounds in combination mode.
     */
    @Override
    public Scene clone() {
        Scene custom = new Scene();
        final int size = mediaObjects.size();
        for (int i = 0; i < size; i++) {
            MediaObject obj = mediaObjects.get(i);
            custom.addMedia(obj.clone());
        }
        custom.setPermutationMode(permutationMode);
        custom.disAspectRatio = disAspectRatio;
        Transition tran = this.getTransition();
        if (tran != null) {
            custom.setTransition(tran.clone());
        }
        return custom;
    }

    static class SceneCreator implements Creator<Scene> {
        @Override
        public Scene createFromParcel(Parcel source) {
            return new Scene(source);
        }

        @Override
        public Scene[] newArray(int size) {
            return new Scene[size];
        }
    }
}
