/*
 * Stand-in for the game's native engine (libmeizhirun.so). The real engine is not here: this
 * library only gives GameJniTools' native methods a body, and each one prints its call and its
 * arguments through System.out, as "engine: name(arg, ...)".
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, sys, outField);
	jclass ps = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static const char *chars(JNIEnv *env, jstring s) {
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c) {
	if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

#define NAME(m) Java_com_sydetro_jni_GameJniTools_##m

static void sayInt(JNIEnv *env, const char *name, jint value) {
	char line[128];
	snprintf(line, sizeof line, "engine: %s(%d)", name, value);
	say(env, line);
}

JNIEXPORT void JNICALL NAME(updatePhonePower)(JNIEnv *env, jclass c, jint power) {
	sayInt(env, "updatePhonePower", power);
}

JNIEXPORT void JNICALL NAME(updatePhoneSignal)(JNIEnv *env, jclass c, jint signal) {
	sayInt(env, "updatePhoneSignal", signal);
}

JNIEXPORT void JNICALL NAME(updateNetState)(JNIEnv *env, jclass c, jint state) {
	sayInt(env, "updateNetState", state);
}

JNIEXPORT void JNICALL NAME(nativeLoginSDKSuc)(JNIEnv *env, jclass c, jint type, jstring userId, jstring userName) {
	char line[1024];
	const char *u = chars(env, userId), *n = chars(env, userName);
	snprintf(line, sizeof line, "engine: nativeLoginSDKSuc(%d, %s, %s)", type, u, n);
	release(env, userId, u);
	release(env, userName, n);
	say(env, line);
}

JNIEXPORT void JNICALL NAME(nativeLoginFailSuc)(JNIEnv *env, jclass c, jint type, jint code, jstring msg) {
	char line[1024];
	const char *m = chars(env, msg);
	snprintf(line, sizeof line, "engine: nativeLoginFailSuc(%d, %d, %s)", type, code, m);
	release(env, msg, m);
	say(env, line);
}

JNIEXPORT void JNICALL NAME(nativeCallGamePayBilling)(JNIEnv *env, jclass c, jint payType, jint goldType,
		jstring orderId, jboolean isEnd, jint usedMount) {
	char line[1024];
	const char *o = chars(env, orderId);
	snprintf(line, sizeof line, "engine: nativeCallGamePayBilling(%d, %d, %s, %s, %d)", payType, goldType, o,
			isEnd ? "true" : "false", usedMount);
	release(env, orderId, o);
	say(env, line);
}

JNIEXPORT void JNICALL NAME(nativeCallGamePayInit)(JNIEnv *env, jclass c, jint payType, jboolean isEnd, jint usedMount) {
	char line[128];
	snprintf(line, sizeof line, "engine: nativeCallGamePayInit(%d, %s, %d)", payType, isEnd ? "true" : "false", usedMount);
	say(env, line);
}

JNIEXPORT void JNICALL NAME(nativeCallGameCancelBilling)(JNIEnv *env, jclass c, jstring orderId) {
	char line[1024];
	const char *o = chars(env, orderId);
	snprintf(line, sizeof line, "engine: nativeCallGameCancelBilling(%s)", o);
	release(env, orderId, o);
	say(env, line);
}
