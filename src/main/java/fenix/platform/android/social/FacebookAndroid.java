/*
 * Connects native game code to Facebook login, profile and friend queries, like checks, and the
 * request and feed dialogs. Most public methods hop to the UI thread with runOnUiThread, work on
 * the SDK's active Session, and report back through a callback method that posts the matching
 * native call on the game thread. The nativeAction value is passed through unchanged so native
 * code can match a result to its request. Paged queries repeat with a growing offset until a
 * response has no next page.
 */
package fenix.platform.android.social;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import fenix.platform.android.ActivityResultListener;
import fenix.platform.android.Fenix;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAndroid implements ActivityResultListener {
    /**
     * Permissions gathered for login; they are read only when login opens a new session, and
     * duplicates are kept.
     */
    private List<String> readPermissions;
    private List<String> writePermissions;
    private String applicationId;
    private String schemeSuffix;

    /**
     * Fenix.get() must already hold the activity. Registering as an activity result listener lets
     * onActivityResult pass login results to the session; the session itself is built on the UI
     * thread.
     */
    public FacebookAndroid(String appId, String schemeSuffix) {
        applicationId = appId;
        this.schemeSuffix = schemeSuffix;
        readPermissions = new ArrayList<String>();
        writePermissions = new ArrayList<String>();

        Fenix.get().addActivityResultListener(this);
        Fenix.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session session = new Session.Builder(Fenix.get())
                        .setApplicationId(applicationId)
                        .build();
                // Replaces any active session, so later calls in this class work on this one until
                // login builds another.
                Session.setActiveSession(session);

                // CREATED_TOKEN_LOADED means the SDK found a token cached from an earlier login.
                // The session is reopened from it for reading, with no permission list, and
                // LoginCallback reports the outcome like any other login.
                if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
                    Session.OpenRequest openRequest = new Session.OpenRequest(Fenix.get())
                            .setCallback(new LoginCallback());
                    session.openForRead(openRequest);
                }
            }
        });
    }

    /**
     * Takes effect only on the next login that opens a new session.
     */
    public void addReadPermission(String permission) {
        readPermissions.add(permission);
    }

    public void addWritePermission(String permission) {
        writePermissions.add(permission);
    }

    /**
     * An already open active session is reported as success at once. Otherwise a fresh session
     * replaces the active one and is opened with read and write permissions merged into one list.
     */
    public void login() {
        Fenix.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session session = Session.getActiveSession();
                if (session == null || session.isOpened() == false) {
                    session = new Session.Builder(Fenix.get())
                            .setApplicationId(applicationId)
                            .build();
                    Session.setActiveSession(session);

                    List<String> permissions = new ArrayList<String>();
                    permissions.addAll(readPermissions);
                    permissions.addAll(writePermissions);
                    Session.OpenRequest openRequest = new Session.OpenRequest(Fenix.get())
                            .setCallback(new LoginCallback())
                            .setPermissions(permissions);

                    // Any write permission switches to openForPublish: read [email] and write
                    // [publish_actions] give the list [email, publish_actions], opened for
                    // publishing, while an empty write list opens for reading.
                    if (writePermissions.isEmpty() == false) {
                        session.openForPublish(openRequest);
                    } else {
                        session.openForRead(openRequest);
                    }
                } else {
                    // No error and not canceled, the same report LoginCallback gives for OPENED.
                    callbackLogin(null, false);
                }
            }
        });
    }

    public void logout() {
        Fenix.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session session = Session.getActiveSession();
                if (session != null) {
                    // Clearing the token means the next constructor finds no cached token to
                    // reopen; no native callback is sent from here.
                    session.closeAndClearTokenInformation();
                }
            }
        });
    }

    /**
     * Reads the active session on the calling thread, without going through the UI thread.
     */
    public boolean isLoggedIn() {
        Session session = Session.getActiveSession();
        return (session != null && session.isOpened());
    }

    public void checkUserLike(final String id, final long nativeAction) {
        Fenix.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts at offset 0 with 25 likes per page.
                doCheckUserLike(id, nativeAction, 25, 0);
            }
        });
    }

    /**
     * Fetches one page of /me/likes. A response that parses is handed to doCheckUserLikeResult. A
     * parse failure, such as an entry without an id key, reports "Invalid data." and an SDK error
     * reports its own message, both with isLiked false.
     */
    private void doCheckUserLike(final String id, final long nativeAction, final int pagingSize, final int pagingOffset) {
        Bundle params = new Bundle();
        params.putString("limit", String.valueOf(pagingSize));
        params.putString("offset", String.valueOf(pagingOffset));
        new Request(Session.getActiveSession(), "/me/likes", params, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                String errorMessage = null;
                boolean isLiked = false;

                if (response.getError() == null) {
                    try {
                        JSONObject result = response.getGraphObject().getInnerJSONObject();
                        doCheckUserLikeResult(id, pagingSize, pagingOffset, nativeAction, result);
                    } catch (Exception e) {
                        errorMessage = "Invalid data.";
                        callbackCheckUserLike(nativeAction, errorMessage, id, isLiked);
                    }
                } else {
                    errorMessage = response.getError().getErrorMessage();
                    callbackCheckUserLike(nativeAction, errorMessage, id, isLiked);
                }
            }
        }).executeAsync();
    }

    /**
     * Matches id against each entry's id or name and stops at the first hit. With no hit and a
     * next page, it asks for the page after this one: 25 entries without a match at offset 0 lead
     * to offset 25. Otherwise the final answer is sent with no error.
     */
    private void doCheckUserLikeResult(final String id, final int pagingSize, final int pagingOffset, final long nativeAction, JSONObject result) throws JSONException {
        JSONArray array = result.getJSONArray("data");
        boolean isLiked = false;
        int dataCount = array.length();
        for (int i = 0; i < dataCount; i++) {
            JSONObject entryData = array.getJSONObject(i);
            if (id.equals(entryData.getString("id")) ||
                    id.equals(entryData.getString("name"))) {
                isLiked = true;
                break;
            }
        }

        if (isLiked == false && resultHasNextPage(result)) {
            doCheckUserLike(id, nativeAction, pagingSize, pagingOffset + dataCount);
        } else {
            callbackCheckUserLike(nativeAction, null, id, isLiked);
        }
    }

    /**
     * Builds the /me field list. The picture size is added only when both sides are nonzero, so
     * 100 by 50 gives name,birthday,gender,picture.width(100).height(50).
     */
    public void requestUserInfo(final int pictureWidth, final int pictureHeight, final long nativeAction) {
        Fenix.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String graphQuery = "name,birthday,gender,picture";
                if (pictureWidth != 0 && pictureHeight != 0) {
                    graphQuery += ".width(" + pictureWidth + ")";
                    graphQuery += ".height(" + pictureHeight + ")";
                }

                Bundle params = new Bundle();
                params.putString("fields", graphQuery);

                Request request = new Request(Session.getActiveSession(), "/me", params, HttpMethod.GET, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        String errorMessage = null;
                        SocialPerson personInfo = null;

                        if (response.getError() == null) {
                            try {
                                JSONObject result = response.getGraphObject().getInnerJSONObject();
                                personInfo = extractPersonInfo(result);
                            } catch (Exception e) {
                                errorMessage = "Invalid data.";
                            }
                        } else {
                            errorMessage = response.getError().getErrorMessage();
                        }

                        // One callback per response: on error personInfo stays null, and on
                        // success errorMessage stays null.
                        callbackRequestUserInfo(nativeAction, errorMessage, personInfo);
                    }
                });
                request.executeAsync();
            }
        });
    }

    public void requestFriendList(final int pictureWidth, final int pictureHeight, final long nativeAction) {
        Fenix.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh list for each call is shared by every page request of that call; friends
                // are fetched 100 per page from offset 0.
                final ArrayList<SocialPerson> friendList = new ArrayList<SocialPerson>();
                doRequestFriendList(pictureWidth, pictureHeight, nativeAction, 100, 0, friendList);
            }
        });
    }

    /**
     * Uses the same field list as requestUserInfo plus paging, against /me/friends. An error on
     * any page drops the pages already gathered and reports a null list.
     */
    private void doRequestFriendList(final int pictureWidth, final int pictureHeight, final long nativeAction,
                                     final int pagingSize, final int pagingOffset, final ArrayList<SocialPerson> friendList) {
        String graphQuery = "name,birthday,gender,picture";
        if (pictureWidth != 0 && pictureHeight != 0) {
            graphQuery += ".width(" + pictureWidth + ")";
            graphQuery += ".height(" + pictureHeight + ")";
        }

        Bundle params = new Bundle();
        params.putString("fields", graphQuery);
        params.putString("limit", String.valueOf(pagingSize));
        params.putString("offset", String.valueOf(pagingOffset));
        Request friendListRequest = new Request(Session.getActiveSession(), "/me/friends", params, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                String errorMessage = null;
                if (response.getError() == null) {
                    try {
                        JSONObject result = response.getGraphObject().getInnerJSONObject();
                        doRequestFriendListResult(pictureWidth, pictureHeight, nativeAction, pagingSize, pagingOffset, result, friendList);
                    } catch (Exception e) {
                        errorMessage = "Invalid data.";
                        callbackRequestFriendList(nativeAction, errorMessage, null);
                    }
                } else {
                    errorMessage = response.getError().getErrorMessage();
                    callbackRequestFriendList(nativeAction, errorMessage, null);
                }
            }
        });
        friendListRequest.executeAsync();
    }

    /**
     * Appends this page, then either asks for the next page or sends the whole list once. For 230
     * friends in full pages of 100, the offsets are 0, 100 and 200, and one list of 230 is
     * delivered.
     */
    private void doRequestFriendListResult(final int pictureWidth, final int pictureHeight, final long nativeAction,
                                           final int pagingSize, final int pagingOffset, JSONObject result,
                                           ArrayList<SocialPerson> friendList) throws JSONException {
        JSONArray friendData = result.getJSONArray("data");
        int count = friendData.length();
        for (int i = 0; i < count; i++) {
            friendList.add(extractPersonInfo(friendData.getJSONObject(i)));
        }

        if (resultHasNextPage(result)) {
            doRequestFriendList(pictureWidth, pictureHeight, nativeAction, pagingSize, pagingOffset + count, friendList);
        } else {
            callbackRequestFriendList(nativeAction, null, friendList);
        }
    }

    /**
     * The dialog is built and shown on the UI thread, which Android requires for dialogs.
     */
    public void sendRequestToFriends(final String message, final String title, final List<String> personIdList,
                                     final long nativeAction) {
        Fenix.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doSendRequestToFriends(message, title, personIdList, nativeAction);
            }
        });
    }

    private void doSendRequestToFriends(String message, String title, List<String> personIdList,
                                        final long nativeAction) {
        // Joins ids with commas, so [a, b, c] becomes a,b,c; an empty list leaves the to value
        // empty.
        StringBuilder toBuf = new StringBuilder();
        if (personIdList.isEmpty() == false) {
            toBuf.append(personIdList.get(0));
            for (int i = 1; i < personIdList.size(); i++) {
                toBuf.append(",");
                toBuf.append(personIdList.get(i));
            }
        }
        Bundle params = new Bundle();
        params.putString("message", message);
        params.putString("title", title);
        params.putString("to", toBuf.toString());

        WebDialog requestDialog = new WebDialog.RequestsDialogBuilder(Fenix.get(),
                Session.getActiveSession(), params)
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // A null error counts as sent without reading the returned values. The
                        // SDK's cancel exception counts as canceled with no message, and any other
                        // error passes its message.
                        if (error == null) {
                            callbackSendRequestToFriends(nativeAction, null, false);
                        } else if (error instanceof FacebookOperationCanceledException) {
                            callbackSendRequestToFriends(nativeAction, null, true);
                        } else {
                            callbackSendRequestToFriends(nativeAction, error.getMessage(), false);
                        }
                    }
                })
                .build();
        // The dialog window is made fullscreen before show, matching the activity window that
        // Fenix.onCreate sets fullscreen.
        Window dialogWindow = requestDialog.getWindow();
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestDialog.show();
    }

    public void postToWall(final String name, final String link, final String imageUrl,
                           final String caption, final String description, final long nativeAction) {
        Fenix.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doPostToWall(name, link, imageUrl, caption, description, nativeAction);
            }
        });
    }

    /**
     * Opens the feed dialog with the given story fields and reports the outcome through
     * callbackPostToWall.
     */
    private void doPostToWall(String name, String link, String imageUrl, String caption, String description,
                              final long nativeAction) {
        Bundle params = new Bundle();
        params.putString("name", name);
        params.putString("link", link);
        params.putString("picture", imageUrl);
        params.putString("caption", caption);
        params.putString("description", description);

        WebDialog feedDialog = new WebDialog.FeedDialogBuilder(Fenix.get(),
                        Session.getActiveSession(),
                        params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                if (error == null) {
                    // When the story is posted, we will receive a post id back in the values. If it's null, user's canceled
                    final String postId = values.getString("post_id");
                    boolean canceled = postId == null;
                    callbackPostToWall(nativeAction, null, canceled);
                } else if (error instanceof FacebookOperationCanceledException) {
                    callbackPostToWall(nativeAction, null, true);
                } else {
                    callbackPostToWall(nativeAction, error.getMessage(), false);
                }
            }
        }).build();
        // As with the request dialog, fullscreen is set before show.
        Window dialogWindow = feedDialog.getWindow();
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        feedDialog.show();
    }

    /**
     * Each callback method posts its native call to the game thread, capturing its arguments as
     * finals; errorMessage is null on success.
     */
    private void callbackLogin(final String errorMessage, final boolean canceled) {
        Fenix.get().runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeCallbackLogin(errorMessage, canceled);
            }
        });
    }

    /**
     * Sends back the id as it was asked, so native code sees which id was checked.
     */
    private void callbackCheckUserLike(final long nativeAction, final String errorMessage, final String id, final boolean isLiked) {
        Fenix.get().runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeCallbackCheckUserLike(nativeAction, errorMessage, id, isLiked);
            }
        });
    }

    /**
     * userInfo is null whenever errorMessage is set.
     */
    private void callbackRequestUserInfo(final long nativeAction, final String errorMessage, final SocialPerson userInfo) {
        Fenix.get().runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeCallbackRequestUserInfo(nativeAction, errorMessage, userInfo);
            }
        });
    }

    /**
     * friendList is null whenever errorMessage is set.
     */
    private void callbackRequestFriendList(final long nativeAction, final String errorMessage, final ArrayList<SocialPerson> friendList) {
        Fenix.get().runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeCallbackRequestFriendList(nativeAction, errorMessage, friendList);
            }
        });
    }

    /**
     * For both dialogs, a cancel comes with a null message and an error comes with canceled false.
     */
    private void callbackSendRequestToFriends(final long nativeAction, final String errorMessage, final boolean canceled) {
        Fenix.get().runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeCallbackSendRequestToFriends(nativeAction, errorMessage, canceled);
            }
        });
    }

    private void callbackPostToWall(final long nativeAction, final String errorMessage, final boolean canceled) {
        Fenix.get().runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeCallbackPostToWall(nativeAction, errorMessage, canceled);
            }
        });
    }

    /**
     * optString turns a missing key into an empty string, so only pictureUrl can stay null. A
     * picture object without a data object makes optJSONObject return null and the chained call
     * throw, which callers report as "Invalid data."
     */
    private SocialPerson extractPersonInfo(JSONObject result) {
        SocialPerson person = new SocialPerson();
        person.setPersonId(result.optString("id"));
        person.setName(result.optString("name"));
        person.setBirthday(result.optString("birthday"));
        person.setGender(result.optString("gender"));
        JSONObject pictureObject = result.optJSONObject("picture");
        if (pictureObject != null) {
            person.setPictureUrl(pictureObject.optJSONObject("data")
                    .optString("url"));
        }
        return person;
    }

    /**
     * Only the presence of paging.next matters; its value is not used, since the next request
     * rebuilds the offset itself.
     */
    private boolean resultHasNextPage(JSONObject result) {
        JSONObject paging = result.optJSONObject("paging");
        return paging != null && paging.has("next");
    }

    /**
     * Every activity result is passed to the active session without checking the request code;
     * with no session it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(Fenix.get(), requestCode, resultCode, data);
        }
    }

    /**
     * Maps session states to login reports: open or token update is success, CLOSED is a cancel,
     * and CLOSED_LOGIN_FAILED is an error using the exception message, or "Error" when there is
     * none. Any other state, such as OPENING, sends nothing.
     */
    private class LoginCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            switch (state) {
                case OPENED:
                case OPENED_TOKEN_UPDATED:
                    callbackLogin(null, false);
                    break;
                case CLOSED:
                    callbackLogin(null, true);
                    break;
                case CLOSED_LOGIN_FAILED:
                    if (exception != null) {
                        exception.printStackTrace();
                        callbackLogin(exception.getMessage(), false);
                    } else callbackLogin("Error", false);
                    break;
            }
        }
    }

    /**
     * These natives are instance methods, unlike those in Fenix, so each call also carries this
     * FacebookAndroid object.
     */
    private native void nativeCallbackLogin(String errorMessage, boolean canceled);

    private native void nativeCallbackCheckUserLike(long nativeAction, String errorMessage, String id, boolean isLiked);

    private native void nativeCallbackRequestUserInfo(long nativeAction, String errorMessage, SocialPerson userInfo);

    private native void nativeCallbackRequestFriendList(long nativeAction, String errorMessage, ArrayList<SocialPerson> friendList);

    private native void nativeCallbackSendRequestToFriends(long nativeAction, String errorMessage, boolean canceled);

    private native void nativeCallbackPostToWall(long nativeAction, String errorMessage, boolean canceled);
}
