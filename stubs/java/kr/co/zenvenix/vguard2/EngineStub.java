package kr.co.zenvenix.vguard2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the native engine (dexsky.dba), which is the engine maker's and can't be had: the
 * engine's work behind stubs/engine/edex.c, which hands each EdexJNI native on to the method of
 * the same name here.
 *
 * A file is infected when its bytes contain a signature of dexsym.zip in the app's data directory
 * (lines "virusName,signature in hex"), read afresh for each scan. Scan lists are package names or
 * file paths, each followed by ";".
 */
class EngineStub {

	static final String SEPARATOR = ";";

	private static final byte[] cryptKey = "edex-stand-in".getBytes();

	private static final String[] suPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

	private static Context context;

	// progress of the scan thread: "currentPath,scanned,infected", and its detections so far
	private static volatile String status = ",0,0";
	private static final StringBuffer detections = new StringBuffer();
	private static volatile int scanned = 0;
	private static volatile int infected = 0;

	static void ContextCallHIGHT(Context appContext, String key) {
		context = appContext;
	}

	/**
	 * Option 0 user apps, 1 system apps, 2 and 8 both, 4 apps with a running process.
	 */
	static String GetScanAppList(Context appContext, int option) {
		int mask = option == 0 ? 16 : option == 1 ? 8 : option == 2 || option == 8 ? 24 : option == 4 ? 32 : 0;
		StringBuilder list = new StringBuilder();
		for (ApplicationInfo app : apps(appContext, mask)) {
			list.append(app.packageName).append(SEPARATOR);
		}
		return list.toString();
	}

	static String ScanObjectsEx(int option, String list) {
		List<String[]> signatures = signatures();
		StringBuilder result = new StringBuilder();
		int count = 0;
		int found = 0;
		for (String entry : list.split(SEPARATOR)) {
			if (entry.length() == 0) {
				continue;
			}
			count++;
			String detection = scan(entry, signatures);
			if (detection != null) {
				found++;
				result.append(detection).append("\n");
			}
		}
		return result.toString() + count + "," + found;
	}

	static int GetScanFileCount(int option) {
		return targets(option).size();
	}

	static void ScanObjectsThreadEx(int option) {
		final List<String> targets = targets(option);
		detections.setLength(0);
		scanned = 0;
		infected = 0;
		status = ",0,0";
		new Thread("edex-scan") {
			@Override
			public void run() {
				List<String[]> signatures = signatures();
				for (String entry : targets) {
					String detection = scan(entry, signatures);
					if (detection != null) {
						detections.append(detection).append("\n");
						infected++;
					}
					scanned++;
					status = entry + "," + scanned + "," + infected;
				}
			}
		}.start();
	}

	/**
	 * 0: progress "currentPath,scanned,infected"; 1: the detections so far, as ScanObjectsEx gives them.
	 */
	static String GetEngineStatus(int opt) {
		if (opt == 0) {
			return status;
		}
		return detections.toString() + scanned + "," + infected;
	}

	static String SystemCheck(int type, String tags) {
		boolean[] found = rootingEvidence(tags);
		int count = 0;
		StringBuilder fields = new StringBuilder();
		for (boolean piece : found) {
			count += piece ? 1 : 0;
			fields.append(piece ? ",1" : ",0");
		}
		return type == 0 ? "0," + count : "1," + count + fields;
	}

	static String CheckRootingEvidence(int type, String tags) {
		boolean[] found = rootingEvidence(tags);
		String[] names = {"test-keys", existing(suPaths), "/system/xbin/busybox", "/system/app/Superuser.apk"};
		StringBuilder evidence = new StringBuilder();
		for (int i = 0; i < found.length; i++) {
			if (found[i]) {
				evidence.append(evidence.length() > 0 ? "," : "").append(names[i]);
			}
		}
		return evidence.length() > 0 ? evidence.toString() : ",0";
	}

