package kr.co.zenvenix.vguard2;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Https socket factory of the legacy HTTP client that trusts the certificates of one key store.
 */
class TrustStoreSocketFactory extends SSLSocketFactory {

	public TrustStoreSocketFactory(KeyStore trustStore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(trustStore);
	}
}
