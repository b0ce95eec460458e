/*
 * Stand-in for the native engine dexsky.dba, which is the engine maker's and can't be had.
 *
 * The Maven build compiles it for this machine into the assets of the apk that the tests and the
 * example run on, as dexsky.dba; EngineInstaller.loadEngine copies it to libedex.so and loads it.
 * Each EdexJNI native hands on to the static method of the same name and signature in
 * stubs/java/kr/co/zenvenix/vguard2/EngineStub.java, which does the engine's work.
 */
#include <jni.h>

#define STUB "kr/co/zenvenix/vguard2/EngineStub"

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_##name

#define HAND_ON(kind, name, sig, ...)                                              \
	jclass stub = (*env)->FindClass(env, STUB);                                    \
	jmethodID method = (*env)->GetStaticMethodID(env, stub, name, sig);            \
	return (*env)->CallStatic##kind##Method(env, stub, method, ##__VA_ARGS__)

#define STR "Ljava/lang/String;"

NATIVE(void, ContextCallHIGHT)(JNIEnv *env, jobject self, jobject context, jstring key)
{
	HAND_ON(Void, "ContextCallHIGHT", "(Landroid/content/Context;" STR ")V", context, key);
}

NATIVE(jstring, GetScanAppList)(JNIEnv *env, jobject self, jobject context, jint option)
{
	HAND_ON(Object, "GetScanAppList", "(Landroid/content/Context;I)" STR, context, option);
}

NATIVE(jstring, ScanObjectsEx)(JNIEnv *env, jobject self, jint option, jstring list)
{
	HAND_ON(Object, "ScanObjectsEx", "(I" STR ")" STR, option, list);
}

NATIVE(jint, GetScanFileCount)(JNIEnv *env, jobject self, jint option)
{
	HAND_ON(Int, "GetScanFileCount", "(I)I", option);
}

NATIVE(void, ScanObjectsThreadEx)(JNIEnv *env, jobject self, jint option)
{
	HAND_ON(Void, "ScanObjectsThreadEx", "(I)V", option);
}

NATIVE(jstring, GetEngineStatus)(JNIEnv *env, jobject self, jint opt)
{
	HAND_ON(Object, "GetEngineStatus", "(I)" STR, opt);
}

NATIVE(jstring, SystemCheck)(JNIEnv *env, jobject self, jint type, jstring tags)
{
	HAND_ON(Object, "SystemCheck", "(I" STR ")" STR, type, tags);
}

NATIVE(jstring, CheckRootingEvidence)(JNIEnv *env, jobject self, jint type, jstring tags)
{
	HAND_ON(Object, "CheckRootingEvidence", "(I" STR ")" STR, type, tags);
}

NATIVE(jint, GetBreakTime)(JNIEnv *env, jobject self)
{
	HAND_ON(Int, "GetBreakTime", "()I");
}

NATIVE(jstring, NativeEncrypt)(JNIEnv *env, jobject self, jstring data)
{
	HAND_ON(Object, "NativeEncrypt", "(" STR ")" STR, data);
}

NATIVE(jstring, NativeDecrypt)(JNIEnv *env, jobject self, jstring data, jstring deviceId)
{
	HAND_ON(Object, "NativeDecrypt", "(" STR STR ")" STR, data, deviceId);
}
