/*
 * Stand-in for libnativelogin, the native login library (the game ships the real one; the game's
 * servers behind it are not rebuilt). It keeps the values NativeLogin hands over and logs each,
 * with its name, through android.util.Log under the tag "nativelogin". nativeGetResult is 0
 * before nativeColdStart, then 2 when the version, channel and device id are non-empty, else 1.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_privotix_unityplugin_NativeLogin_##name

static void logi(JNIEnv *env, const char *format, ...) {
    char message[8192];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "nativelogin"),
                                (*env)->NewStringUTF(env, message));
}

/* Keeps a copy of value in *slot (null becomes "") and returns it. */
static const char *keep(JNIEnv *env, char **slot, jstring value) {
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    free(*slot);
    *slot = strdup(chars ? chars : "");
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return *slot;
}

/* version, logIP, loginIP, reportIP, channel, adjust, reportIPAgent, getVersionUrl */
static char *versionXML[8];
/* realVersion, engineVersion, engineInnerVersion, engineBuildVersion, sarev */
static char *realVersionXML[5];
static int launchCount;
static int coldStarted;

JNIEXPORT void JNICALL FN(nativeSetVersionXML)(JNIEnv *env, jclass cls, jstring version, jstring logIP,
        jint logPort, jstring loginIP, jint loginPort, jstring reportIP, jint reportPort, jstring channel,
        jstring adjust, jstring reportIPAgent, jstring getVersionUrl) {
    jstring values[8] = {version, logIP, loginIP, reportIP, channel, adjust, reportIPAgent, getVersionUrl};
    const char *v[8];
    for (int k = 0; k < 8; k++) {
        v[k] = keep(env, &versionXML[k], values[k]);
    }
    logi(env, "nativeSetVersionXML: version=%s logIP=%s logPort=%d loginIP=%s loginPort=%d reportIP=%s "
         "reportPort=%d channel=%s adjust=%s reportIPAgent=%s getVersionUrl=%s",
         v[0], v[1], logPort, v[2], loginPort, v[3], reportPort, v[4], v[5], v[6], v[7]);
}

JNIEXPORT void JNICALL FN(nativeSetRealVersionXML)(JNIEnv *env, jclass cls, jstring realVersion,
        jstring engineVersion, jstring engineInnerVersion, jstring engineBuildVersion, jstring sarev) {
    jstring values[5] = {realVersion, engineVersion, engineInnerVersion, engineBuildVersion, sarev};
    const char *v[5];
    for (int k = 0; k < 5; k++) {
        v[k] = keep(env, &realVersionXML[k], values[k]);
    }
    logi(env, "nativeSetRealVersionXML: realVersion=%s engineVersion=%s engineInnerVersion=%s "
         "engineBuildVersion=%s sarev=%s", v[0], v[1], v[2], v[3], v[4]);
}

/* A setter of one string: kept in name##Value and logged. */
#define SETTER(name) \
    static char *name##Value; \
    JNIEXPORT void JNICALL FN(nativeSet##name)(JNIEnv *env, jclass cls, jstring value) { \
        logi(env, "nativeSet" #name ": %s", keep(env, &name##Value, value)); \
    }

SETTER(DeviceID)
SETTER(DeviceUniqueIdentifier)
SETTER(DeviceUniqueID)
SETTER(AndroidID)
SETTER(AdvertisingID)
SETTER(AppSetID)
SETTER(DRMID)
SETTER(OAID)
SETTER(MacAddress)
SETTER(AccountName)
SETTER(AuthKey)
SETTER(Country)
SETTER(DeviceInfo)
SETTER(AssetsTier)
SETTER(AssetsRegionGroup)
SETTER(BuildBrand)
SETTER(BuildDevice)
SETTER(DeviceModel)
SETTER(DeviceName)
SETTER(OSName)
SETTER(OSVersion)
SETTER(OSLanguage)

JNIEXPORT void JNICALL FN(nativeSetLaunchCount)(JNIEnv *env, jclass cls, jint count) {
    launchCount = count;
    logi(env, "nativeSetLaunchCount: %d", launchCount);
}

JNIEXPORT void JNICALL FN(nativeColdStart)(JNIEnv *env, jclass cls) {
    coldStarted = 1;
    logi(env, "nativeColdStart");
}

static int nonEmpty(const char *value) {
    return value != NULL && value[0] != '\0';
}

JNIEXPORT jint JNICALL FN(nativeGetResult)(JNIEnv *env, jclass cls) {
    int result = !coldStarted ? 0 : nonEmpty(versionXML[0]) && nonEmpty(versionXML[4]) && nonEmpty(DeviceIDValue) ? 2 : 1;
    logi(env, "nativeGetResult: %d", result);
    return result;
}

JNIEXPORT void JNICALL FN(nativeRunOnUIThreadCallback)(JNIEnv *env, jclass cls, jlong runnablePtr) {
    logi(env, "nativeRunOnUIThreadCallback: %lld", (long long) runnablePtr);
}

JNIEXPORT void JNICALL FN(nativePostOnMainLooperCallback)(JNIEnv *env, jclass cls, jlong runnablePtr) {
    logi(env, "nativePostOnMainLooperCallback: %lld", (long long) runnablePtr);
}

JNIEXPORT void JNICALL FN(nativeOnApplicationFocus)(JNIEnv *env, jclass cls, jboolean isFocus) {
    logi(env, "nativeOnApplicationFocus: %s", isFocus ? "true" : "false");
}

/* A call with no arguments: its name is logged. */
#define EVENT(name) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jclass cls) { \
        logi(env, #name); \
    }

EVENT(nativeOnLogicCopyFinished)
EVENT(nativeOnNetworkProblemUrlOpen)
EVENT(nativeOnCustomerServiceClick)
EVENT(nativeOnApplicationStart)
EVENT(nativeOnApplicationStop)
EVENT(nativeOnApplicationPause)
EVENT(nativeOnApplicationResume)
