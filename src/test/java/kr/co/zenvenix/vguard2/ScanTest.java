/*
 * Tests the scan calls against three files on external storage. Two files hold the test signature,
 * one directly after other text and one alone in a nested folder. The third file almost matches
 * and must not be detected. Packages are registered in the package manager with their source file
 * pointing at one of these files, so scanning a package scans that file. The tests also show that
 * a running storage scan or realtime scan blocks the other tasks.
 */
package kr.co.zenvenix.vguard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class ScanTest extends VGuardTestBase {

	VGuard vGuard;
	File infected;
	File nestedInfected;
	File clean;

	@Before
	public void setUpFiles() throws Exception {
		vGuard = startVGuard();
		File storage = Environment.getExternalStorageDirectory();
		infected = new File(storage, "Download/infected.bin");
		nestedInfected = new File(storage, "Download/deep/infected.apk");
		clean = new File(storage, "clean.txt");
		write(infected, "head " + SAMPLE + " tail");
		write(nestedInfected, SAMPLE);
		// The signature here lacks its last character, so only a full match counts as a detection.
		write(clean, "X-VGUARD2-TEST-SIGNATUR and nothing else");
	}

	/**
	 * sourceDir points the package at a chosen file, so the engine scans that file for the
	 * package.
	 */
	void install(String packageName, int flags, File packageFile) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.flags = flags;
		info.applicationInfo.sourceDir = packageFile.getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * The app list comes back joined by ";" in no fixed order, so tests compare sorted copies.
	 */
	static List<String> sorted(String list) {
		List<String> items = new ArrayList<String>(Arrays.asList(list.split(";")));
		Collections.sort(items);
		return items;
	}

	@Test
	public void varietyAppListListsThePackagesOfEachOption() throws Exception {
		install("com.example.user", 0, clean);
		install("com.example.system", ApplicationInfo.FLAG_SYSTEM, clean);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = "com.example.system";
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));

		// The user option also lists the app under test, which is installed as a user app.
		assertEquals(Arrays.asList("com.example.user", app.getPackageName()), sorted(vGuard.VarietyAppList(VGuard.SCAN_OPT_USER)));
		assertEquals(vGuard.VarietyAppList(VGuard.SCAN_OPT_USER), vGuard.GetAppList(app, 0));
		assertEquals("com.example.system", vGuard.VarietyAppList(VGuard.SCAN_OPT_SYSTEM));
		// Only the system package has a running process, so it alone is listed for the running
		// option.
		assertEquals("com.example.system", vGuard.VarietyAppList(VGuard.SCAN_OPT_RUNNING));
		List<String> all = Arrays.asList("com.example.system", "com.example.user", app.getPackageName());
		assertEquals(all, sorted(vGuard.VarietyAppList(VGuard.SCAN_OPT_USER | VGuard.SCAN_OPT_SYSTEM)));
		assertEquals(all, sorted(vGuard.VarietyAppList(VGuard.SCAN_OPT_ENTIRE)));
		assertEquals("", vGuard.VarietyAppList(VGuard.SCAN_OPT_SDCARD));
	}

	@Test
	public void realAsyncScanReportsExactlyTheInfectedEntries() throws Exception {
		install("com.example.infected", 0, nestedInfected);

		// The result has one "package-or-FILE,path,virus" line per detection, then a count line.
		// Here "3,2" follows from three entries checked and two detections. Plain files report the
		// package name FILE and type "0".
		String result = vGuard.RealAsync_ScanThread(1, infected.getPath() + ";" + clean.getPath() + ";com.example.infected");

		assertEquals("FILE," + infected.getPath() + ",VGuard2.Test.Signature\n"
				+ "com.example.infected," + nestedInfected.getPath() + ",VGuard2.Test.Signature\n3,2", result);
		ArrayList<ScanData> found = vGuard.Checkup_ResultToList(result);
		assertEquals(2, found.size());
		assertEquals("FILE", found.get(0).getPackageName());
		assertEquals(infected.getPath(), found.get(0).getPath());
		assertEquals("VGuard2.Test.Signature", found.get(0).getVirusName());
		assertEquals("0", found.get(0).getType());
		assertEquals("com.example.infected", found.get(1).getPackageName());
		// records that each end their line, without the count line
		assertEquals(2, vGuard.Checkup_ResultToList(result.substring(0, result.lastIndexOf('\n') + 1)).size());

		// Other options give other formats: option 3 returns nothing here, and option 5 on the
		// clean file returns only "1,0".
		assertEquals("", vGuard.RealAsync_ScanThread(3, infected.getPath()));
		assertEquals("1,0", vGuard.RealAsync_ScanThread(5, clean.getPath()));
	}

	@Test
	public void checkupScansTheStorageAndReleasesTheScanFlagWhenDone() throws Exception {
		int total = vGuard.Checkup_TotalFile(VGuard.SCAN_OPT_SDCARD);
		assertEquals(3, total);

		vGuard.Checkup_ScanThread(VGuard.SCAN_OPT_SDCARD);
		// While the storage scan runs, a realtime scan is refused with "".
		assertEquals("", vGuard.RealAsync_ScanThread(1, clean.getPath()));
		String[] status = {"", ""};
		// Starts from {"", ""}, so the second-to-last field is not "3" and the loop runs at least
		// once. It waits at most 100 × 50 ms, about five seconds.
		for (int i = 0; i < 100 && !status[status.length - 2].equals("3"); i++) {
			Thread.sleep(50);
			status = vGuard.Checkup_CurrentStatus(0).split(",");
		}
		assertEquals("3", status[status.length - 2]);
		assertEquals("2", status[status.length - 1]);
		assertEquals("1,0", vGuard.RealAsync_ScanThread(1, clean.getPath()));

		List<String> paths = new ArrayList<String>();
		for (ScanData data : vGuard.Checkup_ResultToList(vGuard.Checkup_CurrentStatus(1))) {
			paths.add(data.getPath());
		}
		Collections.sort(paths);
		// "deep/" sorts before "infected.bin" because 'd' precedes 'i'.
		assertEquals(Arrays.asList(nestedInfected.getPath(), infected.getPath()), paths);
		assertEquals("", vGuard.Checkup_CurrentStatus(2));
	}

	@Test
	public void rootCheckFollowsTheBuildTags() throws Exception {
		assertFalse(vGuard.RootedCheck(0));
		assertEquals(0, vGuard.RootedCheck(0, 0));
		assertEquals(1000000, vGuard.RootedCheck(1, 0));
		assertEquals("", vGuard.checkForRootingEvidence(0));

		// Adding the test-keys tag is what makes the device count as rooted in the checks below.
		ShadowBuild.setTags("release-keys,test-keys");
		assertTrue(vGuard.RootedCheck(0));
		assertEquals(1, vGuard.RootedCheck(0, 0));
		assertEquals(1010000, vGuard.RootedCheck(1, 0));
		assertEquals("test-keys", vGuard.checkForRootingEvidence(1));

		assertFalse(vGuard.RootedCheck(2));
		assertEquals("", vGuard.checkForRootingEvidence(2));
	}

	@Test
	public void tasksRefuseToStartWhileTheRealtimeScanRuns() throws Exception {
		// A non-zero realtime state makes the realtime scan, the root check and the update refuse
		// to start.
		VGuard.realscan_state = 1;

		assertEquals("", vGuard.RealAsync_ScanThread(1, infected.getPath()));
		assertFalse(vGuard.RootedCheck(0));
		assertEquals(VGuard.UpdateResult.ERROR_UNKNOWN, vGuard.Update(app));
	}
}
