package com.rd.vecore.graphics;

import android.graphics.BitmapFactory;

/**
 * Decodes image files into BitmapEx.
 */
public class BitmapExFactory {

    /**
     * Decode options, as in BitmapFactory.Options.
     */
    public static class Options {
        /**
         * Only fill outWidth and outHeight, and decode nothing.
         */
        public boolean inJustDecodeBounds;
        /**
         * Decode every n-th pixel of each side.
         */
        public int inSampleSize;
        public int outWidth;
        public int outHeight;
    }

    public static BitmapEx decodeFile(String pathName) {
        return decodeFile(pathName, null);
    }

    /**
     * @return the decoded bitmap, or null when the file cannot be decoded or only the bounds
     * were asked for
     */
    public static BitmapEx decodeFile(String pathName, Options opts) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (opts != null) {
            options.inJustDecodeBounds = opts.inJustDecodeBounds;
            options.inSampleSize = opts.inSampleSize;
        }
        options.inMutable = true;
        BitmapEx bitmap = BitmapEx.wrap(BitmapFactory.decodeFile(pathName, options));
        if (opts != null) {
            opts.outWidth = options.outWidth;
            opts.outHeight = options.outHeight;
        }
        return options.inJustDecodeBounds ? null : bitmap;
    }
}
