/*
 * Tests the realtime-scan service commands, the running check, file logging and media-store
 * deletion. Shadows add two platform rules Robolectric omits: implicit service intents are allowed
 * only below Lollipop, and stopping a foreground-started service that never called startForeground
 * throws. A MediaProvider registered under the "media" authority knows one file with id 7 and
 * records every insert, update and delete. Each test starts a VGuard and clears the services
 * started during setup.
 */
package kr.co.zenvenix.vguard2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

public class ServiceAndLogTest extends VGuardTestBase {

	/** The app's realtime scan service. */
	public static class RealtimeScanService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	/**
	 * The platform's rules that Robolectric leaves out: an app that targets a platform before
	 * Lollipop may start a service by an implicit intent, and a service started by
	 * startForegroundService must call startForeground before it is stopped, or the app crashes.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class PlatformContextImpl extends ShadowContextImpl {
		/**
		 * Static, so entries outlive a test unless a test clears them.
		 */
		static final List<Intent> awaitingStartForeground = new ArrayList<Intent>();

		@Override
		protected void validateServiceIntent(Intent service) {
			// Robolectric's check rejects implicit intents. It is skipped for apps targeting below
			// Lollipop, which the platform lets start services by action.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				super.validateServiceIntent(service);
			}
		}

		@Override
		@Implementation(minSdk = Build.VERSION_CODES.O)
		protected ComponentName startForegroundService(Intent service) {
			// Records the intent as waiting for startForeground until the test clears the list.
			awaitingStartForeground.add(service);
			return super.startForegroundService(service);
		}

		@Override
		@Implementation
		protected boolean stopService(Intent service) {
			// Only intents with a component can match, so a service started and stopped by action
			// never throws here.
			for (Intent started : awaitingStartForeground) {
				if (service.getComponent() != null && service.getComponent().equals(started.getComponent())) {
					throw new IllegalStateException("Context.startForegroundService() did not then call Service.startForeground()");
				}
			}
			return super.stopService(service);
		}
	}

	/** Stands in for the phone's MediaStore: one known file, with id 7. */
	public static class MediaProvider extends ContentProvider {
		final List<String> calls = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A null cursor makes the lookup fail, which deleteContentProvider reports as false.
			if (args[0].equals("/sdcard/unqueryable.mp3")) {
				return null;
			}
			MatrixCursor cursor = new MatrixCursor(projection);
			if (args[0].equals("/sdcard/known.mp3")) {
				cursor.addRow(new Object[] {7L, args[0]});
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			calls.add("insert " + values.getAsString(MediaColumns.DATA));
			return ContentUris.withAppendedId(uri, 8);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			calls.add("update " + uri);
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			calls.add("delete " + uri);
			return 1;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	VGuard vGuard;
	ShadowApplication shadowApp;

	@Before
	public void setUpVGuard() throws Exception {
		vGuard = startVGuard();
		shadowApp = shadowOf(app);
		// Drops the service starts made during startVGuard, so startedCommands sees only the
		// test's own.
		shadowApp.clearStartedServices();
	}

	List<String> startedCommands() {
		List<String> commands = new ArrayList<String>();
		// Drains the queue of started services. Each becomes its action, or its class name when
		// there is no action, followed by the "VGUARD" extra.
		for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
			commands.add((intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName())
					+ " " + intent.getStringExtra("VGUARD"));
		}
		return commands;
	}

	@Test
	@Config(shadows = PlatformContextImpl.class)
	public void realtimeScanCommandsReachTheServiceByAction() {
		// the action form is the one for apps that target a platform before Lollipop
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.KITKAT;
		// Each start sends two commands in a fixed order: the running-app scan first, then the
		// installed-app scan.
		vGuard.StartRealtimeScan("com.example.REALTIME");
		assertEquals(Arrays.asList("com.example.REALTIME START_RUNAPP_SCAN", "com.example.REALTIME START_INSTAPP_SCAN"),
				startedCommands());

		// Stopping sends the matching stop commands and then stops the service itself by the same
		// action.
		vGuard.StopRealtimeScan("com.example.REALTIME");
		assertEquals(Arrays.asList("com.example.REALTIME STOP_RUNAPP_SCAN", "com.example.REALTIME STOP_INSTAPP_SCAN"),
				startedCommands());
		assertEquals("com.example.REALTIME", shadowApp.getNextStoppedService().getAction());
	}

	@Test
	@Config(shadows = PlatformContextImpl.class)
	public void realtimeScanCommandsReachTheServiceByClass() {
		String service = RealtimeScanService.class.getName();
		vGuard.StartRealtimeScan_After_Lollipop(app, service);
		assertEquals(Arrays.asList(service + " START_RUNAPP_SCAN", service + " START_INSTAPP_SCAN"), startedCommands());
		// the running service has called startForeground
		PlatformContextImpl.awaitingStartForeground.clear();

		// Without the clear above, this stop would throw, because the service was started with
		// startForegroundService.
		vGuard.StopRealtimeScan_After_Lollipop(app, service);
		assertEquals(Arrays.asList(service + " STOP_RUNAPP_SCAN", service + " STOP_INSTAPP_SCAN"), startedCommands());
		assertEquals(service, shadowApp.getNextStoppedService().getComponent().getClassName());

		// A class that does not exist starts nothing and throws nothing.
		vGuard.StartRealtimeScan_After_Lollipop(app, "com.example.NoSuchService");
		assertEquals(Collections.emptyList(), startedCommands());
	}

	@Test
	public void realtimeScanRunsWhileTheAppsServiceRunsAndTheStateIsSet() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app.getPackageName(), RealtimeScanService.class.getName());
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));

		// The app's own service is running, but the state is still 0, so this is false.
		assertFalse(vGuard.IsRealtimeScaning());
		VGuard.realscan_state = 1;
		assertTrue(vGuard.IsRealtimeScaning());

		// Reuses the object handed to the activity manager above and points it at another
		// package's service, so only a foreign service runs.
		running.service = new ComponentName("com.example.other", "com.example.other.Service");
		assertFalse(vGuard.IsRealtimeScaning());
	}

	@Test
	public void logToFileAppendsTimestampedLinesAndRefusesEmptyMessages() throws Exception {
		// Each call appends one "yyyy-MM-dd HH:mm:ss,message" line to VLog.txt and returns false.
		assertFalse(vGuard.LogtoFile(0, "first"));
		assertFalse(vGuard.LogtoFile(0, "second"));
		String[] lines = read(new File(dataDir + "VLog.txt")).split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,second"));

		// Empty and null messages, and mode 2, return true without creating ELog.txt.
		assertTrue(vGuard.LogtoFile(1, ""));
		assertTrue(vGuard.LogtoFile(1, null));
		assertTrue(vGuard.LogtoFile(2, "neither log"));
		assertFalse(new File(dataDir + "ELog.txt").exists());
	}

	@Test
	public void deleteContentProviderDeletesThroughTheMediaProvider() {
		// Registered under the "media" authority, so the SDK's media-store calls reach this
		// provider.
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");

		// A known file is updated and then deleted by its id, 7. An unknown file is first inserted
		// to get an id, 8, and then updated and deleted.
		assertTrue(vGuard.deleteContentProvider(app, "/sdcard/known.mp3"));
		assertTrue(vGuard.deleteContentProvider(app, "/sdcard/new.mp3"));
		// An empty path and a failed query both return false and leave no call in the list.
		assertFalse(vGuard.deleteContentProvider(app, ""));
		assertFalse(vGuard.deleteContentProvider(app, "/sdcard/unqueryable.mp3"));

		assertEquals(Arrays.asList("update content://media/external/file/7", "delete content://media/external/file/7",
				"insert /sdcard/new.mp3", "update content://media/external/file/8", "delete content://media/external/file/8"),
				media.calls);
	}
}
