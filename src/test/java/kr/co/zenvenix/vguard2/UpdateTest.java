/*
 * Tests the pattern update path of VGuard against the local update and license servers that the
 * base class starts. The tests cover version checks, updates refused without a license, a
 * runUpdate that downloads, reports and caches new patterns, a rollback when a download does not
 * match the configuration, and virus log reports. JUnit runs the base class's setUpPhone before
 * setUpVGuard, so the servers and network exist when startVGuard runs.
 */
package kr.co.zenvenix.vguard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

public class UpdateTest extends VGuardTestBase {

	/** A signature that only the newer pattern file on the server holds. */
	static final String NEW_SAMPLE = "X-VGUARD2-NEW-SIGNATURE";

	VGuard vGuard;
	String basePatterns;
	File newSample;

	@Before
	public void setUpVGuard() throws Exception {
		vGuard = startVGuard();
		// Captures the installed patterns before any update, so tests can check that they are
		// unchanged and publishNewPatterns can extend them.
		basePatterns = read(new File(dataDir + "dexsym.zip"));
		newSample = new File(Environment.getExternalStorageDirectory(), "new.bin");
		// The installed patterns do not detect this file until the new signature is installed.
		write(newSample, NEW_SAMPLE);
	}

	/**
	 * Appends "VGuard2.Test.New,<hex>" to the server's pattern file, with two lowercase hex digits
	 * per byte ('X' is 0x58, so it becomes "58"), and raises the server version to 1.00.1, which
	 * the tests expect to read back as 1001.
	 */
	void publishNewPatterns() throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : NEW_SAMPLE.getBytes()) {
			hex.append(String.format("%02x", b));
		}
		write(new File(serverFolder, "dexsym.zip"), basePatterns + "VGuard2.Test.New," + hex + "\n");
		write(new File(serverFolder, "dexver.zip"), "1.00.1\n");
	}

	@Test
	public void versionsAreReadLocallyAndCheckedAgainstTheServer() throws Exception {
		assertEquals(1000, vGuard.GetLocalVersion());
		assertEquals(VGuard.UpdateResult.LAST_VERSION, vGuard.CheckVersion());

		write(new File(serverFolder, "dexver.zip"), "1.00.1\n");
		assertEquals(VGuard.UpdateResult.OLD_VERSION, vGuard.CheckVersion());

		// With Wi-Fi disconnected, CheckVersion returns ERROR_SOCKET instead of comparing
		// versions.
		setNetwork(false);
		assertEquals(VGuard.UpdateResult.ERROR_SOCKET, vGuard.CheckVersion());
	}

	@Test
	public void updatesAreRefusedWithoutALicense() throws Exception {
		publishNewPatterns();

		// The license server never grants a key, so all three entry points refuse, and neither the
		// patterns nor the version change.
		assertEquals(VGuard.UpdateResult.ERROR_LICENSE, vGuard.Update(app));
		assertEquals(VGuard.UpdateResult.ERROR_LICENSE, vGuard.Update(app, true));
		assertEquals(VGuard.UpdateResult.ERROR_LICENSE, vGuard.closureUpdate(app, false));
		assertEquals(basePatterns, read(new File(dataDir + "dexsym.zip")));
		assertEquals(1000, vGuard.GetLocalVersion());
	}

	@Test
	public void runUpdateDownloadsNewPatternsReportsAndBacksThemUp() throws Exception {
		publishNewPatterns();
		// The result "1,0" means one file scanned and none infected.
		assertEquals("1,0", vGuard.RealAsync_ScanThread(1, newSample.getPath()));

		assertEquals(1, new PatternUpdater(app).runUpdate(app, VGuard.AuthKey, false));

		assertTrue(updateServer.reports.get(0).startsWith("/VGuard_Server_New/update_result.jsp KEY=TEST-APP RES=SUCC MID=new_"));
		assertEquals(1001, vGuard.GetLocalVersion());
		// The downloaded file is also copied to dataDir/cache, which serves as the source for a
		// rollback.
		assertEquals(read(new File(serverFolder, "dexsym.zip")), read(new File(dataDir + "cache/dexsym.zip")));
		assertEquals("FILE," + newSample.getPath() + ",VGuard2.Test.New\n1,1", vGuard.RealAsync_ScanThread(1, newSample.getPath()));

		// A second run finds nothing newer, returns 2 and sends no second report.
		assertEquals(2, new PatternUpdater(app).runUpdate(app, VGuard.AuthKey, false));
		assertEquals(1, updateServer.reports.size());
	}

	@Test
	public void runUpdateRollsBackFromTheCacheWhenADownloadDiffersFromTheConfiguration() throws Exception {
		// PORT is fixed, so the first server must stop before a replacement can bind to it. The
		// replacement builds its configuration from the true files but serves other bytes for
		// dexsym.zip, so the download fails the size and SHA-256 check.
		updateServer.stop();
		updateServer = new UpdateServerStub(serverFolder, PORT) {
			@Override
			protected byte[] fileBytes(File file) throws java.io.IOException {
				return file.getName().equals("dexsym.zip") ? "damaged in transit".getBytes() : super.fileBytes(file);
			}
		};
		publishNewPatterns();

		assertEquals(0, new PatternUpdater(app).runUpdate(app, VGuard.AuthKey, false));

		assertTrue(updateServer.reports.get(0).contains("RES=FAIL:"));
		assertEquals(basePatterns, read(new File(dataDir + "dexsym.zip")));
		assertEquals(1, EngineInstaller.checkBasePattern(dataDir));
		assertEquals(1000, vGuard.GetLocalVersion());
	}

	@Test
	public void logVirusReportsTheDetectionsToTheServer() throws Exception {
		File sample = new File(Environment.getExternalStorageDirectory(), "sample.bin");
		write(sample, SAMPLE);
		// SAMPLE matches the shipped test signature, so the scan yields one detection for
		// Checkup_ResultToList to parse.
		ArrayList<ScanData> found = vGuard.Checkup_ResultToList(vGuard.RealAsync_ScanThread(1, sample.getPath()));

		vGuard.LogVirus("", "", found, "com.example.app");

		assertEquals("/VGuard_Server_New/Vlog KEY=TEST-APP MID=new_" + vGuard.DeviceId()
				+ " PKG=com.example.app P1=" + sample.getPath() + ",VGuard2.Test.Signature", updateServer.reports.get(0));
	}
}
