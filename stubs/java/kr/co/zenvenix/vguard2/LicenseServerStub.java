package kr.co.zenvenix.vguard2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the license server (LicenseAuthTask.licenseServerUrl), which can't be had. HTTPS on
 * 127.0.0.1 with the self-signed certificate that the build makes (its PEM is dexpub.zip).
 * basecode hands out a base code and a cookie, auth checks the MD5 of that base code, regist reads
 * the posted device info. It always refuses: no license key is ever given. Each request is
 * recorded in requests.
 */
public class LicenseServerStub {

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final HttpsServer server;
	private volatile String baseCode = "";

	public LicenseServerStub(File keyStoreFile) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyStoreFile);
		keyStore.load(in, "changeit".toCharArray());
		in.close();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/LicenseVG/basecode", exchange -> {
			baseCode = UUID.randomUUID().toString();
			exchange.getResponseHeaders().add("Set-Cookie", "LICENSEID=" + UUID.randomUUID());
			reply(exchange, "basecode", "{\"baseCode\":\"" + baseCode + "\"}");
		});
		server.createContext("/LicenseVG/auth", exchange -> {
			boolean known = DeviceInfo.md5(baseCode).equals(exchange.getRequestHeaders().getFirst("Infra-Auth"));
			reply(exchange, known ? "auth" : "auth refused", known ? "{\"result\":\"1000\"}" : "{\"result\":\"4010\"}");
		});
		server.createContext("/LicenseVG/regist", exchange -> {
			String deviceInfo = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			reply(exchange, "regist " + deviceInfo, "{\"result\":\"4030\",\"licenseKey\":\"\"}");
		});
		server.start();
	}

	public String url() {
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/LicenseVG/";
	}

	public void stop() {
		server.stop(0);
	}

	private void reply(HttpExchange exchange, String request, String body) throws IOException {
		requests.add(request);
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
