/*
 * Runs license registration off the main thread. It first asks PatternUpdater.licenseCheck whether
 * a server certificate is ready. If so, it reads that certificate as text from a file in the app's
 * data directory into the shared static pubKey. It then talks to the license server in three
 * steps: basecode, auth and regist. On SDK 9 and later the steps use HttpsURLConnection, after
 * installTrustCertificate replaces the process-wide default SSL socket factory. Below SDK 9 they
 * use Apache HttpClient instances built by createHttpClient. A non-empty licenseKey in the final
 * reply is saved through FileSetup, and the default socket factory captured beforehand is put back
 * when the task ends.
 */
package kr.co.zenvenix.vguard2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All work happens in doInBackground, which returns null, so callers learn the outcome only
 * through what FileSetup saved.
 */
class LicenseAuthTask extends AsyncTask {

    /**
     * Address of the license server.
     */
    static String licenseServerUrl = "https://203.0.113.20:9755/LicenseVG/";

    /**
     * Certificate text read by doInBackground. It is static so that the static createHttpClient
     * and installTrustCertificate parse the same value; it stays empty until a key file has been
     * read.
     */
    private static String pubKey = "";
    /**
     * File name, relative to the app's data directory, where the downloaded certificate is
     * expected.
     */
    private static String pubKeyFileName = "dexpub.zip";
    /**
     * Set only from downloadPubKey's result; it decides whether any server call is made at all.
     */
    private boolean authorized = false;
    private Context context = null;

    public LicenseAuthTask(Context context) {
        this.context = context;
    }

