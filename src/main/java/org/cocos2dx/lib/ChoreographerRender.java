/*
 * Paces a GL thread's rendering to display vsync. Each Choreographer frame, while the thread
 * renders continuously, it requests a new frame only after the previous swap was marked done
 * through completeSwap; needSwap reports that flag.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;
import android.view.Choreographer;

class ChoreographerRender implements Choreographer.FrameCallback {
   private boolean mCanSwap = true;
   private ChoreographerGLSurfaceView.GLThread mGlThread;

   public ChoreographerRender(ChoreographerGLSurfaceView.GLThread glThread) {
      this.mGlThread = glThread;
   }

   @Override
   public void doFrame(long frameTimeNanos) {
      // Re-posts itself only while rendering continuously; any other mode lets the callback chain
      // end after this frame.
      if (this.mGlThread.getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
         // A frame is requested only after completeSwap cleared the flag, so at most one request
         // is pending per swap; the flag goes back to true before the request is made.
         if (!this.mCanSwap) {
            this.mCanSwap = true;
            this.mGlThread.requestRender(frameTimeNanos);
         }

         Choreographer.getInstance().postFrameCallback(this);
      }

   }

   public void start() {
      Choreographer.getInstance().postFrameCallback(this);
   }

   public void stop() {
      Choreographer.getInstance().removeFrameCallback(this);
   }

   public boolean needSwap() {
      return this.mCanSwap;
   }

   public void completeSwap() {
      this.mCanSwap = false;
   }
}
