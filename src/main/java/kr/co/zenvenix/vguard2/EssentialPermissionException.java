package kr.co.zenvenix.vguard2;

/**
 * An essential permission ('READ_PHONE_STATE') is not granted and no serial was saved.
 */
public class EssentialPermissionException extends Exception {

	public EssentialPermissionException(String message) {
		super(message);
	}
}
