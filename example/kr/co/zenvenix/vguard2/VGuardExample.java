/*
 * Runs the SDK end to end inside Robolectric against two local servers and prints what each public
 * call returns; it asserts nothing. It first fakes a connected Wi-Fi network and grants
 * READ_PHONE_STATE. It then serves the asset files and dexpub.zip from a temporary update-server
 * folder on port 38080 and points VGuard and LicenseAuthTask at both servers. Only after that does
 * it call createInstance, run a storage scan to completion, log the detections and update.
 */
package kr.co.zenvenix.vguard2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The example: an app's part, on Robolectric (the phone's stand-in here), against the server
 * stand-ins. It asserts nothing. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class VGuardExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// createInstance throws EssentialPermissionException without this permission and without a
		// saved serial.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true);
		// Both the active network and the per-type entry are set to the same connected Wi-Fi info,
		// because createInstance throws ConnectivityException when no network is connected.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);

		// both servers' stand-ins, on the files of the apk's assets
		File stubs = new File(System.getProperty("vguard.stubs"));
		// A fresh temporary folder starts empty, so copying dexpub.zip into it without
		// REPLACE_EXISTING cannot collide.
		File folder = Files.createTempDirectory("update-server").toFile();
		for (File file : new File(stubs, "assets").listFiles()) {
			Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.copy(new File(stubs, "dexpub.zip").toPath(), new File(folder, "dexpub.zip").toPath());
		UpdateServerStub updateServer = new UpdateServerStub(folder, 38080);
		LicenseServerStub licenseServer = new LicenseServerStub(new File(stubs, "licence.p12"));
		// These static endpoints must be set before createInstance, which contacts both servers
		// while it runs.
		VGuard.hostIP = "127.0.0.1";
		VGuard.hostPort = 38080;
		LicenseAuthTask.licenseServerUrl = licenseServer.url();
		VGuard.AuthKey = "EXAMPLE-APP";

		// a file that carries the test signature
		File sample = new File(Environment.getExternalStorageDirectory(), "Download/sample.bin");
		sample.getParentFile().mkdirs();
		// The bytes contain the test signature, so the storage scan has one detection to report.
		Files.write(sample.toPath(), "..X-VGUARD2-TEST-SIGNATURE..".getBytes());

		VGuard vGuard = VGuard.createInstance(app);
		System.out.println("createInstance: " + vGuard);
		System.out.println("DeviceId: " + vGuard.DeviceId());
		System.out.println("GetLocalVersion: " + vGuard.GetLocalVersion());
		System.out.println("CheckVersion: " + vGuard.CheckVersion());
		System.out.println("RootedCheck(0): " + vGuard.RootedCheck(0));

		int total = vGuard.Checkup_TotalFile(VGuard.SCAN_OPT_SDCARD);
		System.out.println("Checkup_TotalFile(SCAN_OPT_SDCARD): " + total);
		vGuard.Checkup_ScanThread(VGuard.SCAN_OPT_SDCARD);
		String status;
		// Polls every 100 ms until the second-to-last comma field of the status equals the file
		// total. For example, a status ending ",3,2" with a total of 3 ends the loop. There is no
		// upper bound on the wait.
		do {
			Thread.sleep(100);
			status = vGuard.Checkup_CurrentStatus(0);
		} while (!status.split(",")[status.split(",").length - 2].equals(Integer.toString(total)));
		System.out.println("Checkup_CurrentStatus(0): " + status);
		// Status option 1 returns the detection records, which Checkup_ResultToList turns into
		// ScanData objects.
		ArrayList<ScanData> found = vGuard.Checkup_ResultToList(vGuard.Checkup_CurrentStatus(1));
		for (ScanData data : found) {
			System.out.println("Checkup_ResultToList: " + data.getPackageName() + " " + data.getPath() + " "
					+ data.getVirusName() + " " + data.getType());
		}

		// Sends the detections to the update server, which records each report in its reports
		// list.
		vGuard.LogVirus(VGuard.AuthKey, vGuard.DeviceId(), found, app.getPackageName());
		System.out.println("LogVirus, as the update server recorded it: " + updateServer.reports);
		System.out.println("Update: " + vGuard.Update(app));
		// the license exchange that createInstance started; the stand-ins end with the run
		System.out.println("License server requests: " + licenseServer.requests);
	}
}
