package fenix.platform.android.social;

import static com.calderix.dreamswim.Game.awaitCall;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calderix.dreamswim.DreamSwim;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;

import graphapi.GraphServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FacebookAndroidTest {
    private static final String TOKEN = "token-ann";

    private final Application application = RuntimeEnvironment.getApplication();
    private DreamSwim activity;
    private GraphServer graph;
    private FacebookAndroid facebook;

    @Before
    public void setUp() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        JSONArray likes = new JSONArray();
        JSONArray friends = new JSONArray();
        // Ids run page0 to page149 and friend0 to friend149, so page150 in the likes test matches
        // nothing.
        for (int i = 0; i < 150; i++) {
            likes.put(person("page" + i, "Page" + i));
            friends.put(person("friend" + i, "Friend" + i));
        }
        JSONObject account = new JSONObject().put("token", TOKEN).put("likes", likes).put("friends", friends)
                .put("me", person("ann", "Ann Lee").put("birthday", "01/02/1990").put("gender", "female"));
        graph = new GraphServer("fb.test", account.toString(), "target/graph.p12", "changeit");
        Settings.setFacebookDomain(graph.domain());
        activity = Robolectric.buildActivity(DreamSwim.class).setup().get();
        facebook = new FacebookAndroid("1234", "");
    }

    @After
    public void tearDown() {
        graph.stop();
        Session.setActiveSession(null);
        // The SDK keeps the active session and its context in static fields that outlive each
        // test's activity; clearing both keeps one test's session from carrying into the next.
        ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
    }

    private static JSONObject person(String id, String name) throws JSONException {
        return new JSONObject().put("id", id).put("name", name);
    }

    /**
     * Searches the view tree depth-first for the dialog's WebView, and returns null when there is
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Plays the user on the latest web dialog: answers it, and returns the URL that it loaded. */
    private static String answerDialog(String answer) {
        WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String shown = shadowOf(web).getLastLoadedUrl();
        // The SDK's web view client reads success, cancel or an error_msg from the redirect URL
        // and closes the dialog with that outcome.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, answer);
        return shown;
    }

    /** Logs in through the SDK's LoginActivity, answering its dialog, and returns the dialog's URL. */
    private String login(String answer) {
        facebook.login();
        // login() starts LoginActivity for a result from DreamSwim; the test then builds that
        // activity itself from the recorded Intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, request);
        // Without a calling package, LoginActivity finishes at once instead of showing its dialog.
        shadowOf(login.get()).setCallingPackage(application.getPackageName());
        login.setup();
        String shown = answerDialog(answer);
        // Hands LoginActivity's result back to DreamSwim as the framework would, so the session
        // learns how the login ended.
        shadowOf(activity).receiveResult(request, shadowOf(login.get()).getResultCode(),
                shadowOf(login.get()).getResultIntent());
        return shown;
    }

    private void loginWith(String token) throws Exception {
        // expires_in is in seconds, so the token stays valid for an hour, longer than any test
        // runs.
        login("fbconnect://success#access_token=" + token + "&expires_in=3600");
        // A successful login reports no error message followed by false; a closed session, as
        // after logout, ends in true instead.
        assertEquals("nativeCallbackLogin null false", awaitCall("nativeCallbackLogin"));
    }

    @Test
    public void loginOpensTheSessionACachedTokenOpensSilentlyAndLogoutClearsIt() throws Exception {
        loginWith(TOKEN);
        assertTrue(facebook.isLoggedIn());

        // Clearing the log lets awaitCall match only what the next step logs.
        ShadowLog.clear();
        // Replacing the active session closes the old one, which reports "null true" first.
        new FacebookAndroid("1234", "");
        awaitCall("nativeCallbackLogin null false");
        // No activity was started: the cached token opened the session without the login dialog.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ShadowLog.clear();
        facebook.logout();
        assertEquals("nativeCallbackLogin null true", awaitCall("nativeCallbackLogin"));
        assertFalse(facebook.isLoggedIn());
        new FacebookAndroid("1234", "");
        // A new instance made after logout finds no cached token, so the session stays closed.
        assertFalse(facebook.isLoggedIn());
    }

    @Test
    public void anyWritePermissionAsksForPublishAndACancelIsReported() throws Exception {
        facebook.addReadPermission("user_likes");
        facebook.addWritePermission("publish_actions");
        String shown = login("fbconnect://cancel");
        // Read and write permissions go into one scope list, joined by an encoded comma (%2C).
        assertTrue(shown, shown.contains("scope=user_likes%2Cpublish_actions"));
        // The SDK's cancel message becomes the error text, and the login stays closed.
        assertEquals("nativeCallbackLogin User canceled log in. false", awaitCall("nativeCallbackLogin"));
        assertFalse(facebook.isLoggedIn());
    }

    @Test
    public void checkUserLikePagesThroughLikesUntilAnIdOrNameMatches() throws Exception {
        loginWith(TOKEN);
        facebook.checkUserLike("page3", 1);
        facebook.checkUserLike("Page60", 2);
        // page3 matches by id and Page60 by name; page150 is past page149, the last like, so the
        // search runs out and reports false.
        facebook.checkUserLike("page150", 3);
        // Each callback carries the request id, the error, the value searched for and whether it
        // matched, and each one is awaited by its own id.
        assertEquals("nativeCallbackCheckUserLike 1 null page3 true", awaitCall("nativeCallbackCheckUserLike 1"));
        assertEquals("nativeCallbackCheckUserLike 2 null Page60 true", awaitCall("nativeCallbackCheckUserLike 2"));
        assertEquals("nativeCallbackCheckUserLike 3 null page150 false", awaitCall("nativeCallbackCheckUserLike 3"));
    }

    @Test
    public void userInfoAsksForASizedPictureOnlyWithBothSizes() throws Exception {
        loginWith(TOKEN);
        facebook.requestUserInfo(100, 80, 4);
        // A width of 0 leaves the size off the picture URL, even though the height is 80.
        facebook.requestUserInfo(0, 80, 5);
        String picture = "https://graph." + graph.domain() + "/ann/picture";
        assertEquals("nativeCallbackRequestUserInfo 4 null ann Ann Lee 01/02/1990 female " + picture
                + "?width=100&height=80", awaitCall("nativeCallbackRequestUserInfo 4"));
        assertEquals("nativeCallbackRequestUserInfo 5 null ann Ann Lee 01/02/1990 female " + picture,
                awaitCall("nativeCallbackRequestUserInfo 5"));
    }

    @Test
    public void friendListGathersEveryPage() throws Exception {
        loginWith(TOKEN);
        facebook.requestFriendList(0, 0, 6);
        String call = awaitCall("nativeCallbackRequestFriendList 6");
        // After the error field comes the count, 150, then every friend's name in order.
        assertTrue(call.startsWith("nativeCallbackRequestFriendList 6 null 150 Friend0 Friend1 "));
        assertTrue(call, call.contains(" Friend99 Friend100 ") && call.endsWith(" Friend148 Friend149"));
    }

    @Test
    public void anErrorReplyPassesItsMessageAndNoList() throws Exception {
        // The login still succeeds with this token; only the Graph requests that follow are
        // rejected.
        loginWith("stale");
        facebook.checkUserLike("page3", 7);
        facebook.requestUserInfo(0, 0, 8);
        facebook.requestFriendList(0, 0, 9);
        String error = "Invalid OAuth access token.";
        assertEquals("nativeCallbackCheckUserLike 7 " + error + " page3 false", awaitCall("nativeCallbackCheckUserLike 7"));
        assertEquals("nativeCallbackRequestUserInfo 8 " + error + " null", awaitCall("nativeCallbackRequestUserInfo 8"));
        // On error the like check still echoes the searched value with false, while user info and
        // the friend list give null in place of their data.
        assertEquals("nativeCallbackRequestFriendList 9 " + error + " null", awaitCall("nativeCallbackRequestFriendList 9"));
    }

    @Test
    public void requestsDialogGoesToTheFriendsAndReportsItsOutcome() throws Exception {
        loginWith(TOKEN);
        facebook.sendRequestToFriends("Swim with me", "Race", asList("friend1", "friend2"), 10);
        String shown = answerDialog("fbconnect://success?request=55&to%5B0%5D=friend1");
        // Both recipients go in one to parameter, joined by an encoded comma.
        assertTrue(shown, shown.contains("to=friend1%2Cfriend2"));
        facebook.sendRequestToFriends("Swim with me", "Race", asList("friend1"), 11);
        answerDialog("fbconnect://cancel");
        facebook.sendRequestToFriends("Swim with me", "Race", asList("friend1"), 12);
        answerDialog("fbconnect://success?error_code=100&error_msg=Bad+recipient");
        // Of these three outcomes, only the cancel ends in true; an error_msg in a success
        // redirect becomes the error text.
        assertEquals("nativeCallbackSendRequestToFriends 10 null false", awaitCall("nativeCallbackSendRequestToFriends 10"));
        assertEquals("nativeCallbackSendRequestToFriends 11 null true", awaitCall("nativeCallbackSendRequestToFriends 11"));
        assertEquals("nativeCallbackSendRequestToFriends 12 Bad recipient false",
                awaitCall("nativeCallbackSendRequestToFriends 12"));
    }

    @Test
    public void feedDialogPostsOrReportsACancelOrAnError() throws Exception {
        loginWith(TOKEN);
        facebook.postToWall("Race", "http://example.com", "http://example.com/a.png", "Caption", "Text", 13);
        String shown = answerDialog("fbconnect://success?post_id=99");
        // postToWall opens the feed dialog and passes the caption through unchanged.
        assertTrue(shown, shown.contains("dialog/feed") && shown.contains("caption=Caption"));
        facebook.postToWall("Race", "http://example.com", "http://example.com/a.png", "Caption", "Text", 14);
        answerDialog("fbconnect://success");
        facebook.postToWall("Race", "http://example.com", "http://example.com/a.png", "Caption", "Text", 15);
        answerDialog("fbconnect://success?error_code=100&error_msg=Bad+link");
        assertEquals("nativeCallbackPostToWall 13 null false", awaitCall("nativeCallbackPostToWall 13"));
        // A success redirect with no post_id is reported like a cancel, ending in true.
        assertEquals("nativeCallbackPostToWall 14 null true", awaitCall("nativeCallbackPostToWall 14"));
        assertEquals("nativeCallbackPostToWall 15 Bad link false", awaitCall("nativeCallbackPostToWall 15"));
    }
}
