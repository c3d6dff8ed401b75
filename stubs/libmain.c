/*
 * Stands in for the game's native library main: every native method of MainActivity prints one
 * line with its name and the arguments it got, and does nothing else. step and sound run every
 * frame, so they print their running call count on the first call and every 20th.
 */
#include <jni.h>
#include <stdio.h>

#define ENTRY(name) JNIEXPORT void JNICALL Java_com_miveza_kof2012q_MainActivity_##name

static void done(void) { fflush(stdout); }

static void count(const char *name, long *calls) {
	if (++*calls == 1 || *calls % 20 == 0) { printf("%s %ld\n", name, *calls); done(); }
}

ENTRY(init)(JNIEnv *env, jclass cls, jint screenW, jint screenH, jint viewW, jint viewH, jfloat scaleX, jfloat scaleY) {
	printf("init %d %d %d %d %.2f %.2f\n", screenW, screenH, viewW, viewH, scaleX, scaleY); done();
}

ENTRY(step)(JNIEnv *env, jclass cls) { static long calls; count("step", &calls); }
ENTRY(sound)(JNIEnv *env, jclass cls) { static long calls; count("sound", &calls); }
ENTRY(started)(JNIEnv *env, jclass cls) { printf("started\n"); done(); }
ENTRY(stoped)(JNIEnv *env, jclass cls) { printf("stoped\n"); done(); }
ENTRY(restart)(JNIEnv *env, jclass cls) { printf("restart\n"); done(); }
ENTRY(resume)(JNIEnv *env, jclass cls) { printf("resume\n"); done(); }
ENTRY(suspend)(JNIEnv *env, jclass cls) { printf("suspend\n"); done(); }
ENTRY(ApplicationDestroy)(JNIEnv *env, jclass cls) { printf("ApplicationDestroy\n"); done(); }

ENTRY(onTouchEvent)(JNIEnv *env, jclass cls, jintArray touchArr, jfloatArray posArr) {
	jint *t = (*env)->GetIntArrayElements(env, touchArr, NULL);
	jfloat *p = (*env)->GetFloatArrayElements(env, posArr, NULL);
	printf("onTouchEvent phase %d index %d count %d", t[0], t[1], t[2]);
	for (int i = 0; i < t[2]; i++) {
		printf(" id %d %.2f,%.2f", t[i + 3], p[i * 2], p[i * 2 + 1]);
	}
	printf("\n"); done();
	(*env)->ReleaseFloatArrayElements(env, posArr, p, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, touchArr, t, JNI_ABORT);
}

ENTRY(ApplicationInit)(JNIEnv *env, jclass cls, jobject assets, jstring packageName, jstring storagePath) {
	const char *name = (*env)->GetStringUTFChars(env, packageName, NULL);
	const char *path = (*env)->GetStringUTFChars(env, storagePath, NULL);
	printf("ApplicationInit %s %s\n", name, path); done();
	(*env)->ReleaseStringUTFChars(env, storagePath, path);
	(*env)->ReleaseStringUTFChars(env, packageName, name);
}
