/*
 * Declares the native entry points of the scan engine, which EngineInstaller.loadEngine loads as
 * libedex.so. No method here has a Java body, so calls work only once that library is loaded.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;

/**
 * Java side of the native engine (dexsky.dba, loaded as libedex.so by EngineInstaller.loadEngine).
 */
class EdexJNI {

	public native void ContextCallHIGHT(Context context, String key);

	public native String GetScanAppList(Context context, int option);

	public native String ScanObjectsEx(int option, String list);

	public native int GetScanFileCount(int option);

	public native void ScanObjectsThreadEx(int option);

	public native String GetEngineStatus(int opt);

	public native String SystemCheck(int type, String tags);

	public native String CheckRootingEvidence(int type, String tags);

	public native int GetBreakTime();

	public native String NativeEncrypt(String data);

	public native String NativeDecrypt(String data, String deviceId);
}
