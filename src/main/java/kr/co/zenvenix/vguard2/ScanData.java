package kr.co.zenvenix.vguard2;

/**
 * One detection of a scan, as Checkup_ResultToList gives it.
 */
public class ScanData {
	private String packageName;
	private String path;
	private String virusName;
	private String type;

	/**
	 * @param type "1" for a package file of an installed app, "0" for any other file
	 */
	public ScanData(String packageName, String path, String virusName, String type) {
		this.packageName = packageName;
		this.path = path;
		this.virusName = virusName;
		this.type = type;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getPath() {
		return path;
	}

	public String getVirusName() {
		return virusName;
	}

	public String getType() {
		return type;
	}
}
