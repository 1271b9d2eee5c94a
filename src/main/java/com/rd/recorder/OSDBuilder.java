/*
 * Places an overlay view over a camera preview and renders that overlay into a bitmap for video.
 * attachOSD gets the overlay from the subclass through getOSDView, wraps it in a
 * RotateRelativeLayout and adds it to the host with a size and margins worked out from the ratio
 * fields. layoutOSD and refreshOSD redo that placement when the orientation changes. drawOSD draws
 * the overlay into a cached ARGB bitmap and writes its position, as fractions of the output size,
 * into a caller's RectF. The ratios, base and container sizes, offsets and margin ratios are
 * shared state written by the layout methods and read by drawOSD, and layoutOSD does nothing until
 * attachOSD has created the layout.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.rd.lib.ui.RotateRelativeLayout;

/**
 * Subclasses supply the overlay view, how it is refreshed and how it is cleaned up; placement and
 * rendering are shared here.
 */
public abstract class OSDBuilder {
    private final String tag = "OSDBuilder";
    //basic
    private Context context;
    /**
     * Bound to the main looper in the constructor, so runnables posted through it run on the UI
     * thread whichever thread calls postRunnable or postDelayedOn.
     */
    private Handler handler;
    //root
    public RotateRelativeLayout layout;
    /**
     * The sizes the ratios are multiplied by. attachOSD and the 0/180 branch of layoutOSD set
     * baseWidth to the host width; the other orientations set it to the host height.
     */
    public int baseWidth = 1;
    public int baseHeight = 1;
    private CameraCoderBaseView host;
    /**
     * Absolute host left and top. They are the margins in gravity mode and are subtracted again in
     * updateRatiosDelayed.
     */
    public int offsetX = 1;
    public int offsetY = 1;

    /**
     * Fractions of baseWidth and baseHeight. updateRatios clamps them to 0..1, but
     * updateRatiosDelayed writes measured values without clamping.
     */
    public float leftRatio = 0.1f;
    public float topRatio = 0.9f;
    public float rightRatio = 1f;
    public float bottomRatio = 1f;
    /**
     * fromRect feeds the ratios for orientations 0 and 180 and for a front camera in attachOSD;
     * toRect feeds them for the other orientations.
     */
    private RectF fromRect = new RectF(0.25f, 0.4f, 0.75f, 0.6f);
    private RectF toRect = new RectF(0.4f, 0.25f, 0.6f, 0.75f);
    /**
     * Reused by drawOSD while the computed size stays the same; recycled on a size change and by
     * hideOSD.
     */
    private Bitmap osdBitmap;
    //editor
    private int gravity = 83;
    /**
     * Set by setOSDRect and cleared by setOSDGravity. It selects a fixed-size rectangle placed
     * from the ratios, or a wrap-content view placed by gravity.
     */
    private boolean useRect = false;
    /**
     * Defaults to 0, the value of View.VISIBLE.
     */
    private int visibility;
    /**
     * In attachOSD and the 0/180 branch of layoutOSD, containerHeight holds the host width and
     * containerWidth the host height. The other orientations store them unswapped.
     */
    private int containerWidth = 1;
    private int containerHeight = 1;
    /**
     * The overlay's top-left as fractions of the container. drawOSD multiplies them by the output
     * size to place the overlay.
     */
    private float leftMarginRatio = 0;
    private float topMarginRatio = 0;
    //caps
    private final int maxSize = 480;

    public Context getContext() {
        return context;
    }

