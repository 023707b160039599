/*
 * Stand-in for the cocos2d-x engine's GL view: the engine is not rebuilt here. It draws nothing (no
 * EGL, no thread, no renderer); its GLThread only counts the frames it is asked to render, keeps
 * the last frame's time and swaps through ChoreographerRender, as the engine's thread does.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

public class ChoreographerGLSurfaceView extends SurfaceView {
    private final GLThread mGLThread = new GLThread();

    public ChoreographerGLSurfaceView(Context context) {
        super(context);
    }

    public GLThread getGLThread() {
        return mGLThread;
    }

    /** Draws the first frame, as a new surface does, then lets the display pace the next ones. */
    public void onResume() {
        mGLThread.requestRender(System.nanoTime());
        mGLThread.mChoreographerRender.start();
    }

    public void onPause() {
        mGLThread.mChoreographerRender.stop();
    }

    public static class GLThread {
        private final ChoreographerRender mChoreographerRender = new ChoreographerRender(this);
        private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        private int mFrameCount = 0;
        private long mFrameTimeNanos = 0;

        public int getRenderMode() {
            return mRenderMode;
        }

        public void setRenderMode(int renderMode) {
            mRenderMode = renderMode;
        }

        public int getFrameCount() {
            return mFrameCount;
        }

        public long getFrameTimeNanos() {
            return mFrameTimeNanos;
        }

        public void requestRender(long frameTimeNanos) {
            mFrameCount++;
            mFrameTimeNanos = frameTimeNanos;
            if (mChoreographerRender.needSwap()) {
                mChoreographerRender.completeSwap();
            }
        }
    }
}
