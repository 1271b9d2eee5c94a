package com.rd.xpk.editor.modal;

/**
 * Base of the engine's media objects (visual items, groups, transitions, audio); their state lives
 * in {@link MediaObject2}'s native property store.
 */
public abstract class M extends MediaObject2 {

    protected M() {
        super();
    }

    public M(M src) {
        super(src);
    }
}
