/*
 * Stand-in for the game's native library, libgame (the Cocos2d-x game itself is not here).
 * It exports the three JNI functions that com.normelor.panda.java.utils declares and prints
 * what each of them receives.
 */
#include <jni.h>
#include <stdio.h>

static void print_string(JNIEnv *env, jstring value)
{
	const char *chars;

	if (value == NULL) {
		printf("null");
		return;
	}
	chars = (*env)->GetStringUTFChars(env, value, NULL);
	printf("\"%s\"", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_com_normelor_panda_java_utils_gamelogin(JNIEnv *env, jclass cls,
		jstring uid, jstring openId, jstring extra1, jstring extra2)
{
	printf("libgame: gamelogin(");
	print_string(env, uid);
	printf(", ");
	print_string(env, openId);
	printf(", ");
	print_string(env, extra1);
	printf(", ");
	print_string(env, extra2);
	printf(")\n");
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_normelor_panda_java_utils_gotologin(JNIEnv *env, jclass cls)
{
	printf("libgame: gotologin()\n");
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_normelor_panda_java_utils_paydone(JNIEnv *env, jclass cls,
		jint ret, jstring orderId)
{
	printf("libgame: paydone(%d, ", (int) ret);
	print_string(env, orderId);
	printf(")\n");
	fflush(stdout);
}
