/*
 * Installs a native engine and pattern files on Android. installEngine copies the assets accepted
 * by an add mode into the app data directory and its cache subdirectory, then copies the
 * ABI-specific engine files onto the default engine names. checkEngine first calls configureForAbi
 * to pick engine names from the device ABIs and the APK's lib entries, installs and hashes both
 * engine files, runs an EngineCheckTask for at most five seconds and maps its result to a status
 * code. checkBasePattern checks dexcfg.zip's header and rows against the SHA-256 of each listed
 * file, and loadEngine copies the engine to a library name and loads it. The data path, asset
 * manager and selected engine names are static state shared by these calls, so configureForAbi
 * must run before installEngine for the ABI-specific names to apply.
 */
package kr.co.zenvenix.vguard2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Virtual Machine Engine Dex Installer
 */
class EngineInstaller {

	/**
	 * Data Path
	 */
	private static String dataDirPath;

	/**
	 * Resource Manager
	 */
	private static AssetManager assetManager;

	/**
	 * Default Asset Name List
	 */
	private static String[] assetNames = {"dexsky.dbx"};

	/**
	 * File Names and Magic Code
	 */
	private static String libDirPrefix = "lib/";
	private static String dbaFileName = "dexsky.dba";
	private static String dbxFileName = "dexsky.dbx";
	private static String nativeLibFileName = "libedex.so";
	private static String smsZipFileName = "dexsms.zip";
	/**
	 * Compared by hasMagicCode with the hex built from the first line of dexcfg.zip.
	 */
	private static int magicCode = 806439760;

	/**
	 * Defaults for the ABI-specific engine names; selectEngineNames overwrites them, and
	 * getEdexName or getCdexName blank them when they lose the "dexsky.db" prefix.
	 */
	private static String edexName = "dexsky.dba";
	private static String cdexName = "dexsky.dbx";

	/**
	 * Check Matching Add Mode
	 *
	 * @param filename
	 * @param addMode
	 * @return Addable
	 */
	private static boolean matchesAddMode(String filename, int addMode) {
		// Thin wrapper; fileMatchesMode holds the per-mode rules.
		return fileMatchesMode(filename, addMode);
	}

