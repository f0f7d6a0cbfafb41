/*
 * A Robolectric shadow that takes the place of com.facebook.Request.createConnection, so every SDK
 * request opens its connection here. It copies only the SDK's User-Agent and an Accept-Language
 * header taken from the default locale.
 */
package fenix.platform.android.social;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Bridges one host gap under Robolectric: the SDK sets chunked streaming on every connection,
 * which Android's HTTP stack ignores for a GET and the JDK refuses. This opens the connection as
 * the SDK does, less the streaming mode.
 */
@Implements(className = "com.facebook.Request", isInAndroidSdk = false)
public class ShadowFacebookRequest {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // getUserAgent is called by reflection because it is not reachable from this package.
        connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(Request.class, "getUserAgent"));
        // Locale.toString gives forms such as pt_BR, with an underscore, not a hyphenated language
        // tag.
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
