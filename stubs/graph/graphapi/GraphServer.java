/*
 * Stand-in for Facebook's Graph API servers, which are not rebuilt: an HTTPS server on loopback
 * that serves one account, given as JSON ({"token": ..., "me": {...}, "likes": [...],
 * "friends": [...]}). It answers GET me, me/likes and me/friends with the fields asked for, pages
 * lists by limit and offset, and answers an access token other than the account's with an
 * OAuthException (code 190). Any other path gets {}.
 */
package graphapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer {
    private static final Pattern SIZE = Pattern.compile("(width|height)\\((\\d+)\\)");

    private final String domain;
    private final JSONObject account;
    private final HttpsServer server;

    /** Serves the account as graph.<domain>, with the key in the PKCS12 key store given. */
    public GraphServer(String domain, String account, String keyStore, String password) throws Exception {
        this.account = new JSONObject(account);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        this.domain = domain + ":" + server.getAddress().getPort();
    }

    /** The domain to give the SDK: "<name>:<port>". */
    public String domain() {
        return domain;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        // The SDK asks for /v2.2//me... with a doubled slash.
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+", "").replaceFirst("^/+", "");
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            // Any other path gets status 200 and an empty object in this stub, whereas the Graph
            // API answers a path it does not know with an error.
            if (path.matches("me|me/likes|me/friends")) {
                if (!account.getString("token").equals(query.get("access_token"))) {
                    status = 400;
                    reply.put("error", new JSONObject().put("message", "Invalid OAuth access token.")
                            .put("type", "OAuthException").put("code", 190));
                } else if (path.equals("me")) {
                    reply = fields(account.getJSONObject("me"), query.get("fields"));
                } else {
                    reply = page(path, query);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject page(String path, Map<String, String> query) throws JSONException {
        JSONArray entries = account.getJSONArray(path.substring("me/".length()));
        int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        JSONArray data = new JSONArray();
        for (int i = offset; i < Math.min(offset + limit, entries.length()); i++) {
            data.put(fields(entries.getJSONObject(i), query.get("fields")));
        }
        JSONObject reply = new JSONObject().put("data", data);
        JSONObject paging = new JSONObject();
        if (offset + limit < entries.length()) {
            // This next link carries only limit and offset, so it drops the access token and the
            // fields asked for; the Graph API keeps them in its paging links and also gives
            // cursors, which this stub leaves out.
            paging.put("next", "https://graph." + domain + "/v2.2/" + path + "?limit=" + limit
                    + "&offset=" + (offset + limit));
        }
        return reply.put("paging", paging);
    }

    /** The entry's id and the fields asked for; all of it when none are asked for. */
    private JSONObject fields(JSONObject entry, String fields) throws JSONException {
        if (fields == null) {
            return entry;
        }
        JSONObject reply = new JSONObject().put("id", entry.getString("id"));
        for (String field : fields.split(",")) {
            String name = field.split("\\.")[0];
            if (name.equals("picture")) {
                // The picture URL points back at graph.<domain>/<id>/picture, while the Graph API
                // gives the address of the image itself.
                String url = "https://graph." + domain + "/" + entry.getString("id") + "/picture";
                Matcher size = SIZE.matcher(field);
                for (String separator = "?"; size.find(); separator = "&") {
                    url += separator + size.group(1) + "=" + size.group(2);
                }
                reply.put("picture", new JSONObject().put("data", new JSONObject().put("url", url)));
            } else if (entry.has(name)) {
                reply.put(name, entry.get(name));
            }
        }
        return reply;
    }
}
