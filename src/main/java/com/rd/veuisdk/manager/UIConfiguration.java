/*
 * Holds the editing screens' options as public fields with defaults, together with two sets of
 * hidden modules. A module counts as visible unless it has been added to its hidden set. A
 * clip-editing module additionally needs the CLIP_EDITING module to be visible. Builder writes
 * into a single instance, and get returns that same instance. Both sets start empty, so every
 * module starts visible.
 */
package com.rd.veuisdk.manager;

import java.util.EnumSet;

/**
 * What the editing screens offer: the album's format, count limit and camera, the editor's
 * modules and the resource addresses. Built with {@link Builder}.
 */
public class UIConfiguration {
    /**
     * The values meant for albumSupportFormatType. setAlbumSupportFormat stores any int without
     * checking it against them.
     */
    public static final int ALBUM_SUPPORT_DEFAULT = 0;
    public static final int ALBUM_SUPPORT_VIDEO_ONLY = 1;
    public static final int ALBUM_SUPPORT_IMAGE_ONLY = 2;

    /** The modules of the edit-and-export screen. */
    public enum EditAndExportModules {
        SOUNDTRACK, DUBBING, SOUND, MUSIC_MANY, FILTER, TITLING, SPECIAL_EFFECTS, EFFECTS, CLIP_EDITING
    }

    /** The modules of clip editing. */
    public enum ClipEditingModules {
        IMAGE_DURATION_CONTROL, EDIT, TRIM, VIDEO_SPEED_CONTROL, SPLIT, COPY, PROPORTION, SORT, TEXT,
        REVERSE, TRANSITION
    }

    /**
     * Defaults: most features are on. Draft, custom album, wizard, outer titling and both MV flags
     * start off.
     */
    public boolean enableCollage = true, enableCover = true, enableGraffiti = true,
            enableSoundEffect = true, enableDewatermark = true, enableDraft = false,
            useCustomAlbum = false, enableWizard = false, enableAutoRepeat = true,
            enableAlbumCamera = true, enableLocalMusic = true,
            enableTitlingAndSpecialEffectOuter = false, enableMV = false, enableNewMV = false;
    /**
     * Layout and proportion types are plain ints stored as the builder receives them, with no
     * range check here.
     */
    public int voiceLayoutType = 1;
    public int albumSupportFormatType = ALBUM_SUPPORT_DEFAULT;
    public int videoProportionType = 0;
    public int filterLayoutType = 1;
    /** 0: no limit */
    public int mediaCountLimit = 0;
    /**
     * Every address starts null and is set only through the builder. mvUrl and newMvUrl are set
     * together with their enable flags, and soundTypeUrl together with soundUrl.
     */
    public String mvUrl, newMvUrl, musicUrl, cloudMusicUrl, newMusicUrl, effectUrl, aeUrl, titlingUrl,
            fontUrl, specialEffectsUrl, filterUrl, transitionUrl, soundTypeUrl, soundUrl, resourceTypeUrl;
    /** The cloud-music list and its attribution: type url, sound url, artist, home title, home url, sign, licence image. */
    public String[] newCloudMusic;
    /**
     * Package-private and final. They change only through the builder's visibility setters, and an
     * empty set means every module of that kind is shown.
     */
    final EnumSet<EditAndExportModules> hiddenEditAndExportModules = EnumSet.noneOf(EditAndExportModules.class);
    final EnumSet<ClipEditingModules> hiddenClipEditingModules = EnumSet.noneOf(ClipEditingModules.class);

    public boolean isVisible(EditAndExportModules module) {
        return !hiddenEditAndExportModules.contains(module);
    }

    /**
     * For example, hiding CLIP_EDITING makes isVisible(TRIM) false even though TRIM is not in
     * hiddenClipEditingModules.
     */
    public boolean isVisible(ClipEditingModules module) {
        return isVisible(EditAndExportModules.CLIP_EDITING) && !hiddenClipEditingModules.contains(module);
    }

    public static class Builder {
        private final UIConfiguration c = new UIConfiguration();

