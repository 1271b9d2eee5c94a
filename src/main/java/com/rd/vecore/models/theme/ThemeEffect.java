/*
 * Turns one theme effect entry into a media object for the editor timeline, choosing the kind of
 * object from the filter string and the filter type. Setters fill the fields, then ThemeInfo calls
 * buildMedia, or buildMediaWithMask when a mask screen is in use; both return null when nothing
 * usable is found. Image effects become a numbered PNG frame sequence held in an SEO, screen
 * effects become a single video or still in a BlendVisualM, and acv effects become a BlendVisualM
 * of the configured length. Only the mask variant also handles a "mask" filter and reads
 * five-digit zero-padded frame names. The theme supplies the start offset and end time used to
 * place and repeat each result.
 */
package com.rd.vecore.models.theme;

import android.graphics.BitmapFactory;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.BlendVisualM;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.SEO;
import com.rd.xpk.editor.modal.VideoEncodeConfig;

import java.io.File;
import java.util.Locale;

class ThemeEffect {
    private String filter;
    private String path;
    private int beginTime;
    private int duration;
    private boolean repeat;
    /**
     * A negative value means no repeat index is set; both builders apply these only when they are
     * zero or more.
     */
    private int repeatStart = -1;
    private int repeatEnd = -1;
    private int images;
    private String imageName;

    private String filterType;

    private String maskPath;

