/*
 * Replacement for the animation library com.rd.lottie, an outside library that can't be had: an
 * image asset of an animation that an ImageProvider is asked for: its id (the refId of its
 * layers), its file name and the size it is drawn at.
 */
package com.rd.lottie;

public class TargetSize extends com.rd.common.TargetSize {

    private final String refId;
    private final String fileName;
    private final String suffix;

    /** fileName as the animation gives it, e.g. "img_0.png": name "img_0", suffix ".png". */
    public TargetSize(String refId, String fileName, int width, int height) {
        super(width, height);
        this.refId = refId;
        int dot = fileName.lastIndexOf('.');
        this.fileName = dot > 0 ? fileName.substring(0, dot) : fileName;
        this.suffix = dot > 0 ? fileName.substring(dot) : "";
    }

    public String getRefId() {
        return refId;
    }

    public String getFileName() {
        return fileName;
    }

    /** The file name's extension with its dot, or "" if it has none. */
    public String getSuffix() {
        return suffix;
    }
}