        public Builder enableCollage(boolean b) { c.enableCollage = b; return this; }
        public Builder enableCover(boolean b) { c.enableCover = b; return this; }
        public Builder enableGraffiti(boolean b) { c.enableGraffiti = b; return this; }
        public Builder enableSoundEffect(boolean b) { c.enableSoundEffect = b; return this; }
        public Builder enableDewatermark(boolean b) { c.enableDewatermark = b; return this; }
        public Builder enableDraft(boolean b) { c.enableDraft = b; return this; }
        public Builder useCustomAlbum(boolean b) { c.useCustomAlbum = b; return this; }
        public Builder enableWizard(boolean b) { c.enableWizard = b; return this; }
        public Builder enableAutoRepeat(boolean b) { c.enableAutoRepeat = b; return this; }
        public Builder setVoiceLayoutType(int type) { c.voiceLayoutType = type; return this; }
        public Builder setAlbumSupportFormat(int type) { c.albumSupportFormatType = type; return this; }
        public Builder setVideoProportion(int type) { c.videoProportionType = type; return this; }
        public Builder setFilterType(int type) { c.filterLayoutType = type; return this; }
        public Builder setMediaCountLimit(int limit) { c.mediaCountLimit = limit; return this; }
        public Builder enableAlbumCamera(boolean b) { c.enableAlbumCamera = b; return this; }
        public Builder enableLocalMusic(boolean b) { c.enableLocalMusic = b; return this; }
        public Builder enableTitlingAndSpecialEffectOuter(boolean b) { c.enableTitlingAndSpecialEffectOuter = b; return this; }

        public Builder setEditAndExportModuleVisibility(EditAndExportModules module, boolean visible) {
            // Showing removes the module from the set and hiding adds it. Repeated calls therefore
            // do no harm, and the last call for a module decides.
            if (visible) c.hiddenEditAndExportModules.remove(module); else c.hiddenEditAndExportModules.add(module);
            return this;
        }

        public Builder setClipEditingModuleVisibility(ClipEditingModules module, boolean visible) {
            // Works independently of the CLIP_EDITING entry above. A module shown here still reads
            // as hidden while CLIP_EDITING is hidden.
            if (visible) c.hiddenClipEditingModules.remove(module); else c.hiddenClipEditingModules.add(module);
            return this;
        }

        /**
         * Sets the flag and the address together, so a call with false still overwrites mvUrl with
         * the url given.
         */
        public Builder enableMV(boolean b, String url) { c.enableMV = b; c.mvUrl = url; return this; }
        public Builder enableNewMV(boolean b, String url) { c.enableNewMV = b; c.newMvUrl = url; return this; }
        public Builder setMusicUrl(String url) { c.musicUrl = url; return this; }
        public Builder setCloudMusicUrl(String url) { c.cloudMusicUrl = url; return this; }
        public Builder setNewMusicUrl(String url) { c.newMusicUrl = url; return this; }
        public Builder setEffectUrl(String url) { c.effectUrl = url; return this; }
        public Builder setAEUrl(String url) { c.aeUrl = url; return this; }
        public Builder setTitlingUrl(String url) { c.titlingUrl = url; return this; }
        public Builder setFontUrl(String url) { c.fontUrl = url; return this; }
        public Builder setSpecialEffectsUrl(String url) { c.specialEffectsUrl = url; return this; }
        public Builder setFilterUrl(String url) { c.filterUrl = url; return this; }
        public Builder setTransitionUrl(String url) { c.transitionUrl = url; return this; }
        public Builder setResouceTypeUrl(String url) { c.resourceTypeUrl = url; return this; }

        public Builder setSoundUrl(String typeUrl, String soundUrl) {
            c.soundTypeUrl = typeUrl;
            c.soundUrl = soundUrl;
            return this;
        }

        public Builder setNewCloudMusicUrl(String typeUrl, String soundUrl, String artist, String homeTitle,
                                           String homeUrl, String sign, String licenceImageUrl) {
            // Seven entries in the order listed on the newCloudMusic field, from index 0 (type
            // url) to index 6 (licence image). Each call replaces the whole array.
            c.newCloudMusic = new String[]{typeUrl, soundUrl, artist, homeTitle, homeUrl, sign, licenceImageUrl};
            return this;
        }

        public UIConfiguration get() {
            return c;
        }
    }
}
