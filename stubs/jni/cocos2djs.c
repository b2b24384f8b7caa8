/*
 * Stand-in for the Cocos2d-x engine's native library (libcocos2djs), which can't be had here:
 * the engine and the game's scripts are not part of this project. Each native method that the
 * Java side calls writes its arguments to the Android log under the tag "engine" (through
 * android.util.Log, called over JNI), so a run can read what the engine was told.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void engine_log(JNIEnv *env, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *text = malloc(len + 1);
    va_start(ap, fmt);
    vsnprintf(text, len + 1, fmt, ap);
    va_end(ap);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "engine");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
    free(text);
}

/* UTF-8 chars of a Java string, "null" for null; release with release_chars */
static const char *chars(JNIEnv *env, jstring s)
{
    return s == NULL ? "null" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release_chars(JNIEnv *env, jstring s, const char *c)
{
    if (s != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

JNIEXPORT void JNICALL Java_org_cocos2dx_javascript_TestProvider_nativeRecordSuccess(
        JNIEnv *env, jclass cls, jint event, jstring result, jstring fileBase64)
{
    const char *r = chars(env, result), *f = chars(env, fileBase64);
    engine_log(env, "nativeRecordSuccess(%d, %s, %s)", event, r, f);
    release_chars(env, result, r);
    release_chars(env, fileBase64, f);
}

JNIEXPORT jint JNICALL Java_org_cocos2dx_javascript_TestProvider_NativeplayRecordSound(
        JNIEnv *env, jclass cls, jstring fileId, jint audoPlayId)
{
    const char *id = chars(env, fileId);
    engine_log(env, "NativeplayRecordSound(%s, %d)", id, audoPlayId);
    release_chars(env, fileId, id);
    return 0;
}

JNIEXPORT void JNICALL Java_com_netease_accessory_FileManager_nativeOnDownloadPatchEnd(
        JNIEnv *env, jclass cls, jstring url, jboolean success)
{
    const char *u = chars(env, url);
    engine_log(env, "nativeOnDownloadPatchEnd(%s, %s)", u, success ? "true" : "false");
    release_chars(env, url, u);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxCameraHelper_nativeExecuteCameraCallback(
        JNIEnv *env, jclass cls, jint tag, jint code, jstring filepath, jstring msg)
{
    const char *p = chars(env, filepath), *m = chars(env, msg);
    engine_log(env, "nativeExecuteCameraCallback(%d, %d, %s, %s)", tag, code, p, m);
    release_chars(env, filepath, p);
    release_chars(env, msg, m);
}

JNIEXPORT jstring JNICALL Java_org_cocos2dx_javascript_CrashDump_getUiStackString(JNIEnv *env, jclass cls)
{
    engine_log(env, "getUiStackString()");
    return (*env)->NewStringUTF(env, "");
}
