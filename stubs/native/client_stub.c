/*
 * Stand-in for the native game client, which cannot be had here.
 *
 * It stands in for the natives of com.lorneto.launcher.core.game.ClientPlugin,
 * com.norvavex.bronline.game.core.JNILib and com.norvavex.bronline.game.GameRender, and is built
 * (by build.sh, with the machine's gcc) under every library name in
 * Client1621Contract.libraryLoadOrder, so that System.loadLibrary of each one succeeds and the
 * game activity runs under Robolectric on x86_64 or arm64. Only "plugin" is built with
 * STANDIN_NATIVES, so every native resolves to that one library and its one state.
 *
 * It answers like an engine that is up: once a connection target is configured, status() reports
 * 2 (engine ready), and after the server selection packet (screen 11) connectionStatus() reports
 * the value of the Java system property "stubs.network" (default 4, connected; a negative value
 * stands for a network failure). Render requests fail at once through onNativeRenderFailure.
 * Everything the GUI sends is appended, one line per call, to the journal file named by
 * configureDiagnostics, so a run can read it. No game logic and no server replies: packets reach
 * the screens only through the project's own JNIJSONTransport entry points.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}

#ifdef STANDIN_NATIVES
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char journal[4096];
static int configured;
static int selected;

/* Appends "<name> <number> <payload>" to the journal; line breaks in the payload are escaped. */
static void record(JNIEnv *env, const char *name, const char *numbers, jbyteArray data) {
    pthread_mutex_lock(&lock);
    FILE *out = journal[0] ? fopen(journal, "a") : NULL;
    if (out != NULL) {
        fprintf(out, "%s %s", name, numbers);
        if (data != NULL) {
            jsize size = (*env)->GetArrayLength(env, data);
            jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
            fputc(' ', out);
            for (jsize i = 0; i < size; i++) {
                if (bytes[i] == '\n') fputs("\\n", out);
                else if (bytes[i] == '\r') fputs("\\r", out);
                else fputc(bytes[i], out);
            }
            (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        }
        fputc('\n', out);
        fclose(out);
    }
    pthread_mutex_unlock(&lock);
}

static void record_number(JNIEnv *env, const char *name, jint value, jbyteArray data) {
    char numbers[32];
    snprintf(numbers, sizeof numbers, "%d", (int) value);
    record(env, name, numbers, data);
}

/* ---- ClientPlugin ---- */

JNIEXPORT jint JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_status(JNIEnv *env, jclass type) {
    return configured ? 2 : 0;
}

JNIEXPORT void JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_stop(JNIEnv *env, jclass type) {
    record(env, "stop", "", NULL);
    configured = 0;
    selected = 0;
}

JNIEXPORT jboolean JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_canRenderModel(JNIEnv *env, jclass type, jint model) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_configureConnection(JNIEnv *env, jclass type, jstring host, jstring login, jint port) {
    const char *first = (*env)->GetStringUTFChars(env, host, NULL);
    const char *second = (*env)->GetStringUTFChars(env, login, NULL);
    char numbers[600];
    snprintf(numbers, sizeof numbers, "%s %s %d", first, second, (int) port);
    (*env)->ReleaseStringUTFChars(env, host, first);
    (*env)->ReleaseStringUTFChars(env, login, second);
    record(env, "configureConnection", numbers, NULL);
    configured = 1;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_configureDiagnostics(JNIEnv *env, jclass type, jstring endpoint) {
    const char *path = (*env)->GetStringUTFChars(env, endpoint, NULL);
    pthread_mutex_lock(&lock);
    snprintf(journal, sizeof journal, "%s", path);
    FILE *out = fopen(journal, "a");
    if (out == NULL) journal[0] = 0; else fclose(out);
    jboolean enabled = journal[0] ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, endpoint, path);
    return enabled;
}

JNIEXPORT jint JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_connectionStatus(JNIEnv *env, jclass type) {
    if (!configured || !selected) return 0;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get,
        (*env)->NewStringUTF(env, "stubs.network"), (*env)->NewStringUTF(env, "4"));
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    jint status = atoi(text);
    (*env)->ReleaseStringUTFChars(env, value, text);
    return status;
}

JNIEXPORT jboolean JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_retryConnection(JNIEnv *env, jclass type) {
    record(env, "retryConnection", "", NULL);
    return configured ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_cancelConnection(JNIEnv *env, jclass type) {
    record(env, "cancelConnection", "", NULL);
    selected = 0;
}

JNIEXPORT void JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_setPaused(JNIEnv *env, jclass type, jboolean paused) {
    record(env, "setPaused", paused ? "1" : "0", NULL);
}

JNIEXPORT jboolean JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_sendChat(JNIEnv *env, jclass type, jbyteArray message) {
    record(env, "sendChat", "-", message);
    return configured ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_sendGui(JNIEnv *env, jclass type, jint screen, jbyteArray data) {
    record_number(env, "sendGui", screen, data);
    return configured ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_openTab(JNIEnv *env, jclass type) {
    record(env, "openTab", "", NULL);
    return configured ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_refreshTab(JNIEnv *env, jclass type) {
    record(env, "refreshTab", "", NULL);
    return configured ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_lastDialogId(JNIEnv *env, jclass type) {
    return -1;
}

JNIEXPORT jboolean JNICALL Java_com_lorneto_launcher_core_game_ClientPlugin_replyDialog(JNIEnv *env, jclass type, jint dialog, jint response, jint item, jbyteArray input) {
    char numbers[64];
    snprintf(numbers, sizeof numbers, "%d %d %d", (int) dialog, (int) response, (int) item);
    record(env, "replyDialog", numbers, input);
    return configured ? JNI_TRUE : JNI_FALSE;
}

/* ---- JNILib ---- */

JNIEXPORT void JNICALL Java_com_norvavex_bronline_game_core_JNILib_sendJsonData(JNIEnv *env, jclass type, jint screen, jbyteArray data) {
    record_number(env, "sendJsonData", screen, data);
    /* The server selection packet starts the connection. */
    if (screen == 11 && configured) selected = 1;
}

JNIEXPORT void JNICALL Java_com_norvavex_bronline_game_core_JNILib_multiTouchEvent(JNIEnv *env, jclass type, jint action, jint pointer, jint x1, jint y1, jint x2, jint y2, jint x3, jint y3) {
    char numbers[160];
    snprintf(numbers, sizeof numbers, "%d %d %d %d %d %d %d %d", (int) action, (int) pointer, (int) x1, (int) y1, (int) x2, (int) y2, (int) x3, (int) y3);
    record(env, "multiTouchEvent", numbers, NULL);
}

/* ---- GameRender ---- */

JNIEXPORT void JNICALL Java_com_norvavex_bronline_game_GameRender_initGameRender(JNIEnv *env, jobject render) {
}

/* There is no renderer: every request fails at once, which GameRender reports as a null bitmap. */
JNIEXPORT void JNICALL Java_com_norvavex_bronline_game_GameRender_nativeRequestRender(JNIEnv *env, jobject render, jint type, jint id, jint model, jint r, jint g, jfloat ax, jfloat ay, jfloat az, jfloat zoom, jfloat tx, jfloat ty, jfloat z, jfloat w, jfloat h) {
    jclass owner = (*env)->GetObjectClass(env, render);
    jmethodID failure = (*env)->GetMethodID(env, owner, "onNativeRenderFailure", "(II)V");
    (*env)->CallVoidMethod(env, render, failure, id, 1);
}
#endif
