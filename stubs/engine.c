/*
 * Stand-in for the game's native engine (libbubblewitchsaga2), which is not rebuilt here. It
 * implements only the JNI entry points that the Java code calls: it creates the PlatformProxy
 * for the activity, keeps the push registration id, and holds the ad engine's ad-frame buffer
 * (frames, capture and Wi-Fi-only flags, upload rows) per debug handle, in memory.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jobject platformProxy;
static char deviceId[512];

JNIEXPORT jlong JNICALL
Java_com_sollato_apps_bubblewitchsaga2_PlatformProxy_createNativeInstance(JNIEnv *env, jclass cls, jobject activity)
{
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Landroid/app/Activity;)V");
    jobject proxy = (*env)->NewObject(env, cls, ctor, activity);
    if (proxy == NULL) return 0;
    if (platformProxy != NULL) (*env)->DeleteGlobalRef(env, platformProxy);
    platformProxy = (*env)->NewGlobalRef(env, proxy);
    return (jlong)(intptr_t)platformProxy;
}

JNIEXPORT void JNICALL
Java_com_king_notification_PushNotificationSystem_onDeviceIdRegistered(JNIEnv *env, jclass cls, jstring id)
{
    const char *text = (*env)->GetStringUTFChars(env, id, NULL);
    snprintf(deviceId, sizeof deviceId, "%s", text);
    (*env)->ReleaseStringUTFChars(env, id, text);
}

/* The ad engine's frame buffer, one per debug handle. */
typedef struct Frame {
    char id[32];
    jbyte *metadata, *image;
    jsize metadataLength, imageLength;
} Frame;

typedef struct Buffer {
    jlong handle;
    int captureEnabled, wifiOnly, count, nextNumber;
    Frame *frames;
    struct Buffer *next;
} Buffer;

static Buffer *buffers;

static Buffer *bufferOf(jlong handle)
{
    Buffer *b;
    for (b = buffers; b != NULL; b = b->next)
        if (b->handle == handle) return b;
    b = calloc(1, sizeof *b);
    b->handle = handle;
    b->wifiOnly = 1;
    b->next = buffers;
    buffers = b;
    return b;
}

static Frame *frameOf(JNIEnv *env, jlong handle, jstring frameId)
{
    Buffer *b = bufferOf(handle);
    const char *id = (*env)->GetStringUTFChars(env, frameId, NULL);
    Frame *found = NULL;
    for (int i = 0; i < b->count && found == NULL; i++)
        if (strcmp(b->frames[i].id, id) == 0) found = &b->frames[i];
    (*env)->ReleaseStringUTFChars(env, frameId, id);
    return found;
}

static jbyte *copyBytes(JNIEnv *env, jbyteArray array, jsize *length)
{
    *length = array != NULL ? (*env)->GetArrayLength(env, array) : 0;
    jbyte *bytes = malloc(*length + 1);
    if (*length > 0) (*env)->GetByteArrayRegion(env, array, 0, *length, bytes);
    return bytes;
}

static jbyteArray newBytes(JNIEnv *env, const jbyte *bytes, jsize length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, bytes);
    return array;
}

static jobjectArray newStrings(JNIEnv *env, Buffer *b, const char *suffix)
{
    jobjectArray array = (*env)->NewObjectArray(env, b->count, (*env)->FindClass(env, "java/lang/String"), NULL);
    char row[64];
    for (int i = 0; i < b->count; i++) {
        snprintf(row, sizeof row, "%s%s", b->frames[i].id, suffix);
        (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, row));
    }
    return array;
}

/* Called from stubs/java AdFrameEngineSink with a captured frame, as the ad engine takes it. */
JNIEXPORT void JNICALL
Java_com_king_abm_internal_AdFrameEngineSink_addFrame(JNIEnv *env, jclass cls, jlong handle, jbyteArray image, jstring metadataJson)
{
    Buffer *b = bufferOf(handle);
    b->frames = realloc(b->frames, (b->count + 1) * sizeof(Frame));
    Frame *f = &b->frames[b->count++];
    snprintf(f->id, sizeof f->id, "frame-%d", ++b->nextNumber);
    f->image = copyBytes(env, image, &f->imageLength);
    const char *json = (*env)->GetStringUTFChars(env, metadataJson, NULL);
    f->metadataLength = (jsize)strlen(json);
    f->metadata = malloc(f->metadataLength + 1);
    memcpy(f->metadata, json, f->metadataLength);
    (*env)->ReleaseStringUTFChars(env, metadataJson, json);
}

JNIEXPORT jobjectArray JNICALL
Java_com_king_abm_internal_debugviewer_DebugViewerApi_getAdFrames(JNIEnv *env, jclass cls, jlong handle)
{
    return newStrings(env, bufferOf(handle), "");
}

JNIEXPORT jbyteArray JNICALL
Java_com_king_abm_internal_debugviewer_DebugViewerApi_getAdFrameMetadata(JNIEnv *env, jclass cls, jlong handle, jstring frameId)
{
    Frame *f = frameOf(env, handle, frameId);
    return f != NULL ? newBytes(env, f->metadata, f->metadataLength) : NULL;
}

JNIEXPORT jbyteArray JNICALL
Java_com_king_abm_internal_debugviewer_DebugViewerApi_getAdFrameImage(JNIEnv *env, jclass cls, jlong handle, jstring frameId)
{
    Frame *f = frameOf(env, handle, frameId);
    return f != NULL ? newBytes(env, f->image, f->imageLength) : NULL;
}

JNIEXPORT void JNICALL
Java_com_king_abm_internal_debugviewer_DebugViewerApi_clearAdFrames(JNIEnv *env, jclass cls, jlong handle)
{
    Buffer *b = bufferOf(handle);
    for (int i = 0; i < b->count; i++) {
        free(b->frames[i].image);
        free(b->frames[i].metadata);
    }
    b->count = 0;
}

JNIEXPORT void JNICALL
Java_com_king_abm_internal_debugviewer_DebugViewerApi_enableAdFrameCapture(JNIEnv *env, jclass cls, jlong handle, jboolean enable)
{
    bufferOf(handle)->captureEnabled = enable;
}

JNIEXPORT jboolean JNICALL
Java_com_king_abm_internal_debugviewer_DebugViewerApi_isAdFrameCaptureEnabled(JNIEnv *env, jclass cls, jlong handle)
{
    return (jboolean)bufferOf(handle)->captureEnabled;
}

JNIEXPORT jboolean JNICALL
Java_com_king_abm_internal_debugviewer_DebugViewerApi_isAdFrameWifiOnly(JNIEnv *env, jclass cls, jlong handle)
{
    return (jboolean)bufferOf(handle)->wifiOnly;
}

JNIEXPORT void JNICALL
Java_com_king_abm_internal_debugviewer_DebugViewerApi_setAdFrameWifiOnly(JNIEnv *env, jclass cls, jlong handle, jboolean wifiOnly)
{
    bufferOf(handle)->wifiOnly = wifiOnly;
}

JNIEXPORT jobjectArray JNICALL
Java_com_king_abm_internal_debugviewer_DebugViewerApi_getAdFrameUploadRows(JNIEnv *env, jclass cls, jlong handle)
{
    return newStrings(env, bufferOf(handle), "  waiting for upload");
}
