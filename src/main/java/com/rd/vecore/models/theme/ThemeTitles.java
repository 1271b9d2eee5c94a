/*
 * Collects a theme's title entries and turns them into one MGroup of SEO visuals, each placed on
 * the timeline at its title's begin time for its duration. Each TitleInfo carries bounds, font and
 * a list of AnimationsInfo keyframes. buildGroup reads that list to choose between a
 * three-keyframe fade setup and a move animation, converting each keyframe's AnimationParam into a
 * Rect through fillRect. addTitle must be called at least once before buildGroup, since the title
 * list is only created there.
 */
package com.rd.vecore.models.theme;

import android.graphics.Rect;

import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.MGroup;
import com.rd.xpk.editor.modal.SEO;
import com.rd.xpk.editor.modal.VisualM;

import java.util.ArrayList;
import java.util.List;

class ThemeTitles {
    /**
     * Starts at 0 and is only lowered by addTitle, so it changes only for titles beginning before
     * 0; only toString reads it.
     */
    private int beginTime;
    private int duration;
    private int layer = 1;
    private ArrayList<TitleInfo> titles;

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void addTitle(TitleInfo title) {
        beginTime = Math.min(beginTime, title.beginTime);
        titles().add(title);
    }

    /**
     * Creates the list on first use.
     */
    private List<TitleInfo> titles() {
        if (titles == null) {
            titles = new ArrayList<TitleInfo>();
        }
        return titles;
    }

    @Override
    public String toString() {
        return "ThemeTitlesInfo [begintime=" + beginTime + ", duration="
                + duration + "]";
    }

    /**
     * Builds one SEO per title, sized to the title's width and height, lasting its duration, in
     * blend-one mode and timed from beginTime to beginTime + duration; e.g. beginTime 1000 and
     * duration 2000 give 1000..3000.
     */
    public M buildGroup() {
        ArrayList<VisualM> vms = new ArrayList<VisualM>();
        for (TitleInfo title : titles) {
            SEO seo = new SEO(title.getPath(), title.getWidth(),
                    title.getHeight());
            seo.setIntrinsicDuration(title.duration);
            seo.setBlendOneMode(true);
            // Titles without animations, or whose animations fit neither case, get only size,
            // duration and timeline range.
            if (title.getAnimations() != null) {
                // A fade sequence fades in over the first keyframe's duration and out over the
                // third's, and shows the title at the first keyframe's fixed rectangle.
                if (title.isFadeSequence()) {
                    seo.setFadeInOut(title.getAnimations().get(0).getDuration(),
                            title.getAnimations().get(2).getDuration());
                    seo.setShowRectangle(title.getAnimations().get(0)
                                    .getStartRect().getRect(true),
                            title.getAnimations().get(0).getEndRect()
                                    .getRect(true), title.getWidth(),
                            title.getHeight());
                    // The clip covers the whole title image.
                    seo.setClipRectangle(
                            new Rect(0, 0, title.getWidth(), title.getHeight()),
                            null);
                } else if (title.isMove()) {
                    // Otherwise, when the first keyframe changes placement, the SEO moves from
                    // that keyframe's start rectangle to its end rectangle; later keyframes are
                    // not read.
                    seo.setAnimationType(M.AnimationType.MO_ANIMATION_TYPE_MOVE);
                    seo.setShowRectangle(title.getAnimations().get(0)
                                    .getStartRect().getRect(true),
                            title.getAnimations().get(0).getEndRect()
                                    .getRect(true), title.getWidth(),
                            title.getHeight());
                    seo.setClipRectangle(
                            new Rect(0, 0, title.getWidth(), title.getHeight()),
                            null);
                }
            }
            seo.setTimelineRange(title.beginTime, title.duration
                    + title.beginTime);
            vms.add(seo);
        }
        MGroup group = new MGroup(vms);
        return group;
    }

    /**
     * One title image with its timing, bounds, font and keyframes; beginTime and duration are
     * public and read directly by buildGroup.
     */
    public static class TitleInfo {
        public int beginTime;
        public int duration;
        private int x, y, width, height;
        private String fontName;
        private int fontSize;
        private String title;
        private String path;
        private List<AnimationsInfo> animations;