    /**
     * Each listed checked exception, and NullPointerException, ends the run with a console
     * message. Nothing is rethrown, and the boolean results of both authorize methods are
     * discarded.
     */
    protected Object doInBackground(Object... params) {
        BufferedReader br = null;
        SSLSocketFactory defaultSSLSocketFactory = null;

        try {
            authorized = downloadPubKey(context, VGuard.AuthKey);

            if (authorized == true) {
                File keyFile = new File(context.getApplicationInfo().dataDir + "/"  + pubKeyFileName);
                br = new BufferedReader(new FileReader(keyFile));
                StringBuilder sb = new StringBuilder();
                String line;

                // Lines are re-joined with a newline after each one, so the text always ends in a
                // newline; the certificate parser receives the bytes of this text.
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                // The reader is also closed in finally, and closing a BufferedReader twice is
                // harmless.
                if (br != null) {
                    br.close();
                }

                pubKey = sb.toString();

                // Captured before installTrustCertificate swaps the global default, so that the
                // finally block can restore it for the rest of the process.
                defaultSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

                // SDK_INT 9 is Gingerbread; older devices take the Apache HttpClient path.
                if (android.os.Build.VERSION.SDK_INT < 9) {
                    System.out.println("Start Authrizing for Previous Gingerbread");
                    authorizeOverHttpClient(context);
                } else {
                    System.out.println("Start Authrizing for After Gingerbread");
                    authorizeOverHttps(context);
                }
            } else {
                System.out.println("license authorizing InvalidPubKeyException");
            }
        } catch (MalformedURLException e) {
            System.out.println("license authrizing MalformedURLException");
        } catch (IOException e) {
            System.out.println("license authrizing IOException");
        } catch (JSONException e) {
            System.out.println("license authrizing JSONException");
        } catch (NullPointerException e) {
            System.out.println("license authrizing NullPointerException");
        } catch (URISyntaxException e) {
            System.out.println("license authrizing URISyntaxException");
        } catch (KeyManagementException e) {
            System.out.println("license authrizing KeyManagementException");
        } catch (UnrecoverableKeyException e) {
            System.out.println("license authrizing UnrecoverableKeyException");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("license authrizing NoSuchalgorithmException");
        } catch (KeyStoreException e) {
            System.out.println("license authrizing KeyStoreException");
        } catch (CertificateException e) {
            System.out.println("license authrizing CertificateException");
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    System.out.println("license authrizing IOException");
                }
            }
            // Restores the factory only when it was captured, which happens only after the key
            // file was read without error.
            if (defaultSSLSocketFactory != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSocketFactory);
            }
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns true only when licenseCheck returns exactly 1; any other code counts as not ready.
     * The PatternUpdater is built from the field context, while licenseCheck receives the
     * argument.
     */
    private boolean downloadPubKey(Context context, String authKey) {
        boolean result = false;

        PatternUpdater pubDownload = new PatternUpdater(this.context);

        int isReadyForValidPubkey = pubDownload.licenseCheck(context, authKey);

        if (isReadyForValidPubkey == 1) {
            result = true;
        }
        return result;
    }

    /**
     * The three requests share state. The last Set-Cookie value from basecode and the MD5 of the
     * returned baseCode are sent on auth and regist as Cookie (wrapped in brackets) and
     * Infra-Auth. The auth reply is read but never used. A failure during auth is printed and the
     * flow goes on to regist, whereas failures in basecode or regist propagate to doInBackground.
     */
    private boolean authorizeOverHttps(Context mContext)
            throws MalformedURLException, IOException, JSONException,
            NullPointerException, KeyManagementException,
            UnrecoverableKeyException, NoSuchAlgorithmException,
            KeyStoreException, CertificateException {
        // A null context returns false before any trust setting or network state is changed.
        if (mContext == null) {
            System.err.println("Can't process Authrizing License, return false");
            return false;
        }

        HttpsURLConnection c = null;
        String str = "";
        String cookie = "";
        String strbaseCode = "";
        String strReturn = "";
        InputStream in = null;
        int len = 0;

        // Must run before the connections open, because each HttpsURLConnection takes the default
        // SSL socket factory that this call replaces.
        installTrustCertificate(pubKey);
        try {
            URL u = new URL(licenseServerUrl + "basecode");
            c = (HttpsURLConnection) u.openConnection();
            c.setHostnameVerifier(trustAllHostnameVerifier);

            c.setRequestMethod("GET");
            // Connect and read each time out after 3000 ms.
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            c.setRequestProperty("Connection", "close");
            c.connect();

            Map m = c.getHeaderFields();
            // When several Set-Cookie values arrive, the loop leaves the last one in cookie.
            if (m.containsKey("Set-Cookie")) {
                Collection col = (Collection) m.get("Set-Cookie");

                Iterator i1 = col.iterator();
                while (i1.hasNext()) {
                    cookie = (String) i1.next();
                }
            }

            in = c.getInputStream();

            byte[] buffer = new byte[8192];

            while ((len = in.read(buffer)) != -1) {
                str = new String(buffer, "UTF-8");
            }
        } finally {
            if (c != null) {
                c.disconnect();
            }
            if (in != null) {
                in.close();
            }
        }

        // The basecode reply must be a JSON object holding a baseCode string; otherwise a
        // JSONException propagates to doInBackground.
        JSONObject Jreturn = new JSONObject(str);
        strbaseCode = Jreturn.getString("baseCode");
        // The hashed base code, not the raw one, is what the auth and regist requests send.
        strbaseCode = DeviceInfo.md5(strbaseCode);

        try {
            URL u = new URL(licenseServerUrl + "auth");
            c = (HttpsURLConnection) u.openConnection();
            c.setHostnameVerifier(trustAllHostnameVerifier);
            c.setRequestMethod("GET");
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            c.setRequestProperty("Infra-Auth", strbaseCode);
            c.setRequestProperty("Cookie", "[" + cookie + "]");
            c.setRequestProperty("Connection", "close");

            c.connect();

            in = c.getInputStream();

            byte[] buffer = new byte[8192];
            str = "";
            len = 0;

            while ((len = in.read(buffer)) != -1) {
                str = new String(buffer, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.disconnect();
                c = null;
            }
            if (in != null) {
                in.close();
            }
        }

        strReturn = "";
        try {
            URL u = new URL(licenseServerUrl + "regist");
            c = (HttpsURLConnection) u.openConnection();
            c.setHostnameVerifier(trustAllHostnameVerifier);
            c.setRequestMethod("POST");
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            c.setDoOutput(true);
            c.setRequestProperty("Infra-Auth", strbaseCode);
            c.setRequestProperty("Cookie", "[" + cookie + "]");
            c.setRequestProperty("Content-Type", "application/xml");
            c.setRequestProperty("Connection", "close");

            c.connect();

            // The serialKey element holds the encrypted string from buildDeviceInfo; if that
            // returns null, the element contains the text null.
            String Data = "<deviceinfo>" + "<serialKey>" + buildDeviceInfo()
                    + "</serialKey>"
                    + "<email_address>device@mail.example</email_address>"
                    + "</deviceinfo>";

            OutputStream out = c.getOutputStream();
            // getBytes uses the platform default charset.
            out.write(Data.toString().getBytes());
            out.close();

            in = c.getInputStream();

            byte[] buffer = new byte[8192];
            len = 0;

            while ((len = in.read(buffer)) != -1) {
                strReturn = new String(buffer, 0, len, "UTF-8");
            }
        } finally {
            if (c != null) {
                c.disconnect();
                c = null;
            }
            if (in != null) {
                in.close();
            }
        }

        // getString throws JSONException when result or licenseKey is missing, so a reply without
        // licenseKey fails before the result code is checked.
        Jreturn = new JSONObject(strReturn);
        String strResult = Jreturn.getString("result");

        // Saving depends only on licenseKey being non-empty, independent of the result code tested
        // below.
        if (Jreturn.getString("licenseKey") != null
                && !Jreturn.getString("licenseKey").equals("")) {
            FileSetup.setLicenseKey(Jreturn.getString("licenseKey"));
            // The license time is stored as epoch milliseconds written as a decimal string.
            FileSetup.setLicenseTime(Long.toString(new Date().getTime()));
            FileSetup.setLicenseAuthorized(true);
            // The HttpClient path runs only below SDK 9, so this flag is set only on this path.
            if (Build.VERSION.SDK_INT >= 26) {
                FileSetup.setApi26Authorized(true);
            }
            FileSetup.saveSettings(mContext);
        }

        // Only the exact result string "1000" counts as success.
        if (strResult.equals("1000")) {
            System.out.println("license authrizing complete");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the same three-step exchange as authorizeOverHttps, but with a separate HttpClient for
     * each request built from pubKey. No exception is caught here, so any failure ends the flow in
     * doInBackground.
     */
    private boolean authorizeOverHttpClient(Context mContext)
            throws MalformedURLException, IOException, JSONException,
            NullPointerException, URISyntaxException {
        if (mContext == null) {
            System.err.println("Can't process Authrizing License, return false");
            return false;
        }

        String str = "";
        String cookie = "";
        String strbaseCode = "";
        String strReturn = "";

        URI uri = new URI(licenseServerUrl + "basecode");
        String inTime = new SimpleDateFormat("HHmmss").format(new Date());

        HttpClient httpclient = createHttpClient();

        HttpGet httpget = new HttpGet();
        httpget.setURI(uri);

        HttpResponse response = httpclient.execute(httpget);

        // getLastHeader returns null when no Set-Cookie header is present, so the chained getValue
        // throws a NullPointerException, which doInBackground catches.
        cookie = response.getLastHeader("Set-Cookie").getValue();
        str = EntityUtils.toString(response.getEntity(), "UTF-8");

        inTime = new SimpleDateFormat("HHmmss").format(new Date());
        JSONObject Jreturn = new JSONObject(str);
        strbaseCode = Jreturn.getString("baseCode");
        strbaseCode = DeviceInfo.md5(strbaseCode);

        URI uri1 = new URI(licenseServerUrl + "auth");
        inTime = new SimpleDateFormat("HHmmss").format(new Date());
        str = "";

        HttpClient httpclient1 = createHttpClient();

        HttpGet httpget1 = new HttpGet();
        httpget1.setURI(uri1);
        httpget1.setHeader("Infra-Auth", strbaseCode);
        httpget1.setHeader("Cookie", "[" + cookie + "]");

        HttpResponse response1 = httpclient1.execute(httpget1);
        str = EntityUtils.toString(response1.getEntity(), "UTF-8");

        strReturn = "";
        URI uri2 = new URI(licenseServerUrl + "regist");

        inTime = new SimpleDateFormat("HHmmss").format(new Date());

        HttpClient httpclient2 = createHttpClient();

        HttpPost httppost = new HttpPost();
        httppost.setURI(uri2);
        httppost.setHeader("Infra-Auth", strbaseCode);
        httppost.setHeader("Cookie", "[" + cookie + "]");
        httppost.setHeader("Content-Type", "application/xml");

        String Data = "<deviceinfo>" + "<serialKey>" + buildDeviceInfo()
                + "</serialKey>"
                + "<email_address>device@mail.example</email_address>"
                + "</deviceinfo>";

        // The body bytes use the platform default charset.
        httppost.setEntity(new ByteArrayEntity(Data.toString().getBytes()));
        HttpResponse response2 = httpclient2.execute(httppost);

        strReturn = EntityUtils.toString(response2.getEntity(), "UTF-8");

        Jreturn = new JSONObject(strReturn);
        String strResult = Jreturn.getString("result");

        if (Jreturn.getString("licenseKey") != null
                && !Jreturn.getString("licenseKey").equals("")) {
            FileSetup.setLicenseKey(Jreturn.getString("licenseKey"));
            FileSetup.setLicenseTime(Long.toString(new Date().getTime()));
            FileSetup.setLicenseAuthorized(true);
            FileSetup.saveSettings(mContext);
        }

        if (strResult.equals("1000")) {
            System.out.println("license authrizing complete");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a client that uses HTTP/1.0 with a UTF-8 content charset. Its https scheme on port
     * 443 uses TrustStoreSocketFactory over a key store holding only the pubKey certificate. If
     * parsing or building the store fails, it prints the error and returns a DefaultHttpClient
     * with default settings instead.
     */
    private static HttpClient createHttpClient() {
        try {
            ByteArrayInputStream derInputStream = new ByteArrayInputStream(pubKey.getBytes());
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(derInputStream);
            // The subject's distinguished name serves as the alias of the store's single entry.
            String alias = cert.getSubjectX500Principal().getName();

            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes an empty in-memory store, which is required before
            // entries can be set.
            trustStore.load(null, null);
            trustStore.setCertificateEntry(alias, cert);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", new TrustStoreSocketFactory(trustStore), 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new DefaultHttpClient();
    }

    /**
     * Replaces the process-wide default SSL socket factory with one whose trust manager accepts
     * only chains that validate against the given certificate. Every HttpsURLConnection created
     * afterwards uses it, until doInBackground restores the saved factory. A malformed certificate
     * throws CertificateException before anything is changed.
     */
    public static void installTrustCertificate(String certificate)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException,
            CertificateException, IOException {
        ByteArrayInputStream derInputStream = new ByteArrayInputStream(certificate.getBytes());
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(derInputStream);
        String alias = cert.getSubjectX500Principal().getName();

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry(alias, cert);

        SSLContext sc = SSLContext.getInstance("TLS");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(trustStore);
        sc.init(null, tmf.getTrustManagers(), null);

        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    /**
     * Joins the device identifier, AuthKey, platform, OS release, product name and version, each
     * followed by a comma so the string ends in one. It then passes the string to NativeEncrypt. A
     * NullPointerException anywhere returns null, and a second UnsatisfiedLinkError is not caught
     * and leaves the method.
     */
    private String buildDeviceInfo() {
        String input = null;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append(DeviceInfo.getDeviceIdentifier(context) + ",");
            sb.append(VGuard.AuthKey + ",");
            sb.append("Android,");
            sb.append(android.os.Build.VERSION.RELEASE + ",");
            sb.append("VGuard,");
            sb.append("2.0.0,");

            input = sb.toString();
            try {
                return new EdexJNI().NativeEncrypt(input);
            } catch (UnsatisfiedLinkError u) {
                // Native library not loaded yet: load it and retry once
                EngineInstaller.loadEngine(context);
                return new EdexJNI().NativeEncrypt(input);
            }
        } catch (NullPointerException e) {
            return null;
        }
    }

    final static HostnameVerifier trustAllHostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String arg0, SSLSession arg1) {
            return true;
        }
    };
}
