/* Host stand-in for the native engine, which is not rebuilt here: its side of
 * nativeDocumentResult completes the pending request by logging it through android.util.Log. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_dev_horizon_android_HorizonActivity_nativeDocumentResult(
    JNIEnv *env, jobject activity, jint requestCode, jint resultCode, jstring uri) {
    const char *text = uri ? (*env)->GetStringUTFChars(env, uri, NULL) : NULL;
    char message[4096];
    snprintf(message, sizeof message, "document result request=0x%x result=%d uri=%s",
             requestCode, resultCode, text ? text : "none");
    if (text) (*env)->ReleaseStringUTFChars(env, uri, text);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "HorizonEngine"),
                                (*env)->NewStringUTF(env, message));
}
