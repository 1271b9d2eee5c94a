/*
 * Replacement for the animation library com.rd.anim, an outside library that can't be had: reads
 * a Lottie JSON animation. The parsing is handed on to the Lottie library.
 */
package com.rd.anim;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CompositionParser {

    public static class Result {
        private final Composition composition;

        Result(Composition composition) {
            this.composition = composition;
        }

        /** The composition, or null if the stream held no valid animation. */
        public Composition getComposition() {
            return composition;
        }
    }

    /**
     * Reads the whole stream, which stays open. A cacheKey keeps the parsed animation in Lottie's
     * cache under that key; null caches nothing.
     */
    public static Result parse(InputStream inputStream, String cacheKey) {
        LottieComposition composition;
        try {
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                json.write(buffer, 0, count);
            }
            composition = LottieCompositionFactory.fromJsonStringSync(json.toString("UTF-8"), cacheKey).getValue();
        } catch (IOException e) {
            composition = null;
        }
        return new Result(composition != null ? new Composition(composition) : null);
    }
}