    /**
     * Returns 1 only for a built-in effect whose filter is "gray", ignoring case, and 0 otherwise;
     * ThemeTrack passes this value to every animation it builds.
     */
    public int getGrayBuildinFlag() {
        return "buildin".equalsIgnoreCase(filterType)
                && "gray".equalsIgnoreCase(filter) ? 1 : 0;

    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMaskPath(String path) {
        this.maskPath = path;
    }

    public void setBeginTime(int begintime) {
        this.beginTime = begintime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setRepeatStart(int start) {
        repeatStart = start;
    }

    public void setRepeatEnd(int end) {
        repeatEnd = end;
    }

    public void setImages(int images) {
        this.images = images;
    }

    public void setImageName(String name) {
        this.imageName = name;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    @Override
    public String toString() {
        return "ThemeEffectInfo [filter=" + filter + ", path=" + path
                + ", begintime=" + beginTime + ", duration=" + duration
                + ", repeat=" + repeat + ", images=" + images + ", imageName="
                + imageName + ", filterType=" + filterType + "]";
    }

    /**
     * Reads frame files named imageName plus an unpadded index, so imageName "a" with 3 images
     * reads a0.png, a1.png and a2.png from path.
     */
    public M buildMedia(ThemeInfo theme) {
        // Either a "png" filter or an "image" filter type selects the frame-sequence branch, and
        // this test runs before the "screen" test.
        if ("png".equalsIgnoreCase(getFilter())
                || "image".equalsIgnoreCase(filterType)) {
            File file = new File(path, String.format(Locale.getDefault(),
                    "%s%d.png", imageName, 0));
            // Frame 0 must exist and images must be positive; otherwise control falls through to
            // the final null.
            if (file.exists() && images > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the image size without decoding pixels; a file that cannot be decoded
                // leaves a non-positive size, and the method returns null.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    return null;
                }
                // A zero duration becomes 100 per frame and is stored back in the field, so later
                // calls see the new value; for example, 5 images give 500.
                if (duration == 0) {
                    duration = 100 * images;
                }
                // Frames are spaced evenly and computed in long: a duration of 500 over 5 images
                // gives a step of 100, so frames start at 0, 100, 200, 300 and 400.
                long timeStep = duration / (long) images;
                SEO media = new SEO(options.outWidth, options.outHeight);
                // The effect never starts before the theme's start offset; an offset of 1000 and a
                // beginTime of 400 place it at 1000.
                int pos = Math.max(theme.getStartOffset(), beginTime);
                media.setTimelineRange(pos, pos + duration);
                for (int i = 0; i < images; i++) {
                    media.addMediaFilePath(i * timeStep,
                            new File(path, String.format(Locale.getDefault(),
                                    "%s%d.png", imageName, i))
                                    .getAbsolutePath());
                }
                media.setIntrinsicDuration(duration);
                // Repeating replaces the range set above with one ending at the negated theme end
                // time and loops from frame 0. Otherwise a non-negative repeatStart does the same
                // from that frame, and a non-negative repeatEnd sets the loop's last index.
                if (repeat) {
                    media.setTimelineRange(pos, -theme.getEndTime());
                    media.setRepeatStartIndex(0);
                } else if (repeatStart >= 0) {
                    media.setRepeatStartIndex(repeatStart);
                    media.setTimelineRange(pos, -theme.getEndTime());
                    if (repeatEnd >= 0) {
                        media.setRepeatEndIndex(repeatEnd);
                    }
                }
                return media;
            }
        } else if ("screen".equalsIgnoreCase(getFilter())) {
            if ("video".equalsIgnoreCase(filterType)) {
                VideoEncodeConfig config = new VideoEncodeConfig();
                // This local duration is the probed length of the video and hides the configured
                // field, which is read below as this.duration.
                int duration = EnhanceVideoEditor.getMediaInfo(path,
                        config, null);
                if (duration > 0) {
                    BlendVisualM media = new BlendVisualM(path, duration,
                            config.getVideoWidth(), config.getVideoHeight());
                    // The intrinsic length is the larger of the configured and probed lengths. A
                    // repeating effect ends at the negated theme end time, otherwise at beginTime
                    // plus the configured duration, and the start offset used for image sequences
                    // is not applied here.
                    media.setIntrinsicDuration(Math.max(this.duration,
                            duration));
                    media.setTimelineRange(beginTime, repeat ? -theme
                            .getEndTime() : this.beginTime + this.duration);
                    return media;
                }
            } else if ("image".equalsIgnoreCase(filterType)) {
                File file = new File(path, String.format(Locale.getDefault(),
                        "%s%d.png", imageName, 0));
                // The still-image screen case needs exactly one frame, and its length is at least
                // 1 even when the configured duration is zero.
                if (file.exists() && images == 1) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if (options.outWidth <= 0 || options.outHeight <= 0) {
                        return null;
                    }
                    BlendVisualM media = new BlendVisualM(new File(path,
                            String.format(Locale.getDefault(), "%s%d.png",
                                    imageName, 0)).getAbsolutePath(), Math.max(
                            this.duration, 1), options.outWidth,
                            options.outHeight);
                    media.setTimelineRange(beginTime, repeat ? -theme
                            .getEndTime() : this.beginTime + this.duration);
                    return media;
                }
            }
        } else if ("acv".equalsIgnoreCase(getFilter())) {
            // An acv effect is built directly from path, only when a positive duration is set, and
            // spans beginTime to beginTime plus that duration.
            if (getDuration() > 0) {
                BlendVisualM media = new BlendVisualM(path, getDuration(),
                        0, 0, 65536, null);
                media.setTimelineRange(beginTime, beginTime + getDuration());
                return media;
            }

        }

        return null;
    }

    /**
     * Works like buildMedia, except that frame names use five-digit zero-padded indices (imageName
     * "a" and index 3 give a00003.png) and a "mask" filter is also handled.
     */
    public M buildMediaWithMask(ThemeInfo theme) {
        if ("png".equalsIgnoreCase(getFilter())
                || "image".equalsIgnoreCase(filterType)) {
            File file = new File(path, String.format(Locale.getDefault(),
                    "%s%05d.png", imageName, 0));
            if (file.exists() && images > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    return null;
                }
                if (duration == 0) {
                    duration = 100 * images;
                }
                long timeStep = duration / (long) images;
                SEO media = new SEO(options.outWidth, options.outHeight);
                int pos = Math.max(theme.getStartOffset(), beginTime);
                media.setTimelineRange(pos, pos + duration);
                for (int i = 0; i < images; i++) {
                    media.addMediaFilePath(i * timeStep,
                            new File(path, String.format(Locale.getDefault(),
                                    "%s%05d.png", imageName, i))
                                    .getAbsolutePath());
                }
                media.setIntrinsicDuration(duration);
                if (repeat) {
                    media.setTimelineRange(pos, -theme.getEndTime());
                    media.setRepeatStartIndex(0);
                } else if (repeatStart >= 0) {
                    media.setRepeatStartIndex(repeatStart);
                    media.setTimelineRange(pos, -theme.getEndTime());
                    if (repeatEnd >= 0) {
                        media.setRepeatEndIndex(repeatEnd);
                    }
                }
                return media;
            }
        } else if ("screen".equalsIgnoreCase(getFilter())) {
            if ("video".equalsIgnoreCase(filterType)) {
                VideoEncodeConfig config = new VideoEncodeConfig();
                int duration = EnhanceVideoEditor.getMediaInfo(path,
                        config, null);
                if (duration > 0) {
                    BlendVisualM media = new BlendVisualM(path, duration,
                            config.getVideoWidth(), config.getVideoHeight());
                    media.setIntrinsicDuration(Math.max(this.duration,
                            duration));
                    media.setTimelineRange(beginTime, repeat ? -theme
                            .getEndTime() : this.beginTime + this.duration);
                    return media;
                }
            } else if ("image".equalsIgnoreCase(filterType)) {
                File file = new File(path, String.format(Locale.getDefault(),
                        "%s%05d.png", imageName, 0));
                if (file.exists() && images == 1) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if (options.outWidth <= 0 || options.outHeight <= 0) {
                        return null;
                    }
                    BlendVisualM media = new BlendVisualM(new File(path,
                            String.format(Locale.getDefault(), "%s%05d.png",
                                    imageName, 0)).getAbsolutePath(), Math.max(
                            this.duration, 1), options.outWidth,
                            options.outHeight);
                    media.setTimelineRange(beginTime, repeat ? -theme
                            .getEndTime() : this.beginTime + this.duration);
                    return media;
                }
            }
        } else if ("acv".equalsIgnoreCase(getFilter())) {
            if (getDuration() > 0) {
                BlendVisualM media = new BlendVisualM(path, getDuration(),
                        0, 0, 65536, null);
                media.setTimelineRange(beginTime, beginTime + getDuration());
                return media;
            }
        } else if ("mask".equalsIgnoreCase(getFilter())) {
            VideoEncodeConfig config = new VideoEncodeConfig();
            int duration = EnhanceVideoEditor.getMediaInfo(path,
                    config, null);
            if (duration > 0) {
                BlendVisualM media = new BlendVisualM(path, duration,
                        config.getVideoWidth(), config.getVideoHeight(),
                        4,
                        maskPath);
                media.setIntrinsicDuration(Math.max(this.duration, duration));
                media.setTimelineRange(beginTime,
                        repeat ? -theme.getEndTime() : this.beginTime
                                + this.duration);
                return media;
            }
        }
        return null;
    }


}
