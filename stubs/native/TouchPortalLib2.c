/*
 * Stand-in for the Windows native library TouchPortalLib2 (app.WindowsFuncJNI) on a machine that is not Windows.
 * It presses no key and sleeps no computer: each call appends one line "<method> <args>" to the file named by the
 * environment variable TP_STUB_LOG (default: stub-calls.log in the working folder), where a run or a test reads it.
 * Build: stubs/native/build.sh (gcc, headers from the JDK) -> stubs/native/libTouchPortalLib2.so
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void record(const char *method, int a, int b, int argc) {
	const char *path = getenv("TP_STUB_LOG");
	FILE *f = fopen(path ? path : "stub-calls.log", "a");
	if (!f) return;
	if (argc == 0) fprintf(f, "%s\n", method);
	else if (argc == 1) fprintf(f, "%s %d\n", method, a);
	else fprintf(f, "%s %d %d\n", method, a, b);
	fclose(f);
}

#define NOARG(name) JNIEXPORT void JNICALL Java_app_WindowsFuncJNI_##name(JNIEnv *env, jobject self) { record(#name, 0, 0, 0); }

NOARG(doMediaVolumeUp)
NOARG(doMediaVolumeUpPress)
NOARG(doMediaVolumeUpRelease)
NOARG(doMediaVolumeDown)
NOARG(doMediaVolumeDownPress)
NOARG(doMediaVolumeDownRelease)
NOARG(doMediaVolumeMute)
NOARG(doMediaNextTrack)
NOARG(doMediaPreviousTrack)
NOARG(doMediaStop)
NOARG(doMediaPlayPause)
NOARG(doComputerSleep)

JNIEXPORT void JNICALL Java_app_WindowsFuncJNI_doKeyPressUp(JNIEnv *env, jobject self, jbyte vk) { record("doKeyPressUp", vk, 0, 1); }
JNIEXPORT void JNICALL Java_app_WindowsFuncJNI_doKeyPressDown(JNIEnv *env, jobject self, jbyte vk) { record("doKeyPressDown", vk, 0, 1); }
JNIEXPORT void JNICALL Java_app_WindowsFuncJNI_doRawKeyPressUpV2(JNIEnv *env, jobject self, jint vk, jint sc) { record("doRawKeyPressUpV2", vk, sc, 2); }
JNIEXPORT void JNICALL Java_app_WindowsFuncJNI_doRawKeyPressDownV2(JNIEnv *env, jobject self, jint vk, jint sc) { record("doRawKeyPressDownV2", vk, sc, 2); }
