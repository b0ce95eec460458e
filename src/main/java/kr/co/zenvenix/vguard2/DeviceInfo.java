/*
 * Static helpers report the active network kind, fetch and post-process the native scan app list
 * and scan results, hash strings, remove files through the media store, and derive a
 * 16-hex-character device identifier. The static appContext is set by getScanAppList on its first
 * call with a non-null context, and parseScanResult then prefers it over the context passed in.
 * getDeviceIdentifier first asks isDeviceIdAvailable, which from API 26 stores a readable serial
 * through FileSetup. It then picks a 32-hex source by API level and folds it in half by XOR.
 * deleteMediaFile relies on getMediaUri to find or create the media store row for a path.
 */
package kr.co.zenvenix.vguard2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

class DeviceInfo {
	/**
	 * Assigned only in getScanAppList, and only while still null, so the first non-null context
	 * passed there is kept for the life of the process.
	 */
	private static Context appContext;

	public static String currentTimestamp() {
		Date today = new Date();
		// A new formatter per call gives a 19-character local time string in the default locale
		// and avoids sharing SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		
		return formater.format(today);
	}
	
	// Returns 2 for mobile, 1 for WiMAX, 3 for Wi-Fi and 0 when nothing is connected.
	public static int getNetworkType(Context context) {
		if (context == null) {
			System.err.println("Can't found context, return error");

			return 0;
		}

		boolean mobileConnected = false;
		boolean wifiConnected = false;
		boolean wimaxConnected = false;

		try {
			ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mobile = connec
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = connec
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo wimax = connec
					.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

			if (mobile != null) {
				mobileConnected = mobile.isConnected();
			}
			if (wimax != null) {
				wimaxConnected = wimax.isConnected();
			}
			if (wifi != null) {
				wifiConnected = wifi.isConnected();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// The checks run in a fixed order, so mobile wins when mobile and Wi-Fi are both
		// connected; a NullPointerException above leaves all three false and yields 0.
		if (mobileConnected) {
			return 2;
		} else if (wimaxConnected) {
			return 1;
		} else if (wifiConnected) {
			return 3;
		} else {
			return 0;
		}
	}
	
	
	/**
	 * Returns the list from the native EdexJNI call with its final character dropped, or "" when
	 * no context has ever been given; a link failure loads the engine and retries once, and a
	 * second failure propagates.
	 */
	public static String getScanAppList(Context context, int option) {
		String appname = "";
		if (appContext == null) {
			if (context != null)
				appContext = context;
			else
				return appname;
		}
		
		try {
			appname = new EdexJNI().GetScanAppList(appContext, option);
			if (appname.length() > 0)
				appname = appname.substring(0, appname.length() - 1);
		} catch (NullPointerException e) {
			Log.e("EXCEPTION", "GetAppList NullPointerException");
			e.printStackTrace();
		} catch (UnsatisfiedLinkError e) {
			Log.e("EXCEPTION", "GetAppList UnSatisfiedLinkError");
			EngineInstaller.loadEngine(appContext);
			appname = new EdexJNI().GetScanAppList(appContext, option);
			if (appname.length() > 0)
				appname = appname.substring(0, appname.length() - 1);
		}
		
		return appname;
	}
	
	/**
	 * Gives the lowercase 32-hex MD5 of the string's bytes in the platform default charset, or ""
	 * for null or empty input.
	 */
	public static String md5(String strData) {
		if (strData == null || strData.equals("")) {
			return "";
		}
		
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("MD5");
			md.update(strData.getBytes());

			byte[] messageDigest = md.digest();
			StringBuffer hexString = new StringBuffer();

			int md5len = messageDigest.length;

			for (int i = 0; i < md5len; i++) {
				// Masking with 0xff turns a negative byte such as -1 into 255, giving "ff"; "%02x"
				// pads 10 to "0a" so each byte yields exactly two characters.
				String md5Char = String.format("%02x", (int) 0xff & messageDigest[i]);
				hexString.append(md5Char);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			System.out.println("make md5");
			e.printStackTrace();
			return "";
		}
	}// md5
	
	/**
	 * Resolves the row with getMediaUri, which inserts one when none exists, changes its media
	 * type, then deletes it; true only means neither resolver call threw, not that a row was
	 * removed.
	 */
	@TargetApi(11)
	public static boolean deleteMediaFile(Context context, String filePath) {
		if (context == null)
			return false;
		
		if (filePath == null || filePath.equals(""))
			return false;
		
		boolean deleted = false;
		
		Uri uri = getMediaUri(context, filePath);
		
		if (uri == null)
			return false;
		
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST);
			context.getContentResolver().update(uri, contentValues, null, null);
			context.getContentResolver().delete(uri, null, null);
			deleted = true;
		} catch (Throwable e) {
			deleted = false;
		}
		
		return deleted;
	}
	
