/*
 * Holds a parsed theme and assembles its contents into one list of media objects for the editor.
 * Callers fill it through the setters and the lazily created lists, then call getMediaList. That
 * method asks each video, title, track, effect and music entry to build its own object and appends
 * the results in that order. Entries read the start offset and end time back from the theme while
 * they build, so both should be set before getMediaList runs. The icon path is cached and is
 * cleared whenever the folder changes.
 */
package com.rd.vecore.models.theme;

import android.util.Log;

import com.rd.xpk.editor.modal.M;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeInfo {
    private String path;
    private String folder;// icon.png 所在目录
    private String name;
    private ArrayList<ThemeVideo> videos;
    private ArrayList<ThemeEffect> effects;
    private ArrayList<ThemeTrack> tracks;
    private ArrayList<ThemeTitles> titles;
    private ArrayList<ThemeMusic> musics;
    private int startOffset;
    private int endTime;
    private String iconPath;

    private ArrayList<String> assets;
    private long totalDuration;
    private long id;

    public ArrayList<String> getAssets() {
        return assets;
    }

    public void setAssets(ArrayList<String> assets) {
        this.assets = assets;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTotalDuration(long duration) {
        this.totalDuration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
        // Clears the cached icon path so that getIconPath rebuilds it from the new folder.
        iconPath = null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getIconPath() {
        // Built once as icon.png inside the folder and reused until setFolder is called again.
        if (iconPath == null) {
            iconPath = new File(getFolder(), "icon.png").getAbsolutePath();
        }
        return iconPath;
    }

    /**
     * @param isScreen 是否使用了遮罩画面
     */
    public ArrayList<M> getMediaList(boolean isScreen, boolean onlyAudio) {
        // Output order is videos, titles, tracks, effects, then music. Video, title and effect
        // entries whose builder returns null are logged and skipped, while null tracks and music
        // are skipped without logging.
        ArrayList<M> result = new ArrayList<M>();
        M object2;
        int oldWeight;
        if (videos != null) {
            int count = 0;
            for (ThemeVideo itemVideo : videos) {
                if (itemVideo.isEnabled()) {
                    count++;
                }
            }
            // Enabled videos get consecutive negative sort weights in list order, ending at -1;
            // with three enabled videos they get -3, -2 and -1. Disabled videos are given no
            // weight here.
            oldWeight = -count;
            for (ThemeVideo itemVideo : videos) {
                object2 = itemVideo.toMediaObject();
                if (object2 != null) {
                    if (itemVideo.isEnabled()) {
                        object2.setSortWeight(oldWeight++);
                    }

                    // Videos marked to use the timeline are still built and weighted, but they are
                    // left out of the result.
                    if (!itemVideo.isUseTimeline()) {
                        result.add(object2);
                    }
                } else {
                    Log.e("ThemeInfo", "Theme image video:" + itemVideo.toString()
                            + ",toMediaObjects failed");
                }
            }
        }
        if (titles != null) {
            int count = 0;
            for (ThemeTitles themeTitle : titles) {
                if (themeTitle.getLayer() == 0) {
                    ++count;
                }
            }
            // Titles on layer 0 are weighted the same way as enabled videos, counting up to -1;
            // titles on other layers are added without a weight.
            oldWeight = -count;
            for (ThemeTitles themeTitle : titles) {
                object2 = themeTitle.buildGroup();
                if (object2 != null) {
                    if (themeTitle.getLayer() == 0) {
                        object2.setSortWeight(oldWeight++);
                    }
                    result.add(object2);
                } else {
                    Log.e("ThemeInfo", "Theme title:" + themeTitle.toString()
                            + ",toMediaObjects failed");
                }
            }
        }

        if (tracks != null && tracks.size() > 0) {
            List<M> list;
            for (ThemeTrack track : tracks) {
                // Each track receives this theme so it can read the gray flag from the built-in
                // effects.
                list = track.toMediaObjects(this);
                if (list != null) {
                    result.addAll(list);
                }
            }
        }

        if (effects != null) {
            for (ThemeEffect themeEffect : effects) {
                // Built-in effects produce no media of their own; their only use here is the gray
                // flag that tracks read.
                if ("buildin".equalsIgnoreCase(themeEffect.getFilterType())) {
                    continue;
                }

                // isScreen selects the builder that reads padded frame names and supports mask
                // effects.
                if (isScreen) {
                    object2 = themeEffect.buildMediaWithMask(this);
                } else {
                    object2 = themeEffect.buildMedia(this);
                }
                if (object2 != null) {
                    result.add(object2);
                } else {
                    Log.e("ThemeInfo", "Theme effect:" + themeEffect.toString()
                            + ",toMediaObjects failed");
                }
            }
        }

        // Music entries are added only when onlyAudio is false.
        if (!onlyAudio && musics != null && musics.size() > 0) {
            for (ThemeMusic music : musics) {
                object2 = music.buildMediaObject(this);
                if (object2 != null) {
                    result.add(object2);
                }
            }
        }
        return result;
    }

    public ArrayList<ThemeVideo> getVideos() {
        // The list getters create an empty list on first use, so they never return null and
        // callers can add entries to the returned list directly.
        if (videos == null) {
            videos = new ArrayList<ThemeVideo>();
        }
        return videos;
    }

    public List<ThemeEffect> getEffects() {
        if (effects == null) {
            effects = new ArrayList<ThemeEffect>();
        }
        return effects;
    }

    public List<ThemeTrack> getTracks() {
        if (tracks == null) {
            tracks = new ArrayList<ThemeTrack>();
        }
        return tracks;
    }

    public List<ThemeTitles> getTitles() {
        if (titles == null) {
            titles = new ArrayList<ThemeTitles>();
        }
        return titles;
    }

    public List<ThemeMusic> getMusics() {
        if (musics == null) {
            musics = new ArrayList<ThemeMusic>();
        }
        return musics;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int offset) {
        startOffset = offset;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int time) {
        endTime = time;
    }

    public List<M> toMusicMediaObjects() {
        // Returns null when there is no music, but returns an empty list if every music entry
        // fails to build.
        if (musics == null || musics.size() <= 0) {
            return null;
        }
        List<M> list = new ArrayList<M>();
        M object2;
        for (ThemeMusic music : musics) {
            object2 = music.buildMediaObject(this);
            if (object2 != null) {
                list.add(object2);
            }
        }
        return list;
    }

}
