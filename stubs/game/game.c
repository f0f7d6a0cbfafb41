/*
 * Stand-in for the native game library libgame.so, which is not rebuilt here. It implements every
 * native method of the Java platform layer and only reports each call, with its arguments, through
 * android.util.Log under the tag "game", so that what reached the game can be read.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *text;
    size_t length;
} Line;

static void put(Line *line, const char *text, size_t length) {
    line->text = realloc(line->text, line->length + length + 2);
    if (line->length > 0) {
        line->text[line->length++] = ' ';
    }
    memcpy(line->text + line->length, text, length);
    line->length += length;
    line->text[line->length] = '\0';
}

static void putText(Line *line, const char *text) {
    put(line, text, strlen(text));
}

static void putLong(Line *line, jlong value) {
    char number[32];
    snprintf(number, sizeof number, "%lld", (long long) value);
    putText(line, number);
}

static void putBool(Line *line, jboolean value) {
    putText(line, value ? "true" : "false");
}

static void putString(JNIEnv *env, Line *line, jstring value) {
    if (value == NULL) {
        putText(line, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    putText(line, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void putField(JNIEnv *env, Line *line, jobject object, const char *getter) {
    jclass type = (*env)->GetObjectClass(env, object);
    jmethodID method = (*env)->GetMethodID(env, type, getter, "()Ljava/lang/String;");
    putString(env, line, (jstring) (*env)->CallObjectMethod(env, object, method));
}

static void putPerson(JNIEnv *env, Line *line, jobject person) {
    if (person == NULL) {
        putText(line, "null");
        return;
    }
    putField(env, line, person, "getPersonId");
    putField(env, line, person, "getName");
    putField(env, line, person, "getBirthday");
    putField(env, line, person, "getGender");
    putField(env, line, person, "getPictureUrl");
}

static void report(JNIEnv *env, Line *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "game");
    jstring message = (*env)->NewStringUTF(env, line->text);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    free(line->text);
}

static void reportCall(JNIEnv *env, const char *name) {
    Line line = {0};
    putText(&line, name);
    report(env, &line);
}

static void reportString(JNIEnv *env, const char *name, jstring value) {
    Line line = {0};
    putText(&line, name);
    putString(env, &line, value);
    report(env, &line);
}

/* Starts the line of a callback that carries the caller's handle and an error message. */
static Line begin(JNIEnv *env, const char *name, jlong action, jstring error) {
    Line line = {0};
    putText(&line, name);
    putLong(&line, action);
    putString(env, &line, error);
    return line;
}

static void reportAction(JNIEnv *env, const char *name, jlong action, jstring error, jboolean flag) {
    Line line = begin(env, name, action, error);
    putBool(&line, flag);
    report(env, &line);
}

/* fenix.platform.android.Fenix */
JNIEXPORT void JNICALL Java_fenix_platform_android_Fenix_nativeMain(JNIEnv *env, jclass type) {
    reportCall(env, "nativeMain");
}

JNIEXPORT void JNICALL Java_fenix_platform_android_Fenix_nativeExit(JNIEnv *env, jclass type) {
    reportCall(env, "nativeExit");
}

JNIEXPORT void JNICALL Java_fenix_platform_android_Fenix_nativeOnBackPressed(JNIEnv *env, jclass type) {
    reportCall(env, "nativeOnBackPressed");
}

JNIEXPORT void JNICALL Java_fenix_platform_android_Fenix_nativePause(JNIEnv *env, jclass type) {
    reportCall(env, "nativePause");
}

JNIEXPORT void JNICALL Java_fenix_platform_android_Fenix_nativeResume(JNIEnv *env, jclass type) {
    reportCall(env, "nativeResume");
}

/* fenix.platform.android.notification.Notification */
JNIEXPORT void JNICALL Java_fenix_platform_android_notification_Notification_nativeOnRegistered(
        JNIEnv *env, jclass type, jstring registrationId) {
    reportString(env, "nativeOnRegistered", registrationId);
}

JNIEXPORT void JNICALL Java_fenix_platform_android_notification_Notification_nativeOnError(
        JNIEnv *env, jclass type, jstring errorId) {
    reportString(env, "nativeOnError", errorId);
}

/* fenix.platform.android.util.FenixUtils */
JNIEXPORT void JNICALL Java_fenix_platform_android_util_FenixUtils_nativeOnFetchFileFromURLSuccess(
        JNIEnv *env, jclass type, jlong callback, jbyteArray data, jint dataSize) {
    Line line = {0};
    putText(&line, "nativeOnFetchFileFromURLSuccess");
    putLong(&line, callback);
    putLong(&line, dataSize);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    put(&line, (const char *) bytes, dataSize);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    report(env, &line);
}

JNIEXPORT void JNICALL Java_fenix_platform_android_util_FenixUtils_nativeOnFetchFileFromURLError(
        JNIEnv *env, jclass type, jlong callback, jstring error) {
    Line line = begin(env, "nativeOnFetchFileFromURLError", callback, error);
    report(env, &line);
}

/* fenix.platform.android.social.FacebookAndroid */
JNIEXPORT void JNICALL Java_fenix_platform_android_social_FacebookAndroid_nativeCallbackLogin(
        JNIEnv *env, jobject self, jstring error, jboolean canceled) {
    Line line = {0};
    putText(&line, "nativeCallbackLogin");
    putString(env, &line, error);
    putBool(&line, canceled);
    report(env, &line);
}

JNIEXPORT void JNICALL Java_fenix_platform_android_social_FacebookAndroid_nativeCallbackCheckUserLike(
        JNIEnv *env, jobject self, jlong action, jstring error, jstring id, jboolean liked) {
    Line line = begin(env, "nativeCallbackCheckUserLike", action, error);
    putString(env, &line, id);
    putBool(&line, liked);
    report(env, &line);
}

JNIEXPORT void JNICALL Java_fenix_platform_android_social_FacebookAndroid_nativeCallbackRequestUserInfo(
        JNIEnv *env, jobject self, jlong action, jstring error, jobject person) {
    Line line = begin(env, "nativeCallbackRequestUserInfo", action, error);
    putPerson(env, &line, person);
    report(env, &line);
}

JNIEXPORT void JNICALL Java_fenix_platform_android_social_FacebookAndroid_nativeCallbackRequestFriendList(
        JNIEnv *env, jobject self, jlong action, jstring error, jobject friends) {
    Line line = begin(env, "nativeCallbackRequestFriendList", action, error);
    if (friends == NULL) {
        putText(&line, "null");
    } else {
        jclass list = (*env)->GetObjectClass(env, friends);
        jmethodID size = (*env)->GetMethodID(env, list, "size", "()I");
        jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
        jint count = (*env)->CallIntMethod(env, friends, size);
        putLong(&line, count);
        for (jint i = 0; i < count; i++) {
            putField(env, &line, (*env)->CallObjectMethod(env, friends, get, i), "getName");
        }
    }
    report(env, &line);
}

JNIEXPORT void JNICALL Java_fenix_platform_android_social_FacebookAndroid_nativeCallbackSendRequestToFriends(
        JNIEnv *env, jobject self, jlong action, jstring error, jboolean canceled) {
    reportAction(env, "nativeCallbackSendRequestToFriends", action, error, canceled);
}

JNIEXPORT void JNICALL Java_fenix_platform_android_social_FacebookAndroid_nativeCallbackPostToWall(
        JNIEnv *env, jobject self, jlong action, jstring error, jboolean canceled) {
    reportAction(env, "nativeCallbackPostToWall", action, error, canceled);
}
