/*
 * Performs one blocking HTTP(S) request and returns the whole response body as bytes, mapping
 * failures to EZTVErrorException codes. A loader is built with a URL and an optional JSON body,
 * and a body makes the request a POST. It can be given a login token for a bearer header before
 * execute is called, and cancelBytesLoader stops the read loop early. Loading the class also
 * installs a process-wide default TLS socket factory whose trust manager forwards to the platform
 * default, and this affects every HttpsURLConnection opened afterwards.
 */
package com.dramevex.EZTVCommunicator;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class SyncBytesLoader {
    static final String TAG = SyncBytesLoader.class.getSimpleName();

    protected URL mUrl;
    protected HttpURLConnection mHttpUrlConnection;
    protected String mPostMessage;
    private volatile boolean mCanceled = false;
    /**
     * When set, execute adds an Authorization Bearer header built from its token text.
     */
    private EZTVServerLoginToken token = null;

    public SyncBytesLoader(URL url) {
        mUrl = url;
    }

    public SyncBytesLoader(URL url, String postMessage) {
        this.mUrl = url;
        this.mPostMessage = postMessage;
    }

    public void setToken(EZTVServerLoginToken token){
        this.token = token;
    }

    /**
     * Returns the body read so far. If cancelBytesLoader is called mid-read, the loop stops and a
     * partial body is returned without an error.
     */
    public byte[] execute() throws EZTVErrorException {
        byte[] loadedBytes = null;
        int statusCode = -1;
        InputStream is = null;
        try {
            Log.d(TAG, "url: " + mUrl);

            mHttpUrlConnection = (HttpURLConnection) mUrl.openConnection();
            mHttpUrlConnection.setReadTimeout(150000);
            mHttpUrlConnection.setConnectTimeout(10000);
            mHttpUrlConnection.setRequestProperty("Accept", "*/*");
            // Uses getToken as it is, so a token object holding a null string sends "Bearer null".
            if(token != null) mHttpUrlConnection.setRequestProperty("Authorization", "Bearer " + token.getToken());
            if (mPostMessage != null) {
                mHttpUrlConnection.setRequestMethod("POST");
                // The method and headers are set before getOutputStream, because HttpURLConnection
                // no longer accepts them once that call starts the request.
                mHttpUrlConnection.setDoOutput(true);
                mHttpUrlConnection.setRequestProperty("Content-Type", "application/json");
                byte[] postData = mPostMessage.getBytes("UTF-8");
                // Content-Length counts UTF-8 bytes, not characters: "é" is one character but two
                // bytes.
                mHttpUrlConnection.setRequestProperty("Content-Length", "" + Integer.toString(postData.length));
                DataOutputStream wr = new DataOutputStream(mHttpUrlConnection.getOutputStream());
                wr.write(postData);
                wr.flush();
                wr.close();
            }
            else {
                mHttpUrlConnection.setRequestMethod("GET");
            }
            mHttpUrlConnection.connect();
            // The status is read before getInputStream so the IOException handler still knows it,
            // since getInputStream throws for error statuses.
            statusCode = mHttpUrlConnection.getResponseCode();
            Log.i(TAG, "RESPONSE CODE==" + statusCode);
            is = mHttpUrlConnection.getInputStream();

            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // A read returning 0 or -1 ends the loop, and so does a cancel.
            while(!mCanceled && (len = is.read(buffer)) > 0){
                bais.write(buffer, 0, len);
            }
            loadedBytes = bais.toByteArray();
            bais.close();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // Unresolved hosts and unreachable routes both use code 102; only the message differs.
            throw new EZTVErrorException(102, "Please check server.");
        } catch (NoRouteToHostException e) {
            e.printStackTrace();
            throw new EZTVErrorException(102, "Server not reachable.");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
            try {
                String Error;
                is = mHttpUrlConnection.getErrorStream();
                ByteArrayOutputStream bais = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while(!mCanceled && (len = is.read(buffer)) > 0){
                    bais.write(buffer, 0, len);
                }
                JSONObject obj = new JSONObject(new String(bais.toByteArray(), "UTF-8"));
                Error = obj.getString("message");
                Log.e(TAG, "Server message: "  + Error);
                bais.close();
            }
            catch (Exception ex) {
                // Error ignored
            }
            // The status captured earlier picks the message. If the failure came before any
            // response, statusCode is still -1 and falls to the default case.
            switch (statusCode){
                case HttpURLConnection.HTTP_UNAUTHORIZED: throw new EZTVErrorException(statusCode, "Username and password incorrect.");
                case HttpURLConnection.HTTP_NOT_FOUND: throw new EZTVErrorException(statusCode, "Service not found. Please check server.");
                default: throw new EZTVErrorException(statusCode, "An unknown network error occurred.");
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            e.printStackTrace();
            throw new EZTVErrorException(107, "Running out of memory while downloading.");
        } catch (Exception e) {
            throw new EZTVErrorException(statusCode, "An unknown network error occurred.");
        } finally{
            try {
                if(is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Disconnect runs on every path, including cancel and every thrown error.
            if(mHttpUrlConnection != null) mHttpUrlConnection.disconnect();
        }
        return loadedBytes;
    }
    
    /**
     * Only sets the flag. execute checks it between buffer reads, so a read that is already
     * blocked runs until data arrives or the 150-second read timeout expires.
     */
    public void cancelBytesLoader(){
    	try {
			mCanceled = true;
		} catch (NullPointerException e) {
			e.printStackTrace();
		} 
    }
    
    /**
     * Holds the first X509TrustManager from the platform default factory, or null if that setup
     * failed.
     */
    private static final X509TrustManager DEFAULT_TRUSTMANAGER;
    static {
        X509TrustManager defaultTm = null;
        try {
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    defaultTm = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize trust manager", e);
        }
        DEFAULT_TRUSTMANAGER = defaultTm;
    }

    private static final TrustManager[] TRUSTING = new TrustManager[] {
            new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return DEFAULT_TRUSTMANAGER.getAcceptedIssuers();
                }

                // Server certificate chains are verified by the platform trust manager.
                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    // Without a platform manager, every server chain is rejected.
                    if (DEFAULT_TRUSTMANAGER == null) {
                        throw new CertificateException("No trust manager available");
                    }
                    DEFAULT_TRUSTMANAGER.checkServerTrusted(certs, authType);
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    DEFAULT_TRUSTMANAGER.checkClientTrusted(chain, authType);
                }
            }
    };

    static {
        try {
            // Fixes the protocol to TLSv1.2 and makes this context the default for every
            // HttpsURLConnection in the process, not only this loader's. A failure is only logged,
            // and the previous default stays in place.
            final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, TRUSTING, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize SSL context", e);
        }
    }

}
