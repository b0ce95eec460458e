/*
 * Runs on its own thread to compare the installed engine hashes given to the constructor with the
 * hash column of the pre-update configuration. It fetches that configuration, takes column 3 of
 * the lines named for the edex and cdex files, deletes the file, and sets result. A caller polls
 * getResult, which stays 0 until run finishes.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Pre-update engine check: compares the installed engine files with the update server's
 * pre-update configuration.
 */
class EngineCheckTask extends Thread {

	private Context context;
	private String edexHash;
	private String cdexHash;

	/**
	 * 0 while running, 1 when the configuration is not available, 2 when both engine files match
	 * it, 3 when either differs.
	 */
	private volatile int result = 0;

	public EngineCheckTask(Context context, String edexHash, String cdexHash) {
		this.context = context;
		this.edexHash = edexHash;
		this.cdexHash = cdexHash;
	}

	@Override
	public void run() {
		String dataDir = context.getApplicationInfo().dataDir + "/";
		String edexConfigHash = null;
		String cdexConfigHash = null;

		// When the configuration cannot be obtained, both hashes stay null and result becomes 1.
		if (new PatternUpdater(context).ensureConfig(88456, VGuard.AuthKey)) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(dataDir + PatternUpdater.preCfgFileName));
				String line;
				while ((line = in.readLine()) != null) {
					String[] fileInfo = line.split(",");
					if (fileInfo.length < 4) {
						continue;
					}
					if (fileInfo[0].equals(EngineInstaller.getEdexName())) {
						edexConfigHash = fileInfo[3];
					} else if (fileInfo[0].equals(EngineInstaller.getCdexName())) {
						cdexConfigHash = fileInfo[3];
					}
				}
			} catch (IOException e) {
				// Clearing one hash is enough to force result 1 below.
				edexConfigHash = null;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
				}
			}
		}
		// The file is deleted whether or not it was read, so the next check always fetches a fresh
		// copy.
		new File(dataDir + PatternUpdater.preCfgFileName).delete();

		if (edexConfigHash == null || cdexConfigHash == null) {
			result = 1;
		} else if (edexConfigHash.equals(edexHash) && cdexConfigHash.equals(cdexHash)) {
			result = 2;
		} else {
			result = 3;
		}
	}

	public int getResult() {
		return result;
	}
}
