package kr.co.zenvenix.vguard2;

/**
 * V-Guard2.0's own files differ from the update server's configuration.
 */
public class IntegrityCheckException extends Exception {

	public IntegrityCheckException(String message) {
		super(message);
	}
}
