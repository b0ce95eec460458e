/*
 * Persists the SDK's state as a java.util.Properties file named vguard.cfg in the app's data
 * directory. init replaces the in-memory properties with the file's contents, the setters change
 * only memory, and save writes every property back. So a value survives a restart only if save
 * runs after it is set. Several pairs of methods share one key, such as setLicenseKey and
 * setLicenseData. The scan, update and root-check flags are plain static fields that are never
 * written to the file.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The SDK's saved state: a settings file in the app's data directory, read by init and written by
 * save. The task flags are kept in the process only.
 */
class FileSetup {

	private static final String settingsFileName = "vguard.cfg";

	/**
	 * Shared by every caller in the process. init swaps in a new instance, so unsaved changes made
	 * before init are lost.
	 */
	private static Properties settings = new Properties();
	private static File settingsFile;

	/**
	 * Process-only flags, reset to false on each start, since save never stores them.
	 */
	private static boolean scanRunning = false;
	private static boolean updateRunning = false;
	private static boolean rootCheckRunning = false;

	/**
	 * Learns the data directory and loads the settings saved there.
	 */
	public static void init(Context context) {
		// Remembered here so that save(null) can find the file later.
		settingsFile = new File(context.getApplicationInfo().dataDir, settingsFileName);
		settings = new Properties();
		// With no file yet, the properties stay empty and every get returns "".
		if (!settingsFile.exists()) {
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(settingsFile);
			settings.load(in);
		} catch (IOException e) {
			System.err.println("FileSetup: settings file is not readable");
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes the current state to the settings file.
	 */
	public static void save(Context context) {
		// A non-null context refreshes the file location. With null, the location from the last
		// init or save is used.
		if (context != null) {
			settingsFile = new File(context.getApplicationInfo().dataDir, settingsFileName);
		}
		// save(null) before any init or save has no file to write, so it does nothing.
		if (settingsFile == null) {
			return;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(settingsFile);
			settings.store(out, "V-Guard2.0");
		} catch (IOException e) {
			System.err.println("FileSetup: settings file is not writable");
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * saveSettings, prepare and initialize all do exactly what save does.
	 */
	public static void saveSettings(Context context) {
		save(context);
	}

	public static void prepare(Context context) {
		save(context);
	}

	public static void initialize(Context context) {
		save(context);
	}

	private static void set(String name, String value) {
		// null is stored as "" because Properties rejects null values.
		settings.setProperty(name, value == null ? "" : value);
	}

	private static String get(String name) {
		return settings.getProperty(name, "");
	}

	private static boolean isSet(String name) {
		// A missing key gives null, which parseBoolean reads as false, as does any text other than
		// "true" in any letter case.
		return Boolean.parseBoolean(settings.getProperty(name));
	}

	// license data stored by LicenseAuthTask and decrypted by VGuard.isLicenseValid
	public static void setLicenseKey(String licenseKey) {
		set("licenseData", licenseKey);
	}

	/**
	 * Writes the same key as setLicenseKey, so whichever runs last wins.
	 */
	public static void setLicenseData(String licenseData) {
		set("licenseData", licenseData);
	}

	public static String getLicenseData() {
		return get("licenseData");
	}

	// when the license was last authorized, epoch milliseconds as text
	public static void setLicenseTime(String time) {
		set("lastCheckDate", time);
	}

	/**
	 * Writes the same key as setLicenseTime.
	 */
	public static void setLastCheckDate(String date) {
		set("lastCheckDate", date);
	}

	public static String getLastCheckDate() {
		return get("lastCheckDate");
	}

	public static void setLicenseAuthorized(boolean authorized) {
		set("authorized", Boolean.toString(authorized));
	}

	public static boolean isAuthCompleted() {
		return isSet("authorized");
	}

	/**
	 * Reads the same key as isAuthCompleted, so the two always agree.
	 */
	public static boolean isAuthVersionStored() {
		return isSet("authorized");
	}

	public static void setApi26Authorized(boolean authorized) {
		set("api26Authorized", Boolean.toString(authorized));
	}

	public static boolean isAuthFormatCurrent() {
		return isSet("api26Authorized");
	}

	public static void setSmsDownload(boolean download) {
		set("smsDownload", Boolean.toString(download));
	}

	public static boolean isSmsDownload() {
		return isSet("smsDownload");
	}

	public static boolean isSmsPatternEnabled() {
		return isSet("smsDownload");
	}

	/**
	 * Saved at once: there is no context to hand to save.
	 */
	public static void saveSerial(String serial) {
		set("serial", serial);
		// Written only if init or save already set the file location.
		save(null);
	}

	public static String loadSerial() {
		return get("serial");
	}

	public static void markPermissionGranted(Context context) {
		set("permissionGranted", "true");
		save(context);
	}

	public static void setAssetsInstalled(boolean installed) {
		set("assetsInstalled", Boolean.toString(installed));
	}

	public static void setUpdateRequested(boolean requested) {
		set("updateRequested", Boolean.toString(requested));
	}

	public static void setRootCheckState(int state) {
		set("rootCheckState", Integer.toString(state));
	}

	/**
	 * Reads VGuard's static realtime-scan state, so any non-zero value counts as running.
	 */
	public static boolean isRealtimeScanRunning() {
		return VGuard.realscan_state != 0;
	}

	public static void setScanRunning(boolean running) {
		scanRunning = running;
	}

	public static boolean isScanRunning() {
		return scanRunning;
	}

	public static void setUpdateRunning(boolean running) {
		updateRunning = running;
	}

	public static boolean isUpdateRunning() {
		return updateRunning;
	}

	public static void setRootCheckRunning(boolean running) {
		rootCheckRunning = running;
	}

	public static boolean isRootCheckRunning() {
		return rootCheckRunning;
	}
}
