/*
 * Every added listener gets each result's request code, result code and Intent until it is
 * removed.
 */
package fenix.platform.android;

import android.content.Intent;

/**
 * Receives every result that reaches Fenix.onActivityResult.
 */
public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
