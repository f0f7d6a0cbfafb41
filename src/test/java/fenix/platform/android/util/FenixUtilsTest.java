/*
 * Tests FenixUtils: view intents for URLs and the store page, the system language string, and the
 * fetch helpers, which report each reply to the game as a success or an error callback. A JDK
 * HttpServer on a free loopback port answers every path. /big returns 3000 x's and /missing
 * returns 404. Any other path echoes the method and the request body, so the fetched body shows
 * what was sent.
 */
package fenix.platform.android.util;

import static com.calderix.dreamswim.Game.awaitCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calderix.dreamswim.DreamSwim;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FenixUtilsTest {
    private final DreamSwim activity = Robolectric.buildActivity(DreamSwim.class).setup().get();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/big") ? "x".repeat(3000).getBytes(StandardCharsets.UTF_8)
                    : (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            // The exact length is given, so the client knows where the body ends.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // base uses the port actually chosen at bind time.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void opensUrlsAndTheStorePageInAView() {
        FenixUtils.openURL("http://example.com/news");
        Intent url = shadowOf(activity).getNextStartedActivity();
        FenixUtils.openStoreAppPage("com.calderix.dreamswim");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("http://example.com/news", url.getDataString());
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.calderix.dreamswim", store.getDataString());
    }

    @Test
    public void systemLanguageIsLanguageAndCountry() {
        Locale.setDefault(new Locale("pt", "BR"));
        // Language and country come back joined by an underscore, pt and BR giving pt_BR.
        assertEquals("pt_BR", FenixUtils.getSystemLanguage());
    }

    @Test
    public void fetchPassesTheBodyOfAnyReplyBelow400() throws Exception {
        FenixUtils.fetchFileFromURL(7, base + "/file");
        // The fields are the request id, the body length in bytes and the body; "GET " is 4 bytes
        // because a GET sends an empty body.
        assertEquals("nativeOnFetchFileFromURLSuccess 7 4 GET ", awaitCall("nativeOnFetchFileFromURLSuccess 7"));
        FenixUtils.fetchFileFromURL(8, base + "/big");
        // A 3000-byte body arrives whole, and its length is counted in bytes.
        assertEquals("nativeOnFetchFileFromURLSuccess 8 3000 " + "x".repeat(3000),
                awaitCall("nativeOnFetchFileFromURLSuccess 8"));
    }

    @Test
    public void fetchReportsAStatusOf400AndUpOrAnUnreachableServerAsAnError() throws Exception {
        for (int id = 91; id <= 93; id++) { // more error replies than the pool keeps connections per host
            FenixUtils.fetchFileFromURL(id, base + "/missing");
            // A status of 400 or more gives the text "StatusCode: " followed by the code.
            assertEquals("nativeOnFetchFileFromURLError " + id + " StatusCode: 404",
                    awaitCall("nativeOnFetchFileFromURLError " + id));
        }
        server.stop(0);
        FenixUtils.fetchFileFromURL(10, base + "/file");
        // With the server stopped, the port refuses connections, and the exception's message,
        // which contains "refused", becomes the error text.
        assertTrue(awaitCall("nativeOnFetchFileFromURLError 10").contains("refused"));
    }

    @Test
    public void postSendsTheParametersFormEncoded() throws Exception {
        // LinkedHashMap keeps insertion order, so the encoded body comes out in a fixed order.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("name", "Ann Lee");
        params.put("score", "12&3");
        FenixUtils.fetchFileFromURLPostText(11, base + "/form", params);
        // The space becomes + and & becomes %26; "POST name=Ann+Lee&score=12%263" is 5 + 12 + 1 +
        // 12 = 30 bytes.
        assertEquals("nativeOnFetchFileFromURLSuccess 11 30 POST name=Ann+Lee&score=12%263",
                awaitCall("nativeOnFetchFileFromURLSuccess 11"));
    }
}
