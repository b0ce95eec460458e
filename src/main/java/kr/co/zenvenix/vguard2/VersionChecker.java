/*
 * Asks an update server for the pattern version and compares it with the first field of the local
 * version file in the app data directory. checkUpdateStatus first checks whether the native break
 * interval has passed since the time on the file's third line, and returns early if it has not.
 * fetchServerVersion sends the encoded auth key, device id and package name as headers and returns
 * the first non-empty body chunk. Failures come back as "*" or "*TimeoutException" markers, and
 * readLocalVersion likewise yields "*" on failure. The server URL is built from VGuard's host and
 * port, and the fixed default URL replaces it when the host equals the default host name.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Calendar;

class VersionChecker {
	private final String defaultUrl = "http://host.vendor.example:8080/update_server/version.jsp";
	private String serverUrl = "http://" + VGuard.hostIP + ":" + Integer.toString(VGuard.hostPort) + "/update_server/version.jsp";
	private String dataDirPath = null;
	private Context context = null;
	private String packageName = "";

	public VersionChecker(Context context) {
		dataDirPath = context.getApplicationInfo().dataDir + "/";
		this.packageName = context.getApplicationContext().getPackageName();
		
		if (VGuard.hostIP.equals("host.vendor.example"))
			this.serverUrl = defaultUrl;
	}

	// Returns 1 when the server version differs, 2 when it matches or no check is due,
	// -2 on timeout and 0 on error.
	public int checkUpdateStatus() {
		if (!isBreakTimeExpired(context))
			return 2;

		// Only the text before the first comma is compared, so a reply of "3.1,abc" against a
		// local "3.0" gives 1.
		String serVer = fetchServerVersion().trim().split(",")[0];
		String locVer = readLocalVersion();
		int stat = 0;

		// When either side is "*", stat stays 0; a timeout reply differs from "*" and so reaches
		// the -2 branch.
		if (!serVer.equals("*") && !locVer.equals("*")) {
			if (serVer.endsWith("*TimeoutException"))
				stat = -2;
			else if (!serVer.equals(locVer))
				stat = 1;
			else if (serVer.equals(locVer))
				stat = 2;
			else
				stat = 0;
		}

		return stat;
	}

	/**
	 * A break time of 0 forces a check. The third line of the version file holds the last check
	 * time in milliseconds. A missing, empty or unparseable value, or a clock behind that time,
	 * also forces a check. Example: break time 3600000, last 1000, now 3601001 gives a difference
	 * of 3600001, so it returns true.
	 */
	private boolean isBreakTimeExpired(Context context) {
		int breakTime = -1;
		try {
			breakTime = new EdexJNI().GetBreakTime();
		} catch (UnsatisfiedLinkError u) {
			System.loadLibrary("edex");
			breakTime = new EdexJNI().GetBreakTime();
		}
		long now = 0;
		long last = 0;
		BufferedReader in = null;

		if (breakTime == 0)
			return true;

		try {
			in = new BufferedReader(new FileReader(dataDirPath + PatternUpdater.verFileName));
			String s = "";

			for (int i = 0; i < 3; i++) {
				s = in.readLine();
			}

			if (s == null || s.length() == 0)
				return true;

			last = Long.parseLong(s);

			Calendar calendar = Calendar.getInstance();
			now = calendar.getTimeInMillis();
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		if (now - last < 0) {
			return true;
		} else if (now - last > breakTime) {
			return true;
		}

		return false;
	}

	public String fetchServerVersion() {
		byte[] buf = new byte[1024];

		String holder = "";
		int read = 0;

		HttpURLConnection connection = null;
		URL checkurl;

		InputStream is = null;

		String deviceId = "";

		if (VGuard.getInstance() != null)
			deviceId = VGuard.getInstance().DeviceId();

		try {
			checkurl = new URL(serverUrl);

			connection = (HttpURLConnection) checkurl.openConnection();
			// Connecting may take 3072 ms and each read 5120 ms; a read timeout returns the
			// timeout marker.
			connection.setConnectTimeout(3072);
			connection.setReadTimeout(5120);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty("KEY", CfgCodec.encode(VGuard.AuthKey));
			connection.setRequestProperty("MID", CfgCodec.encode(deviceId));
			connection.setRequestProperty("PKG", CfgCodec.encode(packageName));

			is = connection.getInputStream();

			// Each read of up to 1024 bytes is decoded as EUC-KR on its own and trimmed, and the
			// first non-empty chunk is returned. When all chunks are blank, the final empty string
			// is returned.
			while ((read = is.read(buf)) != -1) {
				holder = new String(buf, 0, read, "euc-kr");
				holder = holder.trim();

				if (holder.startsWith("\r\n\r\n"))
					holder = holder.substring(4, holder.length());

				if (holder.length() > 0)
					return holder;
			}
		} catch (SocketTimeoutException err) {
			err.printStackTrace();
			return "*TimeoutException";
		} catch (Exception e) {
			e.printStackTrace();
			return "*";
		} finally {
			connection.disconnect();
			connection = null;

			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return holder;
	}

	/**
	 * Returns the first comma field of the first non-empty line, so "3.0,xyz" gives "3.0", or "*"
	 * when the file is missing, unreadable or has no non-empty line.
	 */
	public String readLocalVersion() {
		String s = "";
		BufferedReader in = null;

		try {
			in = new BufferedReader(new FileReader(dataDirPath + PatternUpdater.verFileName));

			while ((s = in.readLine()) != null) {
				if (s.length() <= 0) {
					continue;
				} else {
					break;
				}
			}

			in.close();
		} catch (FileNotFoundException e) {
			if (in != null)
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			return "*";
		} catch (IOException e) {
			if (in != null)
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			System.err.println(e);
			return "*";
		}

		if (s == null)
			return "*";

		return s.split(",")[0];
	}
}
