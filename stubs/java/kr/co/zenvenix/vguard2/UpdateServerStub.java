package kr.co.zenvenix.vguard2;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the pattern update server (VGuard.hostIP / hostPort), which can't be had. It listens
 * on 127.0.0.1 and serves one folder:
 * update.jsp answers a file of the folder, and for the configuration file's name the configuration
 * that buildConfig makes of the folder as it is now; version.jsp the first line of its dexver.zip;
 * updatecheck.jsp, a license query, always refuses; update_result.jsp and Vlog record each report
 * in reports, decoded.
 */
public class UpdateServerStub {

	/** The magic header line that EngineInstaller.hasMagicCode accepts. */
	static final String MAGIC = "PK\u00110";

	public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

	private final File folder;
	private final HttpServer server;

	public UpdateServerStub(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/VGuard_Server_New/update.jsp", this::update);
		server.createContext("/update_server/version.jsp", exchange -> reply(exchange, 200, version(folder).getBytes()));
		server.createContext("/VGuard_Server_New/updatecheck.jsp", exchange -> reply(exchange, 200, "*NOLICENSE".getBytes()));
		server.createContext("/VGuard_Server_New/update_result.jsp",
				exchange -> report(exchange, exchange.getRequestURI().getRawQuery()));
		server.createContext("/VGuard_Server_New/Vlog",
				exchange -> report(exchange, new String(exchange.getRequestBody().readAllBytes())));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void update(HttpExchange exchange) throws IOException {
		String key = CfgCodec.decode(exchange.getRequestHeaders().getFirst("KEY"));
		String name = CfgCodec.decode(exchange.getRequestHeaders().getFirst("FILE"));
		File file = new File(folder, name);
		if (key.length() == 0) {
			reply(exchange, 403, new byte[0]);
		} else if (name.equals(CfgCodec.buildName(PatternUpdater.nameCodes))) {
			reply(exchange, 200, buildConfig(folder).getBytes());
		} else if (name.length() > 0 && !name.contains("/") && file.isFile()) {
			reply(exchange, 200, fileBytes(file));
		} else {
			reply(exchange, 404, new byte[0]);
		}
	}

	/**
	 * The bytes served for a file of the folder.
	 */
	protected byte[] fileBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	private void report(HttpExchange exchange, String form) throws IOException {
		StringBuilder report = new StringBuilder(exchange.getRequestURI().getPath());
		for (String field : form == null ? new String[0] : form.split("&")) {
			int at = field.indexOf('=');
			report.append(" ").append(field.substring(0, at)).append("=").append(CfgCodec.decode(field.substring(at + 1)));
		}
		reports.add(report.toString());
		reply(exchange, 200, "OK".getBytes());
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static String version(File folder) throws IOException {
		return Files.readAllLines(new File(folder, PatternUpdater.verFileName).toPath()).get(0).trim();
	}

	/**
	 * The configuration of a folder, in the format PatternUpdater.verifyConfig reads: a row
	 * "name,size,version,sha256" for each dex file but dexver.zip and the configuration itself,
	 * Blowfish-encrypted with CfgCodec's key, then Base64, behind the SHA-256 hex of that text,
	 * all through CfgCodec.encode.
	 */
	static String buildConfig(File folder) throws IOException {
		String cfgName = CfgCodec.buildName(PatternUpdater.nameCodes);
		String version = version(folder);
		StringBuilder body = new StringBuilder(MAGIC + "\r\nV-Guard2.0 pattern configuration\r\n" + version
				+ "\r\nname,size,version,sha256");
		String[] names = folder.list();
		Arrays.sort(names);
		for (String name : names) {
			File file = new File(folder, name);
			if (name.startsWith("dex") && !name.equals(PatternUpdater.verFileName) && !name.equals(cfgName) && file.isFile()) {
				body.append("\r\n").append(name).append(",").append(file.length()).append(",").append(version)
						.append(",").append(PatternUpdater.fileDigest(file.getPath(), "SHA-256"));
			}
		}
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CfgCodec.cfgKey, "Blowfish"));
			String encrypted = Base64.encodeToString(cipher.doFinal(body.toString().getBytes("UTF-8")), Base64.NO_WRAP);
			return CfgCodec.encode(PatternUpdater.sha256Hex(encrypted) + encrypted);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes the configuration of a folder into it: java ... UpdateServerStub FOLDER
	 */
	public static void main(String[] args) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(args[0], CfgCodec.buildName(PatternUpdater.nameCodes)));
		out.write(buildConfig(new File(args[0])).getBytes());
		out.close();
	}
}
