/*
 * Stand-in for the StonePASS native library (libstonepass_android), which can't be had here.
 * REGMOTP keeps the secret key; GENMOTP answers a time-based one-time password: HMAC-SHA256 (the
 * JVM's javax.crypto) of the number of PERIODs since 1970, cut to 6 digits as RFC 4226 does.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static char secret[256];

/* Copies the value of "key" in the flat JSON object text into out; 0 when the key is missing. */
static int json_value(const char *json, const char *key, char *out, size_t size) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\":", key);
    const char *p = strstr(json, pattern);
    if (p == NULL) return 0;
    p += strlen(pattern);
    int quoted = (*p == '"');
    if (quoted) p++;
    size_t n = 0;
    while (*p && n + 1 < size && (quoted ? *p != '"' : (*p != ',' && *p != '}'))) out[n++] = *p++;
    out[n] = 0;
    return 1;
}

/* HMAC-SHA256 of msg under key, through javax.crypto.Mac; NULL with a pending Java exception on failure. */
static jbyteArray hmac_sha256(JNIEnv *env, const char *key, const unsigned char *msg, int len) {
    jclass macClass = (*env)->FindClass(env, "javax/crypto/Mac");
    jclass specClass = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jstring alg = (*env)->NewStringUTF(env, "HmacSHA256");
    jobject mac = (*env)->CallStaticObjectMethod(env, macClass,
            (*env)->GetStaticMethodID(env, macClass, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Mac;"), alg);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyteArray keyBytes = (*env)->NewByteArray(env, (jsize) strlen(key));
    (*env)->SetByteArrayRegion(env, keyBytes, 0, (jsize) strlen(key), (const jbyte *) key);
    jobject spec = (*env)->NewObject(env, specClass,
            (*env)->GetMethodID(env, specClass, "<init>", "([BLjava/lang/String;)V"), keyBytes, alg);
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallVoidMethod(env, mac, (*env)->GetMethodID(env, macClass, "init", "(Ljava/security/Key;)V"), spec);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyteArray data = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, data, 0, len, (const jbyte *) msg);
    return (jbyteArray) (*env)->CallObjectMethod(env, mac, (*env)->GetMethodID(env, macClass, "doFinal", "([B)[B"), data);
}

static jstring generate(JNIEnv *env, const char *json) {
    char alg[32], period[32];
    if (!json_value(json, "HASH_ALG", alg, sizeof alg) || strcmp(alg, "HMAC_SHA256") != 0) return NULL;
    if (!json_value(json, "PERIOD", period, sizeof period) || atol(period) <= 0) return NULL;
    unsigned long long counter = (unsigned long long) time(NULL) / (unsigned long long) atol(period);
    unsigned char msg[8];
    for (int i = 7; i >= 0; i--, counter >>= 8) msg[i] = (unsigned char) (counter & 0xff);
    jbyteArray hash = hmac_sha256(env, secret, msg, 8);
    if (hash == NULL) return NULL;
    unsigned char h[32];
    (*env)->GetByteArrayRegion(env, hash, 0, 32, (jbyte *) h);
    int offset = h[31] & 0x0f;
    unsigned long bin = ((unsigned long) (h[offset] & 0x7f) << 24) | ((unsigned long) h[offset + 1] << 16)
            | ((unsigned long) h[offset + 2] << 8) | h[offset + 3];
    char otp[8];
    snprintf(otp, sizeof otp, "%06lu", bin % 1000000);
    return (*env)->NewStringUTF(env, otp);
}

JNIEXPORT jint JNICALL Java_com_teltevio_stonepass_libstonepass_1sdk_NDKInterface_SSInit(JNIEnv *env, jobject obj,
        jobject context, jstring configPath) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_teltevio_stonepass_libstonepass_1sdk_NDKInterface_StonePASS(JNIEnv *env, jobject obj,
        jobject context, jstring jsonString) {
    const char *json = (*env)->GetStringUTFChars(env, jsonString, NULL);
    char cmd[32];
    jstring answer = NULL;
    if (json_value(json, "ACMD", cmd, sizeof cmd)) {
        if (strcmp(cmd, "REGMOTP") == 0 && json_value(json, "SECRETKEY", secret, sizeof secret)) {
            answer = (*env)->NewStringUTF(env, "0");
        } else if (strcmp(cmd, "GENMOTP") == 0) {
            answer = generate(env, json);
        }
    }
    (*env)->ReleaseStringUTFChars(env, jsonString, json);
    return answer;
}
