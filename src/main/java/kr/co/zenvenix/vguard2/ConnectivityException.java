package kr.co.zenvenix.vguard2;

/**
 * The network is not connected.
 */
public class ConnectivityException extends Exception {

	public ConnectivityException(String message) {
		super(message);
	}
}
