/*
 * Static helpers that let native game code open links or the store page, read the system language
 * and fetch data over HTTP. Each fetch builds the shared connection manager and parameters if they
 * are missing, then runs the request on a new thread. The response is read into a byte buffer, and
 * the outcome is posted to the game thread, where the native success or error method receives it
 * together with the caller's opaque callback handle. The two static fields are set on the calling
 * thread before any worker thread starts.
 */
package fenix.platform.android.util;

import android.content.Intent;
import android.net.Uri;

import fenix.platform.android.Fenix;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class FenixUtils {
    /**
     * Private so the class is used only through its static methods.
     */
    private FenixUtils() {
        //no op
    }

    public static void openURL(String url) {
        Fenix.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openStoreAppPage(String appId) {
        // The app id is appended as given, without URL encoding, to build the store link.
        Fenix.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
    }

    public static String getSystemLanguage() {
        Locale locale = Locale.getDefault();

        // Joins language and country with an underscore, for example "en_US"; a locale without a
        // country yields "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Essential methods - network related
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static ClientConnectionManager clientConnectionManager = null;
    /**
     * Created in the same step as clientConnectionManager and passed with it to every client.
     */
    private static HttpParams httpParams = null;

    /**
     * Returns at once; the result arrives later on the game thread through the native success or
     * error method, which receives the same nativeCallback handle.
     */
    public static void fetchFileFromURL(final long nativeCallback, final String url) {
        initConnectionManager();

        new Thread() {
            @Override
            public void run() {
                try {
                    // A new client is made for each request, but all clients share the pooled
                    // connection manager.
                    HttpClient httpClient = new DefaultHttpClient(clientConnectionManager, httpParams);
                    HttpGet httpGet = new HttpGet(url);

                    HttpResponse response = httpClient.execute(httpGet);

                    processHttpResponse(nativeCallback, response);
                } catch (Exception error) {
                    error.printStackTrace();
                    onFetchFileFromURLError(nativeCallback, error.getMessage());
                }
            }
        }.start();
    }

    public static void fetchFileFromURLPostText(final long nativeCallback, final String url, final Map<String, String> params) {
        initConnectionManager();
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient(clientConnectionManager, httpParams);
                    HttpPost httpPost = new HttpPost(url);

                    List<NameValuePair> postParams = new ArrayList<NameValuePair>();
                    // A null params map throws here and is reported through the error callback;
                    // the fields follow the map's iteration order.
                    for (Map.Entry<String, String> e: params.entrySet()) {
                        postParams.add(new BasicNameValuePair(e.getKey(), e.getValue()));
                    }

                    httpPost.setEntity(new UrlEncodedFormEntity(postParams));

                    HttpResponse response = httpClient.execute(httpPost);

                    processHttpResponse(nativeCallback, response);
                } catch (Exception error) {
                    error.printStackTrace();
                    onFetchFileFromURLError(nativeCallback, error.getMessage());
                }
            }
        }.start();
    }

    private static void onFetchFileFromURLSuccess(final long nativeCallback, final byte[] data, final int dataSize) {
        // Native code is only called from the game thread, so the worker thread posts the call
        // instead of making it directly.
        Fenix.get().runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeOnFetchFileFromURLSuccess(nativeCallback, data, dataSize);
            }
        });
    }

    private static void onFetchFileFromURLError(final long nativeCallback, final String error) {
        // Errors take the same route as successes, so native code receives both on the game
        // thread.
        Fenix.get().runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeOnFetchFileFromURLError(nativeCallback, error);
            }
        });
    }

    /**
     * Every status below 400 counts as success, including 3xx, and its body is passed on (none, as
     * with 204 or 304, as an empty one). For 400 and up, only a message such as "StatusCode: 404"
     * is reported, and the body is discarded so that the connection goes back to the pool.
     */
    private static void processHttpResponse(long nativeCallback, HttpResponse response) throws Exception {
        int statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        if (statusCode < 400) {
            InputStream input = entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]);

            int[] dataSizeOutput = new int[1];
            byte[] data = readDataFromStream(input, dataSizeOutput);
            int dataSize = dataSizeOutput[0];

            onFetchFileFromURLSuccess(nativeCallback, data, dataSize);
        } else {
            if (entity != null) {
                entity.consumeContent();
            }
            onFetchFileFromURLError(nativeCallback, "StatusCode: " + statusCode);
        }
    }

    /**
     * Returns a buffer that is usually longer than the content, so callers must use
     * dataSizeOutput[0] and not data.length. For 1500 bytes, the buffer doubles from 1024 to 2048
     * when byte 1025 arrives, and the size is reported as 1500. An empty stream gives a zeroed
     * 1024-byte array with size 0.
     */
    private static byte[] readDataFromStream(final InputStream input, final int[] dataSizeOutput) throws Exception {
        byte[] buf = new byte[1024];
        byte[] data = new byte[1024];
        int dataSize = 0;

        int r;
        // Stops on -1 at end of stream and also on a read that returns 0.
        while ((r = input.read(buf)) > 0) {
            for (int i = 0; i < r; i++) {
                if (dataSize >= data.length) {
                    byte[] tmp = new byte[data.length * 2];
                    System.arraycopy(data, 0, tmp, 0, dataSize);
                    data = tmp;
                }

                data[dataSize++] = buf[i];
            }
        }

        input.close();

        dataSizeOutput[0] = dataSize;
        return data;
    }

    /**
     * Runs only while the manager is still null, so later calls reuse the same pool and
     * parameters.
     */
    private static void initConnectionManager() {
        if (clientConnectionManager == null) {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            httpParams = new BasicHttpParams();

            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

            // The thread-safe manager lets several fetch threads use the pool at the same time.
            clientConnectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Native methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static native void nativeOnFetchFileFromURLSuccess(long nativeCallback, byte[] data, int dataSize);
    /**
     * Implemented in the native library; nativeCallback is the handle the caller passed to the
     * fetch method.
     */
    private static native void nativeOnFetchFileFromURLError(long nativeCallback, String error);
}
