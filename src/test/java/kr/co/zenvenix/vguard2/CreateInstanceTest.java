/*
 * Checks how VGuard.createInstance and createClosureInstance set up the engine, the license
 * exchange and the saved state. The tests run against the update and license servers from
 * VGuardTestBase. The refusal cases are made one at a time: each test restores the previous
 * condition before breaking the next, so every call fails for exactly one reason.
 */
package kr.co.zenvenix.vguard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;

public class CreateInstanceTest extends VGuardTestBase {

	@Test
	public void createInstanceInstallsAndLoadsTheEngineAndIsRefusedTheLicense() throws Exception {
		VGuard vGuard = startVGuard();

		assertNotNull(vGuard);
		// The engine is installed into the data directory under the name the native loader
		// expects.
		assertTrue(new File(dataDir + "libedex.so").exists());
		// the shipped configuration, kept in cache/, finds the files installed from the assets normal
		assertEquals(1, EngineInstaller.checkBasePattern(dataDir + "cache/"));
		assertEquals(read(new File(serverFolder, "dexpub.zip")), read(new File(dataDir + "dexpub.zip")));
		assertEquals("basecode", licenseServer.requests.get(0));
		assertEquals("auth", licenseServer.requests.get(1));
		assertTrue(licenseServer.requests.get(2).matches("regist <deviceinfo><serialKey>[0-9A-F]+</serialKey>.*"));
		// Reloading from the file checks what was saved, not what is held in memory.
		FileSetup.init(app);
		assertEquals("", FileSetup.getLicenseData());
		assertFalse(FileSetup.isAuthCompleted());
	}

	@Test
	public void aLicenseAuthorisedOver25DaysAgoIsAuthorisedAgain() throws Exception {
		FileSetup.init(app);
		FileSetup.setLicenseAuthorized(true);
		FileSetup.setApi26Authorized(true);
		// 26 days is 2,246,400,000 ms, which overflows an int. The L suffix keeps the product in
		// long arithmetic.
		FileSetup.setLicenseTime(Long.toString(System.currentTimeMillis() - 26L * 24 * 60 * 60 * 1000));
		FileSetup.saveSettings(app);

		startVGuard();

		assertEquals("basecode", licenseServer.requests.get(0));
	}

	@Test
	public void createInstanceRefusesWhatItCannotCheck() throws Exception {
		try {
			VGuard.createInstance(null);
			fail();
		} catch (NullPointerException expected) {
		}

		// Network is checked before the permission, which is still granted here.
		setNetwork(false);
		try {
			VGuard.createInstance(app);
			fail();
		} catch (ConnectivityException expected) {
		}

		// Network is restored so that the permission check is the one that fails.
		setNetwork(true);
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		try {
			VGuard.createInstance(app);
			fail();
		} catch (EssentialPermissionException expected) {
		}

		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Changing the engine file on the server makes the installed files differ from the
		// server's configuration.
		write(new File(serverFolder, "dexsky.dbx"), "another engine");
		try {
			VGuard.createInstance(app);
			fail();
		} catch (IntegrityCheckException expected) {
		}

		// With no server listening, the connection itself fails with an IOException.
		updateServer.stop();
		updateServer = null;
		try {
			VGuard.createInstance(app);
			fail();
		} catch (IOException expected) {
		}
		// After the failed calls, no instance has been kept.
		assertEquals(null, VGuard.getInstance());
	}

	@Test(expected = TimeoutException.class)
	public void createInstanceTimesOutOnASilentServer() throws Exception {
		updateServer.stop();
		updateServer = null;
		// The socket accepts connections into its backlog but never answers, so the client waits
		// until its timeout. try-with-resources closes the socket when the test ends.
		try (ServerSocket silent = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"))) {
			VGuard.createInstance(app);
		}
	}

	/** The platform's rule from Android 10: an app that targets it may not read the serial. */
	@Implements(Build.class)
	public static class SerialWithheldBuild extends ShadowBuild {
		/**
		 * From Oreo on, reading the serial throws, as it does for apps targeting Android 10.
		 */
		@Implementation(minSdk = Build.VERSION_CODES.O)
		protected static String getSerial() {
			throw new SecurityException("getSerial: The user does not meet the requirements to access device identifiers.");
		}
	}

	@Test(expected = EssentialPermissionException.class)
	@Config(shadows = SerialWithheldBuild.class)
	public void createInstanceRefusesWhenThePermissionGivesNoSerial() throws Exception {
		VGuard.createInstance(app);
	}

	@Test
	public void theSerialSavedWithThePermissionServesAFreshStartWithoutIt() throws Exception {
		// Starting once with the permission saves the serial that the later DeviceId call falls
		// back on.
		VGuard vGuard = startVGuard();
		String deviceId = vGuard.DeviceId();

		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		// Reloads the saved settings as a fresh start would, with the permission now denied.
		FileSetup.init(app);

		assertTrue(DeviceInfo.isDeviceIdAvailable(app));
		assertEquals(deviceId, vGuard.DeviceId());
		assertTrue(deviceId.matches("[0-9a-f]{16}"));
	}

	@Test
	public void savedStateIsReadBackUnderThePartnerNames() {
		FileSetup.init(app);
		FileSetup.setLicenseKey("stored-license-data");
		FileSetup.setLicenseTime("1785542400000");
		FileSetup.setLicenseAuthorized(true);
		FileSetup.setApi26Authorized(true);
		FileSetup.setSmsDownload(true);
		FileSetup.saveSettings(app);
		// Clears the value in memory after saving, so the next assertion can only pass by reading
		// the file.
		FileSetup.setLicenseData("");

		FileSetup.init(app);
		assertEquals("stored-license-data", FileSetup.getLicenseData());
		assertEquals("1785542400000", FileSetup.getLastCheckDate());
		assertTrue(FileSetup.isAuthCompleted() && FileSetup.isAuthVersionStored());
		assertTrue(FileSetup.isAuthFormatCurrent());
		assertTrue(FileSetup.isSmsDownload() && FileSetup.isSmsPatternEnabled());
	}

	@Test
	public void createClosureInstanceTakesTheUpdateServerFromItsAssets() throws Exception {
		// Deliberately wrong values, so the assertions prove createClosureInstance replaced them
		// from its assets.
		VGuard.hostIP = "elsewhere.invalid";
		VGuard.hostPort = 1;

		VGuard vGuard = VGuard.createClosureInstance(app);

		assertNotNull(vGuard);
		assertEquals("127.0.0.1", VGuard.hostIP);
		assertEquals(PORT, VGuard.hostPort);
		assertTrue(new File(dataDir + "libedex.so").exists());
		assertEquals(1000, vGuard.GetLocalVersion());
	}
}
