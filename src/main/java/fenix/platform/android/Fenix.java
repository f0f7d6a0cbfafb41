/*
 * Hosts the game as a fullscreen activity whose content is a render View, with native code loaded
 * from the "game" library. onCreate stores the instance in a static field that Fenix.get() exposes
 * to other classes, and only then creates the listener lists, so add and remove calls are valid
 * only after onCreate. Lifecycle hooks first notify each FenixListener on the UI thread, then post
 * the matching native call through runOnGameThread. Activity results fan out to every
 * ActivityResultListener.
 */
package fenix.platform.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import fenix.platform.android.render.View;

import java.util.ArrayList;
import java.util.List;

public class Fenix extends Activity {
    /**
     * Set on every onCreate and not cleared in this class, so get() returns null until the first
     * activity is created.
     */
    private static Fenix context;

    private List<FenixListener> listeners;
    private List<ActivityResultListener> activityResultListeners;

    public static Fenix get() {
        return context;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        listeners = new ArrayList<FenixListener>();
        activityResultListeners = new ArrayList<ActivityResultListener>();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its high 16 bits, so 0x20000 is OpenGL ES 2.0;
        // the result is only logged.
        Log.d("FENIX", "OpenGLES2 supported: "
                + (info.reqGlEsVersion >= 0x20000));

        setContentView(new View(this));
        disableScreenLock();
    }

    public void addListener(FenixListener l) {
        listeners.add(l);
    }

    public void removeListener(FenixListener l) {
        listeners.remove(l);
    }

    public void addActivityResultListener(ActivityResultListener l) {
        activityResultListeners.add(l);
    }

    public void removeActivityResultListener(ActivityResultListener l) {
        activityResultListeners.remove(l);
    }

    private void disableScreenLock() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Hands the runnable to the render View; across this project, native callbacks go through here
     * rather than being called directly on the UI thread.
     */
    public void runOnGameThread(Runnable r) {
        View.get().addGameRunnable(r);
    }

    public void rendererCreated() {
        nativeMain();
    }

    @Override
    public void onBackPressed() {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeOnBackPressed();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        for (FenixListener l : listeners) {
            l.onPause();
        }

        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativePause();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        for (FenixListener l : listeners) {
            l.onResume();
        }

        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeResume();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        for (FenixListener l : listeners) {
            l.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unlike pause and resume, nativeExit runs directly on the calling thread, not through
        // runOnGameThread.
        nativeExit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every registered listener receives every result; none are filtered by request code here.
        for (ActivityResultListener l : activityResultListeners)
            l.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLowMemory() {
        Log.d("FENIX", "Low memory warning.");
        super.onLowMemory();
    }

    static {
        // Loaded in the class initializer, so the library is bound before any native method of
        // this class is called.
        System.loadLibrary("game");
    }

    private static native void nativeMain();
    private static native void nativeExit();
    private static native void nativeOnBackPressed();
    private static native void nativePause();
    private static native void nativeResume();
}