	/**
	 * Install Engine : copy patterns from assets directory to data directory
	 *
	 * @param context
	 * @param addMode
	 * @return install result
	 */
	public static int installEngine(Context context, int addMode) {
		// Returns 1 on success and 0 on a null context, a missing asset manager, a failed copy or
		// an IOException.
		if (context == null) {
			return 0;
		}
		int result = 1;
		int selectedAddmode = addMode;

		// data directory
		dataDirPath = context.getApplicationInfo().dataDir + "/";

		// resource manager
		assetManager = context.getResources().getAssets();

		// check resource manager
		if (assetManager == null) {
			System.err.println("Fail to get AssetManager");
			return 0;
		}

		try {
			// Get All Assets List
			int asset_length = assetManager.list("").length;
			// The asset list is replaced by every name in the asset root; the loop bound comes
			// from a separate list call on the same root.
			assetNames = assetManager.list("");

			// Copy Files from Asset to Data Area
			for (int i = 0; i < asset_length; i++) {
				// Only assets accepted by the add mode are copied, and the first failed copy stops
				// the loop. For example, mode 0 on an arm64 selection copies just dexsky.dbb and
				// dexsky.dby.
				if (matchesAddMode(assetNames[i], selectedAddmode)) {
					int moveEngine_result = copyAssetFile(context, assetNames[i]);
					if (moveEngine_result == 0) {
						System.err.println("moveEngine is failed");
						result = 0;
						break;
					}
				}
			}

			// These run even after a failed copy, because break only leaves the loop; only an
			// IOException skips them.
			FileSetup.setAssetsInstalled(true);
			FileSetup.initialize(context);

		} catch (IOException e) {
			e.printStackTrace();
			result = 0;
		}

		// Virtual Machine Engine file state check
		if (result != 0 && selectedAddmode != 1) {

			// Skipped in mode 1, which copies no engine files. On an arm64 selection dexsky.dbb is
			// copied over dexsky.dba and dexsky.dby over dexsky.dbx; with the default names the
			// paths are equal and nothing is copied.
			String ABIbasedEdex = dataDirPath + getEdexName();
			String ABIbasedCdex = dataDirPath + getCdexName();
			String dbaPath = dataDirPath + dbaFileName;
			String dbxPath = dataDirPath + dbxFileName;
			// A value of -1 means no copy was attempted, so only a copy that actually returned 0
			// fails the install.
			int copyEdexResult = -1;
			int copyCdexResult = -1;

			if (new File(ABIbasedEdex).exists()) {
				if (!ABIbasedEdex.equals(dbaPath)) {
					copyEdexResult = copyFile(ABIbasedEdex, dbaPath);
				}
			}

			if (new File(ABIbasedCdex).exists()) {
				if (!ABIbasedCdex.equals(dbxPath)) {
					copyCdexResult = copyFile(ABIbasedCdex, dbxPath);
				}
			}

			if (copyEdexResult == 0 || copyCdexResult == 0) {
				System.err.println("Engine File of RunningABI Copying is failed'");
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Copy File
	 *
	 * @param context
	 * @param listFiles
	 * @return copy file result
	 */
	private static int copyAssetFile(Context context, String listFiles) {

		// The asset is written twice, into the data directory and into its cache/ subdirectory,
		// which checkEngine later passes to rollbackFromCache.
		int result = 1;
		File out = new File(dataDirPath);
		File out_cache = new File(dataDirPath + "cache/");

		if (!out_cache.exists()) {
			// mkdir creates only the last level, which works because the data directory already
			// exists.
			out_cache.mkdir();
		}

		File outfile = new File(out, listFiles);
		File outfile_cache = new File(out_cache, listFiles);

		FileOutputStream fo = null;
		FileOutputStream fo_cache = null;
		InputStream is = null;

		try {
			is = assetManager.open(listFiles, AssetManager.ACCESS_BUFFER);
			// The size comes from available() and the whole asset is read into one buffer of that
			// size.
			long filesize = is.available();

			// not use for copy
			if (filesize == 0) {
				// An empty asset counts as a failure, which makes installEngine stop copying; the
				// finally block still closes the stream.
				return 0;
			}

			if (filesize > 0) {
				byte temp[] = new byte[(int) filesize];
				is.read(temp);
				is.close();

				fo = new FileOutputStream(outfile);
				fo.write(temp);

				fo_cache = new FileOutputStream(outfile_cache);
				fo_cache.write(temp);

			}
		} catch (IOException e) {
			System.out.println("Exception - moveEngine position 1");
			result = 0;
		} finally {
			// All three streams are closed here, and a failed close also turns the result into 0.
			try {
				if (is != null) {
					is.close();
				}
				if (fo != null) {
					fo.close();
					fo = null;
				}
				if (fo_cache != null) {
					fo_cache.close();
					fo_cache = null;
				}
			} catch (IOException e) {
				System.out.println("Exception  - moveEngine position 2");
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Check Pattern State for check GuardSensor Available
	 *
	 * @param data
	 * @param path
	 * @return pattern state
	 */
	public static boolean isPatternStale(String[] data, String path) {
		// A row needs at least four fields: the file name at index 0 and the expected hash at
		// index 3. Null, short rows or an empty path count as stale.
		if (data == null || data.length < 4)
			return true;

		if (path == null || path.equals(""))
			return true;

		boolean result = false;
		String defaultpath = path;
		String filename = data[0];
		File outfile = new File(defaultpath, filename);

		// The existence check runs first, so the hash is only computed for a file that is present.
		if (!outfile.exists() || isHashMismatch(data, defaultpath)) {
			result = true;
		}
		return result;
	}

	//==================================
//  Pattern file SHA-256 mismatch checker
//==================================
	private static boolean isHashMismatch(String[] data, String path) {
		if (data == null || path == null)
			return true;

		boolean result = false;
		// A row whose hash field is null counts as matching.
		if (data.length > 3 && data[3] != null) {

			// Plain concatenation, so path must end with a separator, as dataDirPath does with its
			// trailing "/".
			String checkfilename = path + data[0];
			// The digest string must equal the stored field exactly, including letter case.
			if (!PatternUpdater.fileDigest(checkfilename, "SHA-256").equals(data[3])) {
				result = true;
				return result;
			}
		}
		return result;
	}

	/**
	 * Check Engine
	 *
	 * @param context
	 * @return check engine result
	 */
	public static int checkEngine(Context context) {
		// Return codes: 5 for a null context, 3 when installation or the check task reports
		// failure, 1 when the task returns 0, 4 when it returns 3, 2 after a successful cache
		// rollback, and 0 otherwise.
		int toedex_result;
		int checkengineresult = 0;
		int result = 0;

		if (context == null)
			return 5;

		// Must come before installEngine so that the engine names it selects are the ones copied
		// and hashed.
		configureForAbi(context);

		dataDirPath = context.getApplicationInfo().dataDir + "/";

		// Mode 0 copies only the two selected engine files from the assets.
		toedex_result = installEngine(context, 0);
		if (toedex_result == 0)
			return 3;

		// Hashes the ABI-specific names, not the dexsky.dba and dexsky.dbx copies.
		String edexHash = PatternUpdater.fileDigest(dataDirPath + edexName, "SHA-256");
		String cdexHash = PatternUpdater.fileDigest(dataDirPath + cdexName, "SHA-256");

		EngineCheckTask taskCheckEngine = new EngineCheckTask(context,edexHash,cdexHash);
		taskCheckEngine.start();

		try {
			// Waits at most 5000 ms; if the thread is still running, getResult reads whatever it
			// holds at that moment.
			taskCheckEngine.join(5000);
		} catch (Exception e) {
			System.out.println("socket error");
			e.printStackTrace();
		}

		checkengineresult = taskCheckEngine.getResult();

		if (checkengineresult == 0) {
			result = 1;
		} else if (checkengineresult == 1) {
			result = 3;
		} else if (checkengineresult == 3) {
			result = 4;
		} else {
			// checkBasePattern gives 1 for normal, 0 for abnormal or unreadable, and -1 when the
			// config fails verification.
			int checklocalpattern_result = checkBasePattern(dataDirPath);

			if (checklocalpattern_result <= 0) // base patterns abnormal: update them from cache
			{
				if (dataDirPath == null || dataDirPath.equals("")) {
					dataDirPath = context.getApplicationInfo().dataDir + "/";
				}
				// Restores patterns from the cache copies made by copyAssetFile; any nonzero
				// rollback result leaves the status at 0.
				checklocalpattern_result = new PatternUpdater().rollbackFromCache(dataDirPath + "cache/", dataDirPath, context, 0);
				if (checklocalpattern_result == 0) {
					result = 2;
				}
			}
		}
		return result;
	}

	/**
	 * Check Base Patterns
	 *
	 * @param datapath
	 * @return check base patterns result
	 */
	public static int checkBasePattern(String datapath) {
		if (datapath == null || datapath.equals("")) {
			System.err.println("Can't check localPatterns, return 0");
			return 0;
		}

		System.err.println("[VGuard-MFCheck] CheckingPhase - BasePatternCheck");

		// A failed config verification returns -1 before the file is read.
		boolean integrityForCfgResult = new PatternUpdater().verifyConfig(88455, datapath);

		if (!integrityForCfgResult) {
			return -1;
		}
		int result = 0;
		String line = "";

		try {
			int integrity_cfg = 0;
			int integrity_cfg_magiccode = 0;
			int integrity_cfg_preupdateEngine = 0;
			int isPatternfileError = 0;
			int isPatternfileSafe = 0;
			boolean smsfilecheck = false;

			// get sms pattern state
			smsfilecheck = FileSetup.isSmsPatternEnabled();

			//read cfg file
			BufferedReader in = new BufferedReader(new FileReader(datapath + "dexcfg.zip"));
			// The first four lines are a header; only the first one is tested for the magic code.
			for (int i = 0; i < 4; i++) {
				line = in.readLine();

				if (i == 0 && hasMagicCode(line)) {
					integrity_cfg_magiccode++;
				}
			}

			while ((line = in.readLine()) != null) {
				// Only rows with at least three comma fields, the first and third not empty, that
				// mention "lib" or "dex" are counted.
				if (((line.contains("lib") && line.split(",").length >= 3)
						|| (line.contains("dex") && line.split(",").length >= 3))
						&& ((line.split(",")[0] != null && !line.split(",")[0].equals(""))
						&& (line.split(",")[2] != null && !line.split(",")[2].equals("")))) {
					String[] basedata = line.split(",");

					// A config listing dexsym.zip, dexsky.dba and dexsky.dbx once each gives 2 for
					// both counters, which the final test requires.
					if (basedata[0].equals("dexsym.zip") || basedata[0].equals(dbaFileName)) {
						integrity_cfg++;
					}
					if (basedata[0].equals(dbxFileName) || basedata[0].equals(dbaFileName)) {
						integrity_cfg_preupdateEngine++;
					}

					if (basedata[0].startsWith("dexsms")) {
						// skip all sms patterns when sms state is disabled, otherwise skip only the sms archive
						if (!smsfilecheck || basedata[0].equals(smsZipFileName)) {
							// The counters above are updated before these skips, so skipped rows
							// still count toward them.
							continue;
						}
					}

					// All "dexsky.db" engine files are left out of the hash check, including the
					// ABI-specific ones.
					if (isDbFile(basedata[0])) {
						// exclude db pattern file check
						continue;
					}

					// check Pattern
					if (isPatternStale(basedata, dataDirPath)) {
						isPatternfileError++;
					} else {
						isPatternfileSafe++;
					}
				}
			}

			in.close();
			// Normal only when the header line matched, both counters are exactly 2, no listed
			// file is stale and at least four passed. An IOException while reading leaves the
			// result at 0.
			if (integrity_cfg_magiccode == 1 && integrity_cfg == 2 && integrity_cfg_preupdateEngine == 2) {
				if (isPatternfileError == 0 && isPatternfileSafe >= 4) {
					System.out.println("BasePatternFile is normal state");
					result = 1;
				} else {
					System.out.println("BasePatternFile is abnormal state");
					result = 0;
				}
			} else {
				System.out.println("BasePatternFile is abnormal state1");
				result = 0;
			}
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Load Engine : dexsky.dba copy to libedex.so for load VM Engine
	 *
	 * @param context
	 * @return
	 * 1 : success
	 * 0 : failed
	 */
	public static int loadEngine(Context context) {
		if (context == null) {
			System.err.println("Can't load library, return error");
			return 0;
		}

		int result = 1;
		dataDirPath = context.getApplicationInfo().dataDir + "/";

		try {
			File fromdba = new File(dataDirPath + dbaFileName);
			File toedex = new File(dataDirPath + nativeLibFileName);
			int makeEdexresult;
			if (fromdba.exists()) {
				// The library file is overwritten on every call while dexsky.dba exists; without
				// it, a previously created libedex.so is still loaded.
				makeEdexresult = copyFile(dataDirPath + dbaFileName, dataDirPath + nativeLibFileName);
				if (makeEdexresult == 0) {
					return 0;
				}
			}

			if (toedex.exists()) {
				// System.load needs an absolute path, which dataDir provides; a load failure is
				// caught below and reported as 0.
				System.load(dataDirPath + nativeLibFileName);
			} else {
				System.out.println("[LoadDBA] library file is not exist, return error");
				return 0;
			}
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("[LoadDBA] library loading is failed, return error code 0");
			return 0;
		}

		return result;
	}

	/**
	 * File Copy Method
	 *
	 * @param srcFile
	 * @param desFile
	 * @return 1 : successed
	 */
	private static int copyFile(String srcFile, String desFile) {
		int result = 1;
		File inFile = null;
		File outFile = null;
		InputStream in = null;
		OutputStream out = null;

		if (srcFile == null || srcFile.equals("")) {
			System.err.println("File name is not Available, return error");
			return 0;
		}

		if (desFile == null || desFile.equals("")) {
			System.err.println("File name is not Available, return error");
			return 0;
		}

		try {
			inFile = new File(srcFile);
			outFile = new File(desFile);
			in = new FileInputStream(inFile);
			// false truncates any existing destination instead of appending.
			out = new FileOutputStream(outFile, false);

			int len;
			byte[] buf = new byte[1024];

			// Copies in 1024-byte chunks; an empty source yields an empty destination and still
			// returns 1.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (Exception ex) {
			System.out.println("filecopy error");
			result = 0;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				result = 0;
			}
		}

		return result;
	}

	public static boolean hasMagicCode(String header) {
		if (header == null) {
			return false;
		}
		// Builds hex digits for each character from last to first, without zero padding, and
		// compares them with the hex of magicCode. For example, "AB" gives "42" then "41", i.e.
		// "4241".
		char[] chars = header.toCharArray();
		StringBuffer hex = new StringBuffer();

		// hex of the header characters in reverse order
		for (int i = chars.length - 1; i > -1; i--) {
			hex.append(Integer.toHexString(chars[i]));
		}
		if (hex.toString().equals(Integer.toHexString(magicCode))) {
			return true;
		} else {
			return false;
		}
	}

	private static int configureForAbi(Context context) {
		int result = 0;
		String cpuTypeName = detectCpuType();
		String cpuType = "";
		boolean is64bit = false;

		// detectCpuType appends ",64" when the device has a 64-bit ABI of its family.
		if (cpuTypeName.contains(",")) {
			String types[] = cpuTypeName.split(",");
			cpuType = types[0]; // cpuType
			is64bit = true;
		} else {
			cpuType = cpuTypeName; // cputype
			is64bit = false;
		}

		// Whether the app actually runs 64-bit is taken from the lib directories packaged in the
		// APK, not only from the device.
		String runningAppCpuType = getRunningAppAbi(context, cpuType, is64bit);
		System.err.println("[VGuard] SDK Running Mode check :" + runningAppCpuType);

		boolean isAppRunning64 = runningAppCpuType.contains("64");
		// Families are numbered arm 0, x86 2, mips 4, plus 1 for 64-bit. An arm device whose APK
		// has lib/arm64-v8a gives "arm64", hence 1 and dexsky.dbb/dexsky.dby.
		int cpuTypeNum = 0;
		if (cpuType.contains("arm")) {
			cpuTypeNum = 0;
		} else if (cpuType.contains("x86")) {
			cpuTypeNum = 2;
		} else if (cpuType.contains("mips")) {
			cpuTypeNum = 4;
		} else {
			cpuTypeNum = 0;
		}

		if (isAppRunning64) {
			cpuTypeNum += 1;
		}

		selectEngineNames(cpuTypeNum);

		return result;
	}

	/**
	 * @param cpuTypeNumber
	 * @return 0: success
	 */
	private static int selectEngineNames(int cpuTypeNumber) {

		System.err.println("cpuTypeNumver : " + Integer.toString(cpuTypeNumber));
		// Only case 1 selects the .dbb and .dby names; every other case except mips sets the
		// defaults.
		switch (cpuTypeNumber) {
			case 0: // arm
				edexName = "dexsky.dba";
				cdexName = "dexsky.dbx";
				break;
			case 1: // arm64
				edexName = "dexsky.dbb";
				cdexName = "dexsky.dby";
				break;
			case 2: // x86
				edexName = "dexsky.dba";
				cdexName = "dexsky.dbx";
				break;
			case 3: // x86_64
				edexName = "dexsky.dba";
				cdexName = "dexsky.dbx";
				break;
			case 4: // mips
			// Both mips cases leave the current names unchanged.
			case 5: // mips64
				break;
			default:
				edexName = "dexsky.dba";
				cdexName = "dexsky.dbx";
				break;
		}
		return 0;
	}

	@SuppressLint("NewApi")
	private static String[] getSupportedAbis() {
		return Build.SUPPORTED_ABIS;
	}

	private static String detectCpuType() {
		String cpuType = "armeabi";
		int cpuTypes = 0; // 0: arm / 2: x86 / 4: mips

		int sdkVer = Build.VERSION.SDK_INT;
		String[] abis;

		// Below API 21 the two legacy ABI fields are used; from 21 on, SUPPORTED_ABIS.
		if (sdkVer < 21) {
			abis = new String[]{Build.CPU_ABI.toLowerCase(), Build.CPU_ABI2.toLowerCase()};

		} else {
			abis = getSupportedAbis();
		}

		int i = 0;
		// Only the first ABI entry decides the family, since i stays 0.
		if (i < abis.length) {
			if (abis[i].toLowerCase().contains("arm")) {
				cpuTypes = 0; // arm
			} else if (abis[i].toLowerCase().contains("x86")) {
				cpuTypes = 2; // x86
			} else if (abis[i].toLowerCase().contains("mips")) {
				cpuTypes = 4; // mips
			} else {
				cpuTypes = 0; // default arm
			}
		}

		// For example, {"arm64-v8a", "armeabi-v7a"} gives the arm family and, since "arm64-v8a"
		// contains "64", returns "arm,64".
		switch (cpuTypes) {
			case 0:
				boolean is64 = hasAbi64("arm", abis);
				cpuType = is64 ? "arm,64" : "arm";
				break;

			case 2:
				is64 = hasAbi64("x86", abis);
				cpuType = is64 ? "x86,64" : "x86";
				break;

			case 4:
				is64 = hasAbi64("mips", abis);
				cpuType = is64 ? "mips,64" : "mips";
				break;

			default:
		}

		return cpuType;
	}

	private static boolean hasAbi64(String cpuTypeName, String[] array) {
		boolean result = false;

		for (int i = 0; i < array.length; i++) {
			String abi = array[i].toLowerCase();
			// Case-insensitive substring test, so "arm" matches both "armeabi-v7a" and
			// "arm64-v8a".
			if (abi.contains(cpuTypeName) && abi.contains("64")) {
				result = true;
				break;
			}
		}
		return result;
	}

	private static String getRunningAppAbi(Context context, String cpuType, boolean is64bit) {
		String result = "arm"; // default = arm

		// for x86
		if (cpuType.equals("x86")) {
			// x86 returns "arm" at once, so configureForAbi never treats an x86 app as 64-bit.
			return result;
		}

		String apkPath = context.getApplicationInfo().sourceDir;

		try {
			ZipFile zipfile = new ZipFile(apkPath);
			Enumeration<?> e = zipfile.entries();

			while (e.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				String entryName = entry.getName();

				// "arm" matches both lib/armeabi-v7a/ and lib/arm64-v8a/ entries. In 32-bit mode
				// the first match returns cpuType; in 64-bit mode only a directory containing "64"
				// does.
				if (entryName.startsWith(libDirPrefix) && entryName.contains(cpuType)) {
					String subEntryName = entryName.substring(0, entryName.lastIndexOf("/"));

					if (!is64bit) {
						result = cpuType;
						break;
					} else {
						if (subEntryName.contains("64")) {
							result = cpuType + "64";
							break;
						}
					}
				}
			}

			zipfile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Stays "arm" when no entry matches or the APK cannot be read.
		return result;
	}

	public static boolean isDbFile(String patternFileName) {

		boolean result = false;

		// The prefix covers every engine variant, such as .dba, .dbb, .dbx and .dby.
		if (patternFileName.startsWith("dexsky.db")) {
			result = true;
		}

		return result;
	}

	public static String getEdexName() {
		// A blanked name stays blank, since later calls see "" and keep it.
		if (edexName.equals("") || !edexName.startsWith("dexsky.db")) {
			edexName = "";
		}
		return edexName;
	}

	public static String getCdexName() {
		if (cdexName.equals("") || !cdexName.startsWith("dexsky.db")) {
			cdexName = "";
		}
		return cdexName;
	}

	private static boolean fileMatchesMode(String filename, int addMode) {
		boolean result = false;

		// Mode 0 accepts the selected engine files; 1, "dex" files other than engine files; 2, all
		// "dex" files but only the selected engine files among "dexsky.db" names; 3, only
		// dexpub.zip; other modes print a message and return false.
		if (addMode == 0) {
			if (filename != null && (filename.equals(getCdexName()) || filename.equals(getEdexName()))) {
				return true;
			} else {
				return false;
			}
		} else if (addMode == 1) {
			if (filename != null && filename.startsWith("dex") && !isDbFile(filename)) {
				return true;
			} else {
				return false;
			}
		} else if (addMode == 2) {
			if (filename != null && filename.startsWith("dex")) {
				if (isDbFile(filename)) {
					if (filename.equals(getCdexName()) || filename.equals(getEdexName())) {
						return true;
					} else {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		} else if (addMode == 3) {
			if (filename != null && filename.equals("dexpub.zip")) {
				return true;
			} else {
				return false;
			}
		} else {
			System.out.println("option is invalid");
		}

		return result;
	}

}