	/**
	 * Queries the external files table for rows whose data column equals the path, sorted by id.
	 * It returns the first match's item URI, or inserts a new row holding the path and returns the
	 * inserted URI when nothing matches. Any throwable yields null.
	 */
	@TargetApi(11)
	private static Uri getMediaUri(Context context, String fullname) {
		if (context == null) return null;
		if (fullname == null || fullname.equals("")) return null;
		
		Uri uri = null;
		Cursor cursor = null;
		ContentResolver contentResolver = null;
		
		try {
			contentResolver = context.getContentResolver();
			if (contentResolver == null) return null;
			
			uri = MediaStore.Files.getContentUri("external");
			String[] projection = new String[] { BaseColumns._ID, MediaColumns.DATA };
			String selection = MediaStore.Images.Media.DATA + " = ? ";
			String[] selectionArgs = new String[] { fullname };
			String sortOrder = BaseColumns._ID;
			
			cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
			
			if  (cursor == null)
				return null;
			
			try {
				int cnt = cursor.getCount();
				
				if (cnt > 0) {
					cursor.moveToFirst();
					
					int dataColumn = cursor.getColumnIndex(MediaColumns.DATA);
					
					String filePath = cursor.getString(dataColumn);
					
					if (!filePath.equals(fullname)) {
						return null;
					}
					
					int keyColumn = cursor.getColumnIndex(BaseColumns._ID);
					
					long id = cursor.getLong(keyColumn);
					
					uri = MediaStore.Files.getContentUri("external", id);
				} else {
					ContentValues contentValues = new ContentValues();
					contentValues.put(MediaColumns.DATA, fullname);
					
					uri = MediaStore.Files.getContentUri("external");
					uri = contentResolver.insert(uri, contentValues);
				}
			} catch (Throwable ex) {
				uri = null;
			} finally {
				// Runs even when the inner block returns early after a path mismatch, so the
				// cursor is closed on every path past the null check.
				cursor.close();
			}
		} catch (Throwable ex) {
			uri = null;
		}
		
		return uri;
	}
	
	/**
	 * Each line holds comma fields: name, path and a third value. Paths under the app install
	 * directories get the package name read from the archive, "FILE" when unreadable, and flag
	 * "1"; others keep field 0 and flag "0".
	 */
	public static ArrayList<ScanData> parseScanResult(Context context, String scanResult) {
		ArrayList<ScanData> resultList = new ArrayList<ScanData>();
		
		Context pContext = null;
		
		if (appContext != null) {
			pContext = appContext;
		} else {
			pContext = context;
		}
		
		if (scanResult == null || scanResult.equals("")) {
			return resultList;
		}
		
		try {
			// The -1 limit keeps a trailing empty element, which the loop skips, so
			// "a,/sdcard/x.apk,v\n" yields one entry ("a", "/sdcard/x.apk", "v", "0").
			String[] splitValue = scanResult.split("\\n", -1);
			
			for (int i=0; i<splitValue.length-1; i++) {
				String testPath = splitValue[i].split(",")[1];
				
				if (testPath.startsWith("/data/app/") || testPath.startsWith("/system/app/") || testPath.startsWith("/mnt/asec/")) {
					PackageInfo pinfo = pContext.getPackageManager().getPackageArchiveInfo(testPath, PackageManager.GET_ACTIVITIES);
					String deviceInPname = "FILE";
					
					if (pinfo != null) {
						deviceInPname = pinfo.packageName;
					}
					
					resultList.add(new ScanData(deviceInPname, splitValue[i].split(",")[1], splitValue[i].split(",")[2], "1"));
				} else {
					resultList.add(new ScanData(splitValue[i].split(",")[0], splitValue[i].split(",")[1], splitValue[i].split(",")[2], "0"));
				}
			}
		} catch (Exception e) {
			System.err.println("Fail to make re-processing scanresult, return empty ArrayList");
		}
		
		return resultList;
	}

