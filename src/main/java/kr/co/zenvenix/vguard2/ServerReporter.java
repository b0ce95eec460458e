/*
 * Sends scan and update reports over plain HTTP to a server whose address comes from VGuard.hostIP
 * and VGuard.hostPort. The constructor may overwrite the shared static URLs. sendUpdateResult
 * passes its data as URL query parameters, while sendVirusLog posts a form body. Both prefix the
 * mid with "new_", use 2048 ms timeouts, read only the response code, and print and swallow any
 * failure.
 */
package kr.co.zenvenix.vguard2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

class ServerReporter {
	/**
	 * Built at class initialization, so later changes to VGuard.hostIP or hostPort have no effect
	 * unless the constructor replaces these URLs.
	 */
	private static String updateResultUrl = "http://"
			+ VGuard.hostIP
			+ ":"
			+ Integer.toString(VGuard.hostPort)
			+ "/VGuard_Server_New/update_result.jsp";

	private static String vlogUrl = "http://"
			+ VGuard.hostIP
			+ ":"
			+ Integer.toString(VGuard.hostPort)
			+ "/VGuard_Server_New/Vlog";
	private static String elogUrl = "http://"
			+ VGuard.hostIP
			+ ":"
			+ Integer.toString(VGuard.hostPort)
			+ "/VGuard_Server_New/Elog";

	public ServerReporter() {

		// A known update host is redirected to a fixed server address
		if (VGuard.hostIP.equals("update.example")) {
			updateResultUrl = "http://203.0.113.10:8080/VGuard_Server_New/update_result.jsp";
			vlogUrl = "http://203.0.113.10:8080/VGuard_Server_New/Vlog";
			elogUrl = "http://203.0.113.10:8080/VGuard_Server_New/Elog";
		}

	}

	/**
	 * A result of 1 reports SUCC and any other value reports FAIL: followed by the message; for
	 * example, 0 with "timeout" gives FAIL:timeout. Each value is passed through CfgCodec.encode
	 * before joining.
	 */
	public void sendUpdateResult(int result, String key, String mid,
			String pkg_name, String message) {
		HttpURLConnection conn = null;
		String new_mid = "";

		if (mid != null)
			new_mid = "new_" + mid;
		else
			new_mid = "new_null";

		try {
			String res = result == 1 ? "SUCC" : "FAIL:" + message;
			String strPara = "?KEY=" + CfgCodec.encode(key) + "&RES="
					+ CfgCodec.encode(res) + "&MID=" + CfgCodec.encode(new_mid) + "&PKG="
					+ CfgCodec.encode(pkg_name);
			URL url = new URL(updateResultUrl + strPara);
			conn = (HttpURLConnection) url.openConnection();

			conn.setDoOutput(true);
			conn.setConnectTimeout(2048);
			conn.setReadTimeout(2048);
			conn.setRequestProperty("Connection", "close");

			// getResponseCode sends the request and waits for the status; without this call the
			// request would never be sent.
			conn.getResponseCode();

		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
	}

	public void sendVirusLog(String key, String mid,
			ArrayList<ScanData> resultList, String pack_name) {
		HttpURLConnection conn = null;
		DataOutputStream out = null;
		String new_mid = "";

		if (mid != null)
			new_mid = "new_" + mid;
		else
			new_mid = "new_null";

		try {
			URL url = new URL(vlogUrl);
			conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(2048);
			conn.setReadTimeout(2048);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestProperty("content-type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Connection", "close");

			conn.connect();

			String encoded = "KEY=" + CfgCodec.encode(key) + "&MID="
					+ CfgCodec.encode(new_mid) + "&PKG=" + CfgCodec.encode(pack_name);
			// Results are numbered from P1, each value being the path and virus name joined by a
			// comma before encoding.
			for (int i = 0; i < resultList.size(); i++) {
				encoded += "&P" + (i + 1)
						+ "="
						+ CfgCodec.encode(resultList.get(i).getPath() + ","
								+ resultList.get(i).getVirusName());
			}

			out = new DataOutputStream(conn.getOutputStream());

			out.writeBytes(encoded);
			out.flush();
			conn.getResponseCode();
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				out = null;
			}
		}
	}

}
