/*
 * Single callback that applies an output width and height through an EnhanceVideoEditor.
 */
package com.rd.xpk.editor.modal;

import com.rd.xpk.editor.EnhanceVideoEditor;

public interface OutputRectangleApplier
{

    public abstract void applyOutputRectangle(int width, int height, EnhanceVideoEditor editor);
}
