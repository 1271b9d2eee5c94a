package com.rd.xpk.editor;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.M;
import com.rd.xpk.editor.modal.ShaderEffect;

/**
 * What the engine's editor and its playback view share: sources, playback and custom filters.
 */
public interface EditorCore {

    boolean addAudioSource(AudioObject audio, boolean reset);

    boolean addDataSource(M media);

    void start();

    void pause();

    void reset();

    int registerCustomFilter(ShaderEffect filter);

    boolean setAudioNsLevel(int level);

    int getAudioNsLevel();
}
