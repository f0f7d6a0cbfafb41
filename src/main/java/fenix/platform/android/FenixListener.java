/*
 * A removed listener gets no further calls, as FenixTest checks.
 */
package fenix.platform.android;

/**
 * Receives the activity's lifecycle events on the UI thread, as Fenix gets them.
 */
public interface FenixListener {
    void onPause();

    void onResume();

    void onStop();
}
