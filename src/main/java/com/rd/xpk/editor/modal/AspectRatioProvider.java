/*
 * Single-method contract in which an implementer takes a default aspect ratio and returns the
 * float ratio that getDisAspectRatio reports.
 */
package com.rd.xpk.editor.modal;

public interface AspectRatioProvider
{

    public abstract float getDisAspectRatio(float defaultAspectRatio);
}
