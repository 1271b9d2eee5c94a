/*
 * Wraps an Android SurfaceTexture bound to a GL texture name so native code can drive it. Native
 * code calls back through postEventFromNative with a weak reference to request a Surface, wait for
 * and latch a frame, resize the buffer, or release it. onFrameAvailable raises a pending flag
 * under frameLock, and awaitFrame consumes that flag, latches the image with updateTexImage and
 * passes the texture transform to native code. The constructor registers with native code first,
 * then posts one cleared 1x1 frame and latches it, so the texture has defined content before any
 * producer draws.
 */
package com.rd.xpk.editor;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;

import com.rd.xpk.editor.utils.Logger;

import java.lang.ref.WeakReference;

final class ExSurfaceTexture implements SurfaceTexture.OnFrameAvailableListener, TextureProvider {

	private long m_lNativeContext;
	public static final String TAG = "ExSurfaceTexture";

	public ExSurfaceTexture(int nTexName) {
		setupNative();
		transformMatrix = new float[16];
		// Every entry starts at 1.0, not the identity matrix, until a successful awaitFrame
		// overwrites it with the real transform.
		for (int i = 0; i < transformMatrix.length; i++) {
			transformMatrix[i] = 1.0f;
		}
		surfaceTexture = new SurfaceTexture(nTexName);
		surfaceTexture.setOnFrameAvailableListener(this);
		// width and height start at 0, so this 1x1 request always passes the change check in
		// setBufferSize.
		setBufferSize(1, 1);
		Surface surface = new Surface(surfaceTexture);
		Canvas canvas = null;
		// lockHardwareCanvas exists from API 23; older levels fall back to a software canvas.
		if (Build.VERSION.SDK_INT >= 23) {
			canvas = surface.lockHardwareCanvas();
		} else {
			canvas = surface.lockCanvas(null);
		}
		// Color 0 is fully transparent black. The temporary Surface is released once posted, and
		// the SurfaceTexture still holds the frame that updateTexImage below latches.
		canvas.drawColor(0);
		surface.unlockCanvasAndPost(canvas);
		surface.release();
		surfaceTexture.updateTexImage();
	}

	static native void native_init();

	private native void native_setup(Object weakref);

	private void setupNative() {
		// Native code holds only a weak reference, so postEventFromNative returns null once this
		// object is collected.
		native_setup(new WeakReference<ExSurfaceTexture>(this));
	}

	private native void native_finalize();

	private native void native_release();

	private native void native_setTransformMatrix(float[] matrix);

	private int width;
	private int height;

	private void setBufferSize(int width, int height) {
		// Only a changed size is applied; setDefaultBufferSize is called from API 15 on, yet the
		// stored size is updated on every level.
		if (this.width != width || this.height != height) {
			if (Build.VERSION.SDK_INT >= 15)
				surfaceTexture.setDefaultBufferSize(width, height);
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Waits at most once, with no loop on wakeup. A timeout of zero or less does not wait at all,
	 * so the result is false unless a frame is already pending. Returns false on timeout or
	 * interrupt. The pending flag is cleared under the lock, but the latch happens outside it.
	 * Returns false if the latch throws.
	 */
	private boolean awaitFrame(int nTimeoutMs) {
		synchronized (frameLock) {
			while (!frameReady) {
				try {
					if (nTimeoutMs > 0) {
						frameLock.wait(nTimeoutMs);
					}
					if (frameReady) {
						break;
					} else {
						return false;
					}
				} catch (InterruptedException ex) {

					Logger.debug("HWCodec", "updateTexImage called," + ex.toString());

					return false;
				}
			}

			frameReady = false;
		}
		try {

			surfaceTexture.updateTexImage();
			// getTransformMatrix fills the same 16-entry array in place, and that array goes to
			// native code after every latch.
			surfaceTexture.getTransformMatrix(transformMatrix);
			native_setTransformMatrix(transformMatrix);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private static Object postEventFromNative(Object weakref, int what, int arg1, int arg2, Object obj) {

		final ExSurfaceTexture exSurfaceTexture = (ExSurfaceTexture) ((WeakReference) weakref).get();
		if (exSurfaceTexture == null) {
			return null;
		}

		// For what 1, arg1 is the wait timeout in milliseconds and the result is TRUE or null,
		// never FALSE. For what 4, a non-positive size is ignored, so (0, 720) leaves the buffer
		// unchanged.
		if (what == 1) {
			return exSurfaceTexture.awaitFrame(arg1) ? Boolean.TRUE : null;
		} else if (what == 2) {
			return exSurfaceTexture.getSurface();
		} else if (what == 3) {
			exSurfaceTexture.release();
			return null;
		} else if (what == 4) {
			if (arg1 > 0 && arg2 > 0) {
				exSurfaceTexture.setBufferSize(arg1, arg2);
			}
			return null;
		} else if (what == 5) {
			return exSurfaceTexture.getSurfaceTexture();
		}
		return null;
	}

	/**
	 * Each call wraps the same SurfaceTexture in a new Surface object, which the caller then
	 * holds.
	 */
	public Surface getSurface() {
		return new Surface(surfaceTexture);
	}

	private SurfaceTexture surfaceTexture;
	private SurfaceTexture.OnFrameAvailableListener frameListener;
	private boolean frameReady;
	private float[] transformMatrix;
	private final Object frameLock = new Object();

	@Override
	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// The external listener is told before any waiter wakes. Only one pending frame is
		// tracked, so a flag that is still set means the earlier frame was never consumed.
		if (frameListener != null) {
			frameListener.onFrameAvailable(surfaceTexture);
		}
		synchronized (frameLock) {
			if (frameReady) {
				Logger.warn(TAG, " frame could be dropped");
			}
			frameReady = true;
			frameLock.notifyAll();
		}
	}

	public void release() {

		// Guarded so release can run more than once; the native side is released only while the
		// native context handle is non-zero.
		if (surfaceTexture != null) {
			if (Build.VERSION.SDK_INT >= 16) {
				surfaceTexture.detachFromGLContext();
			}
			surfaceTexture.setOnFrameAvailableListener(null);
			surfaceTexture.release();
			surfaceTexture = null;
		}

		if (m_lNativeContext != 0) {
			native_release();
		}

		transformMatrix = null;
		frameListener = null;
	}

	@Override
	public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
		this.frameListener = listener;
	}
}
