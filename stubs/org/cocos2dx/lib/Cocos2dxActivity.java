/*
 * Stand-in for the cocos2d-x engine's base activity: the engine is not rebuilt here and no registry
 * serves it. It keeps the activity as the engine's static context, hides the navigation buttons
 * when asked and shows the engine's GL view, which draws nothing. No native library is loaded.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;
    private boolean mEnableVirtualButton = true;
    private ChoreographerGLSurfaceView mGLSurfaceView;

    public static Context getContext() {
        return sContext;
    }

    public void setEnableVirtualButton(boolean value) {
        mEnableVirtualButton = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mGLSurfaceView = new ChoreographerGLSurfaceView(this);
        setContentView(mGLSurfaceView);
        if (!mEnableVirtualButton) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        mGLSurfaceView.onPause();
        super.onPause();
    }
}