	static int GetBreakTime() {
		return 0;
	}

	/**
	 * Upper-case hex of the bytes XOR-ed with the stand-in's key.
	 */
	static String NativeEncrypt(String data) {
		return toHex(xor(data.getBytes(), cryptKey));
	}

	/**
	 * The hex back to bytes, XOR-ed with the device id; DECERROR when the hex is malformed.
	 */
	static String NativeDecrypt(String data, String deviceId) {
		if (data == null || deviceId == null || deviceId.length() == 0 || !data.matches("([0-9A-F]{2})+")) {
			return "DECERROR";
		}
		return new String(xor(fromHex(data), deviceId.getBytes()));
	}

	private static byte[] xor(byte[] data, byte[] key) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		return out;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	private static byte[] fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Evidence in the order: test-keys, su, busybox, Superuser.apk.
	 */
	private static boolean[] rootingEvidence(String tags) {
		return new boolean[] {tags != null && tags.contains("test-keys"), existing(suPaths) != null,
				new File("/system/xbin/busybox").exists(), new File("/system/app/Superuser.apk").exists()};
	}

	private static String existing(String[] paths) {
		for (String path : paths) {
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	/**
	 * Installed apps by SCAN_OPT_ bit: 16 user apps, 8 system apps, 32 apps with a running process.
	 */
	private static List<ApplicationInfo> apps(Context appContext, int mask) {
		Set<String> running = new HashSet<String>();
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) appContext
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				running.add(process.processName);
			}
		}
		List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
		for (ApplicationInfo app : appContext.getPackageManager().getInstalledApplications(0)) {
			boolean system = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			if ((mask & 16) != 0 && !system || (mask & 8) != 0 && system
					|| (mask & 32) != 0 && running.contains(app.packageName)) {
				apps.add(app);
			}
		}
		return apps;
	}

	/**
	 * Scan targets of a SCAN_OPT_ mask: the apps' package names, then every file under external
	 * storage (bit 2) and the root directory (bit 4).
	 */
	private static List<String> targets(int option) {
		List<String> targets = new ArrayList<String>();
		for (ApplicationInfo app : apps(context, option)) {
			targets.add(app.packageName);
		}
		if ((option & 2) != 0) {
			addFiles(Environment.getExternalStorageDirectory(), targets);
		}
		if ((option & 4) != 0) {
			addFiles(Environment.getRootDirectory(), targets);
		}
		return targets;
	}

	private static void addFiles(File dir, List<String> targets) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addFiles(file, targets);
			} else {
				targets.add(file.getPath());
			}
		}
	}

	/**
	 * @return "packageName,path,virusName" when the entry is infected, else null
	 */
	private static String scan(String entry, List<String[]> signatures) {
		String packageName = "FILE";
		String path = entry;
		if (!entry.startsWith("/")) {
			packageName = entry;
			try {
				path = context.getPackageManager().getApplicationInfo(entry, 0).sourceDir;
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			return null;
		}
		for (String[] signature : signatures) {
			if (contains(bytes, signature[1])) {
				return packageName + "," + path + "," + signature[0];
			}
		}
		return null;
	}

	private static boolean contains(byte[] bytes, String hex) {
		byte[] pattern = fromHex(hex);
		for (int i = 0; i + pattern.length <= bytes.length; i++) {
			int j = 0;
			while (j < pattern.length && bytes[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return true;
			}
		}
		return false;
	}

	private static List<String[]> signatures() {
		List<String[]> signatures = new ArrayList<String[]>();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(context.getApplicationInfo().dataDir + "/" + PatternUpdater.symFileName));
			String line;
			while ((line = in.readLine()) != null) {
				String[] signature = line.trim().split(",");
				if (signature.length == 2 && signature[1].length() > 0) {
					signatures.add(signature);
				}
			}
			in.close();
		} catch (IOException e) {
			System.err.println("engine stand-in: no signature list");
		}
		return signatures;
	}
}
