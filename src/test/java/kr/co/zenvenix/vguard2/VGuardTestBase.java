/*
 * Sets up each Robolectric test as a fresh phone. setUpPhone clears VGuard's static state, grants
 * READ_PHONE_STATE and turns Wi-Fi on. It then copies the stub files into a temporary server
 * folder and starts the update server on PORT and the license server on a free port. stopServers
 * waits for queued AsyncTasks to finish before it shuts both servers down. The helpers set network
 * state, start VGuard and wait for its license exchange, and read or write files in the platform
 * default charset.
 */
package kr.co.zenvenix.vguard2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * A phone with network and READ_PHONE_STATE, both server stand-ins on the apk's files, and the SDK
 * as a fresh app process finds it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VGuardTestBase {

	/** The update stand-in's port, the one the tests' vguard.properties names. */
	static final int PORT = 38080;
	/**
	 * If the vguard.stubs property is unset, new File(null) throws a NullPointerException while
	 * the class initializes.
	 */
	static final File STUBS = new File(System.getProperty("vguard.stubs"));
	/** Bytes that the shipped dexsym.zip's test signature matches. */
	static final String SAMPLE = "X-VGUARD2-TEST-SIGNATURE";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	Application app;
	String dataDir;
	File serverFolder;
	UpdateServerStub updateServer;
	LicenseServerStub licenseServer;

	@Before
	public void setUpPhone() throws Exception {
		VGuard.hostIP = "127.0.0.1";
		VGuard.hostPort = PORT;
		VGuard.AuthKey = "TEST-APP";
		// Clears the singleton and DeviceInfo's context, so no static state from an earlier test
		// carries over into this one.
		VGuard.realscan_state = 0;
		ReflectionHelpers.setStaticField(VGuard.class, "instance", null);
		ReflectionHelpers.setStaticField(DeviceInfo.class, "appContext", null);
		app = RuntimeEnvironment.getApplication();
		// The trailing "/" lets tests write paths such as dataDir + "dexsym.zip".
		dataDir = app.getApplicationInfo().dataDir + "/";
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		setNetwork(true);

		// The update server serves this folder directly, so tests publish new files by rewriting
		// them here.
		serverFolder = temp.newFolder("server");
		for (File file : new File(STUBS, "assets").listFiles()) {
			copy(file, new File(serverFolder, file.getName()));
		}
		copy(new File(STUBS, "dexpub.zip"), new File(serverFolder, "dexpub.zip"));
		updateServer = new UpdateServerStub(serverFolder, PORT);
		licenseServer = new LicenseServerStub(new File(STUBS, "licence.p12"));
		// The license server binds a random port, so its URL is known only after it starts.
		LicenseAuthTask.licenseServerUrl = licenseServer.url();
	}

	@After
	public void stopServers() throws Exception {
		// the license tasks that the test started end against its own servers
		CountDownLatch tasksDone = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so countDown runs only after the
		// tasks queued before it have ended. The wait gives up after 30 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
		tasksDone.await(30, TimeUnit.SECONDS);
		if (updateServer != null) {
			updateServer.stop();
		}
		licenseServer.stop();
	}

	/** Wi-Fi connected or not; no mobile data. */
	void setNetwork(boolean connected) {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// The arguments are state, type, subtype, available and connected. Wi-Fi always counts as
		// available, and only its connected flag follows the parameter.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		// Both the active network and the per-type lookup are set, so either query returns the
		// same Wi-Fi state.
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
	}

	/** createInstance, then the license exchange that it starts, to its end. */
	VGuard startVGuard() throws Exception {
		VGuard vGuard = VGuard.createInstance(app);
		// The exchange ends with a regist request, so seeing one means the exchange has run to its
		// last step.
		awaitRequest(licenseServer.requests, "regist");
		return vGuard;
	}

	static void awaitRequest(List<String> requests, String start) throws InterruptedException {
		// Polls every 50 ms up to 300 times, about 15 seconds. On timeout it returns silently, and
		// the test's later assertions fail instead.
		for (int i = 0; i < 300 && !contains(requests, start); i++) {
			Thread.sleep(50);
		}
	}

	static boolean contains(List<String> requests, String start) {
		// Iterating a synchronizedList requires holding its lock, because server threads add to it
		// concurrently.
		synchronized (requests) {
			for (String request : requests) {
				if (request.startsWith(start)) {
					return true;
				}
			}
		}
		return false;
	}

	static void copy(File from, File to) throws Exception {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static void write(File file, String text) throws Exception {
		// Creates missing parent directories, so writes into new folders such as external storage
		// succeed.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
