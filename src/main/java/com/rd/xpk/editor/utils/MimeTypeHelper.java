package com.rd.xpk.editor.utils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * MIME type of a media file from its lower-case extension: the engine's own table of the video,
 * audio and image formats it opens, then the platform's map for anything else.
 */
class MimeTypeHelper {
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        String[] pairs = {
                "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "3g2", "video/3gpp2",
                "mov", "video/quicktime", "mkv", "video/x-matroska", "webm", "video/webm",
                "avi", "video/avi", "flv", "video/x-flv", "ts", "video/mp2ts", "mpg", "video/mpeg",
                "mpeg", "video/mpeg", "wmv", "video/x-ms-wmv",
                "mp3", "audio/mpeg", "aac", "audio/aac", "m4a", "audio/mp4", "wav", "audio/x-wav",
                "ogg", "audio/ogg", "flac", "audio/flac", "amr", "audio/amr", "wma", "audio/x-ms-wma",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp",
        };
        for (int i = 0; i < pairs.length; i += 2) {
            TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    static String guessMimeTypeFromExtension(String extension) {
        String mime = TYPES.get(extension);
        return mime != null ? mime : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
