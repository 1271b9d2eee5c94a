/*
 * Wraps an SEO in its own group and exposes it as a blend visual placed on the timeline between
 * lineFrom and lineTo. The constructor sets the SEO's local range, createBlendVisual builds the
 * blend visual that callers use, and release frees the group, the SEO and the blend visual.
 */
package com.rd.vecore.models.effect;

import com.rd.vecore.models.VisualFilterConfig;
import com.rd.xpk.editor.modal.BlendVisualM;
import com.rd.xpk.editor.modal.MGroup;
import com.rd.xpk.editor.modal.SEO;

/**
 * 以混合滤镜方式在指定时间线范围内叠加SEO
 */
public class ExtMosaic {
    private MGroup group;
    private SEO seo;
    private BlendVisualM blendVisual;
    private int lineFrom;
    private int lineTo;

    private ExtMosaic() {
    }

    public SEO getSeo() {
        return seo;
    }

    public ExtMosaic(SEO seo, int lineFrom, int lineTo) {
        this.seo = seo;
        // The SEO is timed relative to its group, e.g. lineFrom 2000 and lineTo 5000 give it
        // 0..3000, while the blend visual carries the outer range.
        this.seo.setTimelineRange(0, lineTo - lineFrom);
        this.group = new MGroup(seo);
        this.lineFrom = lineFrom;
        this.lineTo = lineTo;
    }

    public BlendVisualM getBlendVisual() {
        return blendVisual;
    }

    /**
     * Each call builds a new blend visual and overwrites the field, so release recycles only the
     * most recent one.
     */
    public BlendVisualM createBlendVisual() {
        VisualFilterConfig vfc = new VisualFilterConfig(65554);
        blendVisual = new BlendVisualM(4, group);
        blendVisual.setTimelineRange(lineFrom, lineTo);
        blendVisual.setBlendSourceFilterType(vfc.getId(), vfc.build());
        return blendVisual;
    }

    @Override
    public String toString() {
        return "ExtMosaic{" +
                "mSEO=" + seo +
                ", mMGroup=" + group +
                ", lineFrom=" + lineFrom +
                ", lineTo=" + lineTo +
                '}';
    }

    public void release() {
        if (group != null) {
            group.clear();
            group = null;
        }
        if (seo != null) {
            seo.recycle();
        }
        if (blendVisual != null) {
            blendVisual.recycle();
            blendVisual = null;
        }
    }
}