        public void setBeginTime(int beginTime) {
            this.beginTime = beginTime;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getFontSize() {
            return fontSize;
        }

        public void setFont(String fontname, int fontSize) {
            this.fontName = fontname;
            this.fontSize = fontSize;
        }

        /**
         * Stores top and left as y and x, and the third and fourth arguments as width and height;
         * with into3D, y is then reduced by half the width and x by half the height.
         */
        public void setBounds(int top, int left, int bottom, int right,
                              boolean into3D) {
            this.y = top;
            this.x = left;
            this.width = bottom;
            this.height = right;
            if (into3D) {
                this.y -= width / 2;
                this.x -= height / 2;
            }
        }

        public int getY() {
            return y;
        }

        public int getX() {

            return x;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public List<AnimationsInfo> getAnimations() {
            return animations;
        }

        public void setAnimations(List<AnimationsInfo> animaions) {
            this.animations = animaions;
        }

        /**
         * 是否为3个位置不变的关键帧,首段渐入、末段渐出
         */
        public boolean isFadeSequence() {
            if (getAnimations() == null || getAnimations().size() < 3)
                return false;
            // Fewer than three keyframes were rejected above, so this rejects more than three.
            boolean isTrue = getAnimations().size() == 3;
            if (!isTrue)
                return isTrue;
            isTrue = getAnimations().get(0).isSameRect()
                    && getAnimations().get(1).isSameRect()
                    && getAnimations().get(2).isSameRect() && isTrue;
            isTrue = isTrue
                    && getAnimations().get(0).getStartRect()
                    .isSamePlacement(getAnimations().get(1).getStartRect())
                    && getAnimations()
                    .get(0)
                    .getStartRect()
                    .isSamePlacement(getAnimations().get(2).getStartRect());
            // Alpha is an int, so only exact values 0 and 1 match.
            isTrue = isTrue
                    && getAnimations().get(0).getStartRect().alpha == 0
                    && getAnimations().get(0).getEndRect().alpha == 1
                    && getAnimations().get(2).getStartRect().alpha == 1
                    && getAnimations().get(2).getEndRect().alpha == 0;
            return isTrue;
        }

        public boolean isMove() {
            if (getAnimations() == null || getAnimations().size() < 1)
                return false;
            // Only the first keyframe decides; a static first keyframe means no move even when
            // later ones change.
            boolean move = !getAnimations().get(0).isSameRect();
            return move;
        }

        @Override
        public String toString() {
            return String.format("TitleInfo title:\"%s\"(%s,%d),[%d,%d,%d,%d],anim%s", title, fontName, fontSize, y, x, width, height, getAnimations());
        }


    }

    /**
     * One keyframe's placement: x and y with width and height, optional anchors, alpha and scale;
     * in 2D mode x and y are treated as the centre.
     */
    public static class AnimationParam {
        public int alpha, scale;
        public int x, y, width, height;
        public int anchorX, anchorY;
        /**
         * Shared by every getRect call, so a returned Rect changes when getRect is called again on
         * the same object.
         */
        private Rect rect = new Rect();

        /**
         * Compares position and size only; alpha, scale and anchors are ignored.
         */
        public boolean isSamePlacement(AnimationParam comp) {
            return x == comp.x && y == comp.y && width == comp.width
                    && height == comp.height;
        }

        public Rect getRect(boolean into2d) {
            fillRect(into2d, rect);

            return rect;
        }

        public void fillRect(boolean into2d, Rect rect) {
            // Centres the rect on x,y, e.g. x 100, y 50, width 40 and height 20 give 80,40,120,60;
            // anchor-based top and left replace these when they are not below LayoutBounds.minTop
            // and minLeft, and right and bottom are then recomputed from the final top-left.
            if (into2d) {
                rect.left = x - width / 2;
                rect.top = y - height / 2;
                int top = y - anchorY / 2;
                int left = x - anchorX / 2;
                if (top >= LayoutBounds.minTop) {
                    rect.top = top;
                }

                if (left >= LayoutBounds.minLeft) {
                    rect.left = left;
                }

                rect.right = rect.left + width;
                rect.bottom = rect.top + height;
            } else {

                // Without 2D conversion, x and y are the top-left corner.
                rect.set(x, y, x + width, y + height);
            }
        }

        @Override
        public String toString() {
            return String.format("AnimationParam [%d,%d,%d,%d],[a:%d,s:%d]", x, y, width, height, alpha, scale);
        }
    }

    /**
     * 图片动画信息
     */
    public static class AnimationsInfo {
        /**
         * 起始时间
         */
        public int begin;
        public int duration;
        private AnimationParam startRect;
        private AnimationParam endRect;

        @Override
        public String toString() {
            return String.format("AnimationsInfo [b:%d,d:%d],start:%s,end:%s", begin, duration, startRect, endRect);
        }

        /**
         * Needs both the start and the end param to be set.
         */
        public boolean isSameRect() {
            return startRect.isSamePlacement(endRect);
        }

        /**
         * 开始时间
         */
        public void setBegin(int begin) {
            this.begin = begin;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public AnimationParam getStartRect() {
            return startRect;
        }

        public void setStartRect(AnimationParam startRect) {
            this.startRect = startRect;
        }

        public AnimationParam getEndRect() {
            return endRect;
        }

        public void setEndRect(AnimationParam endRect) {
            this.endRect = endRect;
        }

        /**
         * Overwrites the size on whichever params are set and leaves positions unchanged.
         */
        public void setSize(int width, int height) {
            if (getStartRect() != null) {
                getStartRect().width = width;
                getStartRect().height = height;
            }
            if (getEndRect() != null) {
                getEndRect().width = width;
                getEndRect().height = height;
            }

        }
    }
}