	/**
	 * Returns null when isDeviceIdAvailable is false or the chosen source gives null; the
	 * NullPointerException raised by the fold is caught.
	 */
	public static String getDeviceIdentifier(Context context) {
		String identi = null;
		
		if (!isDeviceIdAvailable(context))
			return null;
		
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
				final String tmDevice, tmSerial, androidId;
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();
				androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

				// String concatenation turns absent telephony values into "null", so a UUID is
				// still built from the three hash codes.
				UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

				identi = deviceUuid.toString();
				identi = identi.replace("-", "");
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				identi = getDeviceIdFromSerial(context);
			} else {
				identi = getDeviceIdFromSerialFallback(context);
			}
			
			// The 32 hex characters form eight 16-bit groups, and group k is XORed with group k+4;
			// for example 0x1234 ^ 0x00ff gives "12cb", and four such groups make 16 characters.
			int[] b_array = new int[8];
			
			for (int i=0; i<identi.length();i=i+4) {
				if (i == 0) {
					b_array[0] = Integer.parseInt(identi.substring(0, 4), 16);
				} else {
					b_array[i / 4] = Integer.parseInt(identi.substring(i, i + 4), 16);
				}
			}
			
			identi = String.format("%04x%04x%04x%04x",
					b_array[0] ^ b_array[4],
					b_array[1] ^ b_array[5],
					b_array[2] ^ b_array[6],
					b_array[3] ^ b_array[7]);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return identi;
	}
	
	/**
	 * Both UUID halves come from the lowercased serial's hash code, so the identifier depends only
	 * on Build.SERIAL; any exception returns null.
	 */
	@SuppressLint("NewApi")
	private static String getDeviceIdFromSerial(Context context) {
		String s_identi = null;
		
		try {
			String SERIAL_DUMP, SERIAL;
			SERIAL = Build.SERIAL;
			SERIAL = SERIAL.toLowerCase(Locale.getDefault());
			SERIAL_DUMP = SERIAL;

			UUID deviceUuid = new UUID(SERIAL.hashCode(), ((long) SERIAL.hashCode() << 32) | SERIAL_DUMP.hashCode());

			// Turn it into a string (128 bits) = 32 hex characters.
			String deviceId = deviceUuid.toString();
			
			// Remove the dashes if you like.
			deviceId = deviceId.replace("-", "");

			s_identi = deviceId;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s_identi;
	}
	
	/**
	 * With READ_PHONE_STATE it reads and stores the lowercased serial; otherwise it reuses the
	 * saved one. The name-based UUID gives 32 hex characters, and a null serial ends in the catch
	 * with null.
	 */
	@SuppressLint("NewApi")
	private static String getDeviceIdFromSerialFallback(Context context) {
		String s_identi = null;
		String serial = null;

		System.err.println("generated uuid for above And 8.0");
		try {

			if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				serial = android.os.Build.getSerial();
				serial = serial.toLowerCase(Locale.getDefault());
				FileSetup.saveSerial(serial);
			} else {
				serial = FileSetup.loadSerial();
			}

			UUID deviceUuid = UUID.nameUUIDFromBytes(serial.getBytes());
			
			String deviceId = deviceUuid.toString();
			
			deviceId = deviceId.replace("-", "");

			s_identi = deviceId;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s_identi;
	}
	
	/**
	 * Below API 26 it returns true at once. Otherwise it returns true when a non-empty serial is
	 * already saved, or when the permission is granted and getSerial succeeds, which also saves
	 * that serial and records the grant.
	 */
	@SuppressLint("NewApi")
	public static boolean isDeviceIdAvailable(Context context) {
		if (Build.VERSION.SDK_INT < 26)
			return true;

		boolean isSerialSaved = false;
		boolean isPermissionEnabled = false;


		if (FileSetup.loadSerial() != null && !FileSetup.loadSerial().equals("")) {
			isSerialSaved = true;

		}

		if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			// From Android 10 the permission no longer gives the serial to an app that targets it.
			try {
				String serial = android.os.Build.getSerial();
				FileSetup.saveSerial(serial);
				FileSetup.markPermissionGranted(context);
				isPermissionEnabled = true;
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}

		if (isSerialSaved || isPermissionEnabled) {
			return true;
		}

		return false;
	}
}
