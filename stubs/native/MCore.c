/*
 * Stand-in for the native licence token library (libMCore), which can't be had here.
 * Its tokens match no licence, so the licence check always refuses.
 */
#include <jni.h>

static jstring refused(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "NO-LICENCE");
}

JNIEXPORT jstring JNICALL Java_mobile_client_android_library_core_common_TElDRU5TRQ_aW5kZXhz(JNIEnv *env, jclass cls) {
    return refused(env);
}

JNIEXPORT jstring JNICALL Java_mobile_client_android_library_core_common_TElDRU5TRQ_bWQ1(JNIEnv *env, jclass cls) {
    return refused(env);
}

JNIEXPORT jstring JNICALL Java_mobile_client_android_library_core_common_TElDRU5TRQ_c2hz(JNIEnv *env, jclass cls) {
    return refused(env);
}
