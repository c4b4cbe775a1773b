/*
 * Keeps one shared login token, renews it on a background thread once half its lifetime has
 * passed, and passes each new token to observers. setToken checks and stores a token, then starts
 * a thread that sleeps until the renewal point and runs RenewToken. RenewToken posts to the renew
 * endpoint on the host set with setUrl and hands the parsed reply to onTokenRefreshed, which
 * stores it and notifies observers added through the keyed addObserver. The token, host and cancel
 * flag are static, so every reference shares them.
 */
package com.dramevex.EZTVCommunicator.util;

import android.util.Log;

import com.dramevex.EZTVCommunicator.EZTVErrorException;
import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;
import com.dramevex.EZTVCommunicator.SyncBytesLoader;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager extends Observable {

    private final String TAG = this.getClass().getSimpleName();

    private static EZTVServerLoginToken token;
    private static String url;
    private static Boolean canceled = false;

    // observers registered by key, so re-registering a key replaces the previous observer
    HashMap<String, Observer> mObserverHashMap = new HashMap<>();

    /**
     * Singleton instance
     */
    private static TokenManager instance = null;

    /**
     * Hidden constructor for singleton
     */
    private TokenManager() {
    }

    /**
     * Creates or provides instance of TokenManager.
     *
     * @return Singleton instance of TokenManager
     */
    public static TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    public void setToken(EZTVServerLoginToken token) {

        // A null or invalid token clears the stored token and notifies observers with null, and no
        // renewal thread is started.
        if (token == null || !token.isValid()) {
            onTokenRefreshed(null);
            return;
        }

        this.token = token;
        canceled = false;
        scheduleRefreshToken();
    }

    /**
     * The result is used as a millisecond delay: the time left until expiration minus half the
     * lifetime. For example, a 3600 s lifetime with 3,600,000 ms left gives 3,600,000 − 1,800,000
     * = 1,800,000 ms. A token already past its half-life gives a negative value.
     */
    private long calculateSecondsToRefresh() {
        Calendar now = Calendar.getInstance();
        long nowInMills = now.getTimeInMillis();
        long remainingSecondsToExpire = token.getExpirationUTC() - nowInMills;
        long defaultExpire = token.getSecondsToExpire();
        long defaultRefresh = (defaultExpire/2) * 1000;

        return remainingSecondsToExpire - defaultRefresh;
    }

    private void scheduleRefreshToken() {
        long secondsUntilRenew = calculateSecondsToRefresh();
        // Thread.sleep rejects negative values, so a token past its renewal point is renewed at
        // once.
        final long delay = secondsUntilRenew >= 0 ?  secondsUntilRenew : 0;
        // Each call starts its own thread and does not stop a thread that is already sleeping;
        // only the cancel flag can make a pending run skip.
        Thread OktaRefreshThread = new Thread(() -> {
            try {
                    Thread.sleep(delay);
                    // The static token is read when the sleep ends, so the renewal uses whatever
                    // token is stored at that moment.
                    new RenewToken(token).run();
            } catch (Exception e) {
                // Any exception that RenewToken does not catch itself also lands here and is
                // logged with this message.
                Log.e(TAG, "Token refresh thread was interrupted");
            }
        });
        OktaRefreshThread.start();
        Log.e(TAG, "secondsUntilRenew :" + secondsUntilRenew);
    }

    /**
     * Only sets a flag. The next renewal run reads it, skips itself and clears it; a new token
     * clears it too.
     */
    public void cancelRefreshToken() {
        canceled = true;
    }

    private void onTokenRefreshed(EZTVServerLoginToken token) {
        this.token = token;
        // Observable notifies only while its changed flag is set, and notifyObservers clears the
        // flag again. Nothing here schedules another renewal; only setToken starts a thread.
        this.setChanged();
        notifyObservers(token);
    }

    /**
     * Registers an observer under a key, replacing any observer previously registered with that key.
     */
    public synchronized void addObserver(String uniqueKey, Observer observer) {
        if (mObserverHashMap.containsKey(uniqueKey)) {
            super.deleteObserver(mObserverHashMap.get(uniqueKey));
            mObserverHashMap.remove(uniqueKey);
        }
        mObserverHashMap.put(uniqueKey, observer);
        super.addObserver(observer);
    }

    public class RenewToken implements Runnable {
        EZTVServerLoginToken token;

        public RenewToken(EZTVServerLoginToken token) {
            this.token = token;
        }

        @Override
        public void run() {
            try {
                // The first run that sees the flag consumes it, so one cancel skips one renewal.
                if(canceled) {
                    canceled = false;
                    return;
                }
                // getUrl supplies only the host, so setUrl must have been called before this runs.
                URL u = new URL("https://" + getUrl() +"/EZTVWebAPI/api/v1/eztv/renew");
                SyncBytesLoader bytesLoader = new SyncBytesLoader(u, "{}");
                bytesLoader.setToken(token);
                byte[] response = bytesLoader.execute();
                Log.d(TAG, "Okta token refreshed");
                // The reply bytes are decoded as UTF-8 and parsed as JSON into the new token. The
                // failures caught below are only logged, which leaves the old token stored and
                // observers unnotified.
                EZTVServerLoginToken refreshToken = new EZTVServerLoginToken(new JSONObject(new String(response, ("UTF-8"))));

                onTokenRefreshed(refreshToken);
            } catch (MalformedURLException e) {
                Log.e(TAG, "Invalid url", e);
            } catch (EZTVErrorException e) {
                Log.e(TAG, "Error from eztv server", e);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UTF-8 encoding is unsupported", e);
            } catch (JSONException e) {
                Log.e(TAG, "Parsing of eztv token json failed", e);
            }
        }
    }
    public EZTVServerLoginToken getToken() { return token; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }
}