    /**
     * Only stores the context and creates the handler; nothing is laid out until attachOSD.
     */
    public OSDBuilder(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Switches to gravity placement without relaying out; the change shows at the next attachOSD
     * or layoutOSD.
     */
    @Deprecated
    public void setOSDGravity(int gravity) {
        this.gravity = gravity;
        useRect = false;
    }

    /**
     * Loads the ratios from from, then relays out at once if a host is attached. useRect is set
     * before refreshOSD runs, so the new layout already uses rectangle mode. A null from gives the
     * fallback ratios in updateRatios.
     */
    public void setOSDRect(RectF from, RectF to) {
        fromRect = from;
        toRect = to;
        updateRatios(true);
        useRect = true;
        if (host != null) {
            refreshOSD(host.osdView, host.isDisplayRotated());
        }
    }

    /**
     * Copies one rect into the four ratios, clamping each to 0..1. For example, left -0.2 becomes
     * 0 and right 1.3 becomes 1. A null rect gives left 0.5, top 0.5, right 1 and bottom 1, which
     * is the lower-right quarter.
     */
    private void updateRatios(boolean isFrom) {
        RectF rectF = isFrom ? fromRect : toRect;
        if (rectF != null) {
            leftRatio = Math.max(0, Math.min(1, rectF.left));
            topRatio = Math.max(0, Math.min(1, rectF.top));
            rightRatio = Math.max(0, Math.min(1, rectF.right));
            bottomRatio = Math.max(0, Math.min(1, rectF.bottom));
        } else {
            leftRatio = 0.5f;
            topRatio = 0.5f;
            rightRatio = 1f;
            bottomRatio = 1f;
        }
    }


    /**
     * Removes any queued copy first, so at most one instance of the runnable waits in the handler.
     * cancelRunnable also drops a pending showRunnable on the layout.
     */
    public void postRunnable(Runnable runnable) {
        cancelRunnable(runnable);
        handler.post(runnable);
    }

    private void cancelRunnable(Runnable runnable) {
        handler.removeCallbacks(runnable);
        if (layout != null) {
            layout.removeCallbacks(showRunnable);
        }
    }

    /**
     * The view is checked only for null; the runnable goes to the main handler, not to the view's
     * queue. Returns false for a null view, else the result of Handler.postDelayed.
     */
    public boolean postDelayedOn(View view, Runnable runnable, long delayed) {
        if (view == null) {
            return false;
        }
        handler.removeCallbacks(runnable);
        return handler.postDelayed(runnable, delayed);
    }

    /**
     * Cancels pending callbacks, detaches the OSD layout and releases the cached bitmap.
     */
    public void hideOSD(View v, FrameLayout host, Runnable runnable) {
        handler.removeCallbacks(runnable);
        if (layout != null) {
            layout.removeCallbacks(showRunnable);
        }
        removeOSD(v, host);

        // Dropping the bitmap makes the next drawOSD allocate a new one rather than draw into a
        // recycled bitmap.
        if (osdBitmap != null) {
            if (!osdBitmap.isRecycled()) {
                osdBitmap.recycle();
            }
            osdBitmap = null;
        }
    }

    /**
     * A null return makes attachOSD return null without adding anything to the host.
     */
    public abstract View getOSDView(Context contxt);

    public abstract void onRefreshOSDView(View v);

    /**
     * Selects the sizing and position formulas in drawOSD: density-based or rectangle-based when
     * true, video-size-based when false.
     */
    private boolean legacy = true;

    public void setLegacy(boolean mode) {
        legacy = mode;
    }

    /**
     * The ratios as a rectangle of baseWidth x baseHeight. 180 mirrors it on both axes: with
     * baseWidth 1000, leftRatio 0.1 and rightRatio 0.3, the result is left 700 and right 900.
     */
    private Rect ratioRect(int orientation) {
        if (orientation == 180) {
            return new Rect((int) (baseWidth * (1 - rightRatio)), (int) (baseHeight * (1 - bottomRatio)),
                    (int) (baseWidth * (1 - leftRatio)), (int) (baseHeight * (1 - topRatio)));
        }
        return new Rect((int) (baseWidth * leftRatio), (int) (baseHeight * topRatio),
                (int) (baseWidth * rightRatio), (int) (baseHeight * bottomRatio));
    }

    /**
     * Cancels a pending show and hides the layout while it is rotated and resized. It then makes
     * the layout visible again and also posts showRunnable after 150 ms. It does nothing before
     * attachOSD has created the layout.
     */
    public void layoutOSD(int orientation, View view) {
        if (layout != null) {
            layout.removeCallbacks(showRunnable);
            layout.setVisibility(View.GONE);
            layout.setOrientation(orientation);
            if (layout != null) {
                // Ratios come from fromRect for 0 and 180 and from toRect for the sideways
                // orientations.
                if (orientation == 0 || orientation == 180) {
                    updateRatios(true);
                } else {
                    updateRatios(false);
                }
                if (orientation == 0 || orientation == 180) {
                    // The view's grandparent must be a FrameLayout: view, then the rotate layout,
                    // then the host. This holds for views added by attachOSD; anything else throws
                    // a ClassCastException.
                    FrameLayout host = (FrameLayout) view.getParent().getParent();
                    offsetX = Math.abs(host.getLeft());
                    offsetY = Math.abs(host.getTop());
                    // A 1080x1920 host gives containerHeight 1080, containerWidth 1920, baseWidth
                    // 1080 and baseHeight 1920.
                    containerHeight = host.getWidth();
                    containerWidth = host.getHeight();
                    baseWidth = containerHeight;
                    baseHeight = containerWidth;
                    Rect rect = ratioRect(orientation);
                    int left = rect.left, right = rect.right, top = rect.top, bottom = rect.bottom;
                    FrameLayout.LayoutParams params;
                    // With baseWidth 1080, leftRatio 0.1 and rightRatio 0.5, the rect spans 108 to
                    // 540, so the layout is 432 pixels wide with a left margin of 108.
                    if (useRect) {
                        params = new FrameLayout.LayoutParams(right - left, bottom - top);
                    } else {
                        params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.gravity = gravity;
                        // In gravity mode the real position is known only after layout, so the
                        // ratios are measured from the view 500 ms later.
                        updateRatiosDelayed(view);
                    }
                    // The right and bottom margins are always the host offsets; only the left and
                    // top margins change with the mode.
                    params.leftMargin = !useRect ? offsetX : left;
                    params.rightMargin = offsetX;
                    params.topMargin = !useRect ? offsetY : top;
                    params.bottomMargin = offsetY;
                    if (useRect) {
                        // For 180 the margins are the mirrored corner, so these ratios differ from
                        // leftRatio and topRatio.
                        leftMarginRatio = (float) ((params.leftMargin + 0.f) / containerHeight);
                        topMarginRatio = (float) ((params.topMargin + 0.f) / containerWidth);
                    }
                    layout.setLayoutParams(params);
                    if (layout.getVisibility() != View.VISIBLE) {
                        layout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Here the base sizes are swapped against the host: baseHeight is the host
                    // width and baseWidth the host height, so the ratio rectangle is rotated onto
                    // the screen.
                    FrameLayout host = (FrameLayout) view.getParent().getParent();
                    containerWidth = host.getWidth();
                    containerHeight = host.getHeight();
                    offsetX = Math.abs(host.getLeft());
                    offsetY = Math.abs(host.getTop());
                    int left, right, top, bottom;
                    if (legacy) {
                        baseHeight = containerWidth;
                        baseWidth = containerHeight;
                        // With a 1080x1920 host and ratios left 0.1, top 0.8, right 0.5, bottom 1:
                        // orientation 90 gives left 864, right 1080, top 960 and bottom 1728. Any
                        // other sideways value gives left 0, right 216, top 192 and bottom 960.
                        if (orientation != 90) {
                            left = (int) (baseHeight * (1 - bottomRatio));
                            top = (int) (baseWidth * leftRatio);
                            right = (int) (baseHeight * (1 - topRatio));
                            bottom = (int) (baseWidth * rightRatio);
                        } else {
                            left = (int) (baseHeight * topRatio);
                            top = (int) (baseWidth * (1 - rightRatio));
                            right = (int) (baseHeight * bottomRatio);
                            bottom = (int) (baseWidth * (1 - leftRatio));
                        }
                    } else {
                        baseHeight = containerWidth;
                        baseWidth = containerHeight;
                        if (orientation != 90) {
                            left = (int) (baseHeight * (1 - bottomRatio));
                            top = (int) (baseWidth * leftRatio);
                            right = (int) (baseHeight * (1 - topRatio));
                            bottom = (int) (baseWidth * rightRatio);
                        } else {
                            left = (int) (baseHeight * topRatio);
                            top = (int) (baseWidth * (1 - rightRatio));
                            right = (int) (baseHeight * bottomRatio);
                            bottom = (int) (baseWidth * (1 - leftRatio));
                        }
                    }
                    FrameLayout.LayoutParams params;
                    if (useRect) {
                        params = new FrameLayout.LayoutParams(right - left, bottom - top);
                    } else {
                        params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        params.gravity = gravity;
                    }
                    params.leftMargin = !useRect ? offsetX : left;
                    params.rightMargin = offsetX;
                    params.topMargin = !useRect ? offsetY : top;
                    params.bottomMargin = offsetY;
                    if (useRect) {
                        // In the sideways case the margin ratios are the raw ratios, not the
                        // margin divided by a container size.
                        leftMarginRatio = leftRatio;
                        topMarginRatio = topRatio;
                    }
                    layout.setLayoutParams(params);
                    if (layout.getVisibility() != View.VISIBLE) {
                        layout.setVisibility(View.VISIBLE);
                    }
                }
                // Reapplies the visibility stored by setOSDVisible, which also undoes onOriChange
                // for the same view.
                applyVisibility(view);
            }
            // Queued on the layout itself, so the removeCallbacks calls in attachOSD, layoutOSD,
            // refreshOSD, hideOSD and cancelRunnable can cancel it.
            layout.postDelayed(showRunnable, 150);
        }
    }

    /**
     * Stores the host, creates a new rotate layout around the subclass's view and adds it to the
     * host. Ratios come from fromRect for a front camera and from toRect otherwise. It returns the
     * overlay view, or null when the subclass gives none.
     */
    public View attachOSD(CameraCoderBaseView v, boolean isFront, int orientation) {
        host = v;
        View view;
        if (layout != null) {
            layout.removeCallbacks(showRunnable);
        }
        view = getOSDView(getContext());
        if (view == null) {
            return null;
        }
        updateRatios(isFront);
        layout = new RotateRelativeLayout(host.getContext());
        offsetX = Math.abs(host.getLeft());
        offsetY = Math.abs(host.getTop());
        containerHeight = host.getWidth();
        containerWidth = host.getHeight();
        baseWidth = containerHeight;
        baseHeight = containerWidth;
        // In rectangle mode the view fills the sized layout; in gravity mode it wraps its content
        // and the layout is placed by gravity.
        if (useRect) {
            RelativeLayout.LayoutParams rls = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layout.addView(view, rls);
        } else {
            RelativeLayout.LayoutParams rls = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(view, rls);
        }
        // Orientations 0 and 180 are placed here directly. Other orientations are added invisible
        // and handed to layoutOSD, which needs the layout to be in the host already to find it
        // through getParent.
        if (orientation == 0 || orientation == 180) {
            Rect rect = ratioRect(orientation);
            int left = rect.left, right = rect.right, top = rect.top, bottom = rect.bottom;
            FrameLayout.LayoutParams params;
            if (useRect) {
                params = new FrameLayout.LayoutParams(right - left, bottom - top);
            } else {
                params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = gravity;
                updateRatiosDelayed(view);
            }
            if (isFront) {
                params.leftMargin = !useRect ? offsetX : left;
                params.rightMargin = offsetX;
                params.topMargin = !useRect ? offsetY : top;
                params.bottomMargin = offsetY;
            } else {
                params.leftMargin = !useRect ? offsetX : left;
                params.rightMargin = offsetX;
                params.topMargin = !useRect ? offsetY : top;
                params.bottomMargin = offsetY;
            }
            // The ratios from the margins survive only for 180; for 0 they are replaced by the raw
            // ratios.
            if (useRect) {
                leftMarginRatio = (float) ((params.leftMargin + 0.f) / containerHeight);
                topMarginRatio = (float) ((params.topMargin + 0.f) / containerWidth);
                if (orientation != 180) {
                    leftMarginRatio = leftRatio;
                    topMarginRatio = topRatio;
                }
            }
            host.addView(layout, params);
        } else {
            layout.setVisibility(View.INVISIBLE);
            host.addView(layout);
            layoutOSD(orientation, view);
        }
        return view;
    }

    /**
     * Hides the overlay during an orientation change; a later layoutOSD on the same view restores
     * it through applyVisibility.
     */
    public void onOriChange(View v) {
        if (v != null) {
            v.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * After 500 ms, converts the view's bounds in its parent into ratios of the base size. For
     * example, left 40, offsetX 0 and baseWidth 1080 give leftRatio of about 0.037. The result can
     * be negative or above 1, and this post is not cancelled by the other removeCallbacks calls.
     */
    private void updateRatiosDelayed(final View v) {
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                leftRatio = (float) ((v.getLeft() - offsetX + 0.) / baseWidth);
                topRatio = (float) ((v.getTop() - offsetY + 0.) / baseHeight);
                rightRatio = (float) ((v.getRight() - offsetX + 0.) / baseWidth);
                bottomRatio = (float) ((v.getBottom() - offsetY + 0.) / baseHeight);
            }
        }, 500);
    }

    /**
     * Relays out with the host's current rotation and does nothing until attachOSD has stored a
     * host.
     */
    public void refreshOSD(View v, boolean isFrontCam) {
        if (layout != null) {
            layout.removeCallbacks(showRunnable);
        }
        if (v != null && host != null) {
            layoutOSD(host.rotation, v);
        }
    }

    /**
     * Shows the layout again. A single shared instance is used so removeCallbacks can match it.
     */
    class ShowLayoutRunnable implements Runnable {

        @Override
        public void run() {
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Changes the view only when its visibility differs from the stored value, so repeated layouts
     * do not set it again.
     */
    private void applyVisibility(View v) {
        if (v != null && v.getVisibility() != visibility) {
            v.setVisibility(visibility);
        }
    }

    /**
     * Stored so later layoutOSD calls reapply it; it is applied now to host.osdView when a host is
     * attached.
     */
    public void setOSDVisible(int visible) {
        visibility = visible;
        if (host != null && host.osdView != null && host.osdView.getVisibility() != visibility) {
            host.osdView.setVisibility(visible);
        }
    }

    /**
     * One instance for the builder's lifetime; removeCallbacks matches by identity, so a new
     * instance per post could not be cancelled.
     */
    private Runnable showRunnable = new ShowLayoutRunnable();

    /**
     * The layout is removed whatever the visibility of the host or the layout. Any exception,
     * including a null host, is printed and swallowed.
     */
    public void removeOSD(View v, FrameLayout host) {
        try {
            if (v != null) {
                if (layout != null) {
                    host.removeView(layout);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refresh(View view) {
        onRefreshOSDView(view);
    }

    public abstract void cleanUp();

    /**
     * Renders the overlay into the cached bitmap and fills posRect with its output position as
     * fractions of cw by ch. It returns null while the view has no size. The returned bitmap stays
     * owned by the builder: the next call draws over it, and a size change or hideOSD recycles it.
     */
    public Bitmap drawOSD(View v, int winWidth, int winHeight, int videoWidth, int videoHeight,
                          boolean reverseDraw, int from, int to, RectF posRect) {
        int ww = v.getWidth();
        int wh = v.getHeight();
        if (ww <= 0 || wh <= 0) {
            return null;
        }
        int dpi = 320;
        int w = 0, h;
        if (legacy) {
            // A known window size fixes the dpi, and the view size is converted from screen
            // density to that dpi.
            if (!useRect) {
                dpi = resolveDpi(winWidth, winHeight);
                w = adjustToDensity(ww, dpi);
                h = adjustToDensity(wh, dpi);
            } else {
                if (reverseDraw) {
                    // Rectangle mode scales the view by output size over container size. For
                    // example, ww 300, from 720 and containerHeight 1080 give w 200. reverseDraw
                    // swaps which output side applies.
                    w = (int) (ww * to / containerHeight);
                    h = (int) (wh * from / containerWidth);
                } else {
                    w = (int) (ww * from / containerHeight);
                    h = (int) (wh * to / containerWidth);
                }
            }
        } else {
            if (reverseDraw) {
                w = (int) (ww * videoHeight / containerHeight);
                h = (int) (wh * videoWidth / containerWidth);
            } else {
                w = (int) (ww * videoWidth / containerHeight);
                h = (int) (wh * videoHeight / containerWidth);
            }
        }
        // For example, w 960 and h 240 give ratio 4, so w becomes 480 and h 120.
        if ((w > maxSize) || (h > maxSize)) {
            float ratio = (float) w / (h + 0f);
            if (w > h) {
                w = maxSize;
                h = (int) (maxSize / ratio);
            } else {
                h = maxSize;
                w = (int) (maxSize * ratio);
            }
        }
        // A new bitmap is allocated only when the size changes, so repeated frames reuse one
        // buffer.
        if (osdBitmap == null) {
            osdBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else {
            if (w != osdBitmap.getWidth() || h != osdBitmap.getHeight()) {
                osdBitmap.recycle();
                osdBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
        }
        Canvas canvas = new Canvas(osdBitmap);
        // The filter adds anti-alias and bitmap filtering to every paint used while the view
        // draws.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        // cw and ch are the output width and height, swapped when reverseDraw is set.
        float cw = (reverseDraw ? to : from) + 0f;
        float ch = (reverseDraw ? from : to) + 0f;
        if (!legacy) {
            float left, top;
            if (reverseDraw) {
                // For example, videoWidth 1280 and leftMarginRatio 0.1 give left 128, which over
                // cw 1280 is 0.1. A w of 200 then makes right 0.25625.
                left = (int) (videoHeight * leftMarginRatio);
                top = (int) (videoWidth * topMarginRatio);
            } else {
                left = (int) (videoWidth * leftMarginRatio);
                top = (int) (videoHeight * topMarginRatio);
            }
            left /= (cw + 0f);
            top /= (ch + 0f);
            float right = left + w / (cw + 0f);
            float bottom = top + h / (ch + 0f);
            posRect.set(left, top, right, bottom);
            canvas.scale((float) ((w + 0.) / (ww + 0.)), (float) ((h + 0.) / (wh + 0.)));
        } else {
            if (useRect) {
                float left, top;
                if (reverseDraw) {
                    left = (int) (to * leftMarginRatio);
                    top = (int) (from * topMarginRatio);
                } else {
                    left = (int) (from * leftMarginRatio);
                    top = (int) (to * topMarginRatio);
                }
                float sx = (w + 0.f) / (ww + 0f);
                float sy = (h + 0.f) / (wh + 0f);
                float realRatio = (float) winWidth / (winHeight + 0f);
                int offsetY_ = 0;
                // square output: stretch the vertical extent to the window ratio and center it
                if (from == to) {
                    ch = from * realRatio;
                    offsetY_ = (int) ((ch - from) / 2f);
                }
                float right, bottom;
                if (reverseDraw) {
                    left /= (cw + 0f);
                    top = (offsetY_ + top) / (ch + 0f);
                    right = left + w / (cw + 0f);
                    bottom = top + h / (ch + 0f);
                    posRect.set(left, top, right, bottom);
                } else {
                    left /= (cw + 0f);
                    top = (offsetY_ + top) / (ch + 0f);
                    right = left + w / (cw + 0f);
                    bottom = top + h / (ch + 0f);
                    posRect.set(left, top, right, bottom);
                }
                // The scale maps the view's own size onto w by h, so the whole view fits the
                // bitmap.
                canvas.scale(sx, sy);
            } else {
                // The window rect is repositioned by offsetRect, and its top-left becomes the
                // overlay position.
                Rect bound = new Rect(0, 0, winWidth, winHeight);
                offsetRect(bound, w, h, v);
                // The canvas scales by the resolved dpi over the bitmap's density.
                float s = (float) dpi / (osdBitmap.getDensity() + 0f);
                canvas.scale(s, s);
                float left, top;
                float right, bottom;
                left = bound.left / (cw + 0f);
                top = bound.top / (ch + 0f);
                right = left + w / (cw + 0f);
                bottom = top + h / (ch + 0f);
                posRect.set(left, top, right, bottom);
            }
        }
        // Clears to transparent first, because the reused bitmap still holds the previous frame.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        v.draw(canvas);
        canvas.save();
        return osdBitmap;
    }

    /**
     * Moves rect to where a bitmap of the given size sits. The rect's height is used as the
     * horizontal extent and its width as the vertical one, so a 1280x720 window gives w 720 and h
     * 1280.
     */
    private void offsetRect(Rect rect, int bitmapWidth, int bitmapHeight, View view) {
        int w = rect.height();
        int h = rect.width();
        if (useRect) {
            int left, top;
            left = (int) (w * leftRatio);
            top = (int) (h * topRatio);
            rect.set(left, top, left + bitmapWidth, top + bitmapHeight);
            return;
        }
        // Later checks override earlier ones. Because TOP and BOTTOM both contain the
        // CENTER_VERTICAL bit, the centred y is computed first and then replaced.
        int x = 0, y = 0;
        if (gravity != 0) {
            // The step x += 2 - x % 2 always moves up to the next even value. For w 720 and
            // bitmapWidth 200, x is 260 and becomes 262.
            x = (w - bitmapWidth) / 2;
            x += 2 - (x % 2);
        }
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            x = 0;
        }
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            // The 4-pixel inset is followed by a step down to an even value. For w 720 and
            // bitmapWidth 200, x is 516 and becomes 514.
            x = (w - bitmapWidth) - 4;
            x -= 2 - (x % 2);
        }
        if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
            y = (h - bitmapHeight) / 2;
            y += 2 - (y % 2);
        }
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            y = 0;
        }
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            y = (h - bitmapHeight) - 4;
            y -= 2 - (y % 2);
        }
        rect.offsetTo(x, y);
    }

    /**
     * 1920x1080 in either orientation maps to 480, 1280x720 to 320 and 640x480 to 240. Any other
     * size falls back to the device's densityDpi.
     */
    private int resolveDpi(int winWidth, int winHeight) {

        //1080P
        if (winWidth == 1920 && winHeight == 1080) {
            return 480;
        }

        if (winWidth == 1080 && winHeight == 1920) {
            return 480;
        }

        //720P
        if (winWidth == 1280 && winHeight == 720) {
            return 320;
        }

        if (winWidth == 720 && winHeight == 1280) {
            return 320;
        }

        if (winWidth == 640 && winHeight == 480) {
            return (int) (160 * 1.5);
        }
        if (winWidth == 480 && winHeight == 640) {
            return (int) (160 * 1.5);
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.densityDpi;
    }

    /**
     * Scales wh from the device dpi to dpi, rounding to nearest, then raises the result to the
     * next multiple of 4, adding 4 even when it already is one. For example, 300 at 480 over 320
     * gives (144000 + 160) / 320 = 450, then 452. When the two dpis match, wh is returned
     * unrounded.
     */
    private int adjustToDensity(int wh, int dpi) {
        int widthPixels = context.getResources().getDisplayMetrics().densityDpi;
        if (widthPixels != 0 && dpi != 0 && widthPixels != dpi) {
            int res = (int) ((wh * dpi + (widthPixels >> 1)) / widthPixels);
            res = (res + (4 - (res % 4)));
            return res;
        }
        return wh;
    }

}
