/*
 * Stand-in for the licence-plate recognition engine (libreclicenseplate), which can't be had here.
 * It opens the engine folder and the image file it is given, so the Java path runs, but it reads
 * no plate: Recog and GetPosition find none.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

struct engine {
    int left, top, right, bottom;
    long imageSize;
};

#define ENGINE(h) ((struct engine *) (intptr_t) (h))

JNIEXPORT jlong JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPOpen(JNIEnv *env, jobject obj, jstring targetDir) {
    const char *dir = (*env)->GetStringUTFChars(env, targetDir, NULL);
    int readable = access(dir, R_OK | X_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, targetDir, dir);
    return readable ? (jlong) (intptr_t) calloc(1, sizeof(struct engine)) : 0;
}

JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPSetYminimumSize(JNIEnv *env, jobject obj, jlong h, jint size) {
    return h != 0;
}

JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPSetCredibility(JNIEnv *env, jobject obj, jlong h, jint credibility) {
    return h != 0;
}

JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPSetRecogMultiOption(JNIEnv *env, jobject obj, jlong h, jint option) {
    return h != 0;
}

JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPSetRecogRegion(JNIEnv *env, jobject obj, jlong h,
        jint left, jint top, jint right, jint bottom) {
    if (h == 0 || left < 0 || top < 0 || left >= right || top >= bottom) return 0;
    ENGINE(h)->left = left;
    ENGINE(h)->top = top;
    ENGINE(h)->right = right;
    ENGINE(h)->bottom = bottom;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPSetImageByFile(JNIEnv *env, jobject obj, jlong h, jstring path) {
    if (h == 0) return 0;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *image = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (image == NULL) return 0;
    fseek(image, 0, SEEK_END);
    ENGINE(h)->imageSize = ftell(image);
    fclose(image);
    return ENGINE(h)->imageSize > 0;
}

JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPFreeImage(JNIEnv *env, jobject obj, jlong h) {
    if (h == 0) return 0;
    ENGINE(h)->imageSize = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPRecog(JNIEnv *env, jobject obj, jlong h, jbyteArray result, jint size) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPGetPosition(JNIEnv *env, jobject obj, jlong h, jintArray pos, jint size) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evrerex_licenseplate_scan_Scan_PACERECLPClose(JNIEnv *env, jobject obj, jlong h) {
    free(ENGINE(h));
    return 1;
}
