/*
 * A GLSurfaceView that is also its own renderer, and that stores itself in a static slot so other
 * code can reach it through get(). When the GL thread creates the surface, it tells Fenix, and
 * work queued with addGameRunnable runs on that same GL thread.
 */
package fenix.platform.android.render;

import android.content.Context;
import android.opengl.GLSurfaceView;

import fenix.platform.android.Fenix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view and its own renderer. Its GL thread is the game thread.
 */
public class View extends GLSurfaceView implements GLSurfaceView.Renderer {
    /** The latest view created. */
    private static View view;

    public View(Context context) {
        super(context);
        view = this;
        // Asks for an OpenGL ES 2.0 context; GLSurfaceView needs this set before setRenderer is
        // called.
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    public static View get() {
        return view;
    }

    public void addGameRunnable(Runnable r) {
        queueEvent(r);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Fenix.get().rendererCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
