/*
 * Plays one stream in a full-screen activity. The source, type, encryption and emergency text all
 * come from the launching Intent's extras. onCreate reads the extras, wires the views and records
 * a Play entry in the shared report; surfaceCreated then builds the player on the SurfaceView, and
 * onStarted starts the updateProgress Handler loop that polls position, duration and, for live
 * channels, streaming stats. Play, pause and stop share the playerPro instance and the
 * playerStopped flag, while picture-in-picture shows a single play or pause button whose tap comes
 * back as a local broadcast. onStop tears the player down and finishes, and onDestroy adds the
 * Stop entry and usage minutes to the report.
 */
package de.zenlaro.androidstreamplayer.mediaplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Rational;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dramevex.EZTVCommunicator.enums.ReportActions;
import com.dramevex.EZTVCommunicator.enums.ReportAssetTypes;
import com.dramevex.EZTVCommunicator.report.EZTVReport;
import com.dramevex.EZTVCommunicator.report.ResourceUsageReport;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.fragments.RefreshableListFragment;
import de.zenlaro.libEZTVPlayerPro.EZTVPlayerPro;
import de.zenlaro.libEZTVPlayerPro.EZTVPlayerPro.IllegalEZTVPlayerProStateException;
import de.zenlaro.libEZTVPlayerPro.exceptions.EZTVPlayerProMediaExtractionMessageException;
import de.zenlaro.libEZTVPlayerPro.util.EZTVPlayerProListener;
import de.zenlaro.libEZTVPlayerPro.util.EncryptionType;
import de.zenlaro.mediaextractor.GenericMediaExtractor.util.StreamingStats;
import de.zenlaro.util.ReportManager;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Gets player callbacks (start, size change, numbered messages, errors) through
 * EZTVPlayerProListener and surface lifecycle events through SurfaceHolder.Callback. The player
 * can only be created after surfaceCreated, because initMediaPlayer hands it the holder's Surface.
 */
public class VideoPlayerActivity extends Activity implements
        EZTVPlayerProListener, SurfaceHolder.Callback {
    /**
     * Intent extra keys that a launcher fills in. setIntentValues reads each of them, with -1 as
     * the default for the integer keys and false for the recording flag.
     */
    public static final String cENCRYPTION_PASSWORD = "encryptionPasswordString";
    public static final String cENCRYPTION_INITIALIZATION_VECTOR = "encryptionInitializationVectorString";
    public static final String cENCRYPTION_TYPE = "encryptionTypeInt";
    public static final String cEMERGENCY = "emergencyString";
    public static final String cSOURCE_ID = "sourceID";
    public static final String cSOURCE_NAME = "sourceName";
    public static final String cSOURCE_URL = "sourceUrlString";
    public static final String cFAILOVER_TIMEOUT = "failoverTimeout";
    public static final String cSOURCE_TYPE = "sourceType";
    public static final String cSOURCE_SDP = "sourceSdpString";
    public static final String cRECORDING_RUNNING = "recordingRunning";
    /**
     * Action and extra of the broadcast that a picture-in-picture button sends. The receiver
     * registered in onPictureInPictureModeChanged matches this action and switches on the extra's
     * value.
     */
    private static final String ACTION_MEDIA_CONTROL = "media_control";
    private static final String EXTRA_CONTROL_TYPE = "control_type";
    /**
     * Request codes keep the play and pause PendingIntents apart, because PendingIntent matching
     * ignores extras and would otherwise hand back an existing intent with its old control type.
     * The control types are the values the receiver switches on.
     */
    private static final int REQUEST_PLAY = 1;
    private static final int CONTROL_TYPE_PLAY = 1;
    private static final int REQUEST_PAUSE = 2;
    private static final int CONTROL_TYPE_PAUSE = 2;
    /**
     * Minimum gap between two refreshes of the stats overlay. updateProgress runs every 50 ms, but
     * updateStreamInfo skips its work until this much time has passed since the last refresh.
     */
    private static final long STREAM_INFO_UPDATE_PERIOD_MILLIS = 1000L;
    public static final String TAG = VideoPlayerActivity.class.getSimpleName();
    /**
     * Shell command run by fetch. With -d, logcat dumps the current log buffer with timestamps and
     * then exits, so reading its output reaches end of stream instead of blocking.
     */
    private static final String COMMAND = "logcat -d -v time";
    /**
     * While held, Wi-Fi multicast packets reach the app. Acquired in surfaceCreated and released
     * in onDestroy.
     */
    private WifiManager.MulticastLock mMulticastLock;
    private int mSourceId;
    private ReportAssetTypes mSourceType;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private String mEncryptionInitializationVector;
    private String mEncryptionPassword;
    private EncryptionType mEncryptionType;
    private String mEmergency;
    private String mSourceUrl;
    private String mSourceName;
    /**
     * True when the Intent marks a recording as still running. Together with mSourceType ==
     * Recording it makes the recording behave like a live channel: no seek bar, a "live" label and
     * no duration polling.
     */
    private boolean mRunning;
    private int mFailoverTimeout;
    private String mSourceSdp;
    private ImageButton mPlayButton;
    private ImageButton mRewindButton;
    private ImageButton mForwardButton;
    private SeekBar mSeekBar;
    private String mPlay;
    private String mPause;
    private Handler mUpdateProgressHandler;
    /**
     * Current fill-or-fit choice. onStart sets it to fit before onResume reads it, so
     * setScreenMode does not receive null from those lifecycle paths.
     */
    private ScreenMode mScreenMode;
    private AndroidStreamPlayerApplication mApplication;
    private TextView mDurationTextView;
    private TextView mCurrentPositionTextView;
    private TextView mEmergencyTextView;
    private View mStreamInfoBox;
    private TextView mStreamBandwidthTextView;
    private TextView mStreamSrtLatencyTextView;
    private TextView mStreamRttTextView;
    private TextView mStreamPacketLossTextView;
    private TextView mStreamE2eLatencyTextView;
    private TextView mStreamUDPConnectionTimeoutsTextView;
    private LinearLayout mStreamBandwidthBox;
    private LinearLayout mStreamSrtLatencyBox;
    private LinearLayout mStreamRttBox;
    private LinearLayout mStreamPacketLossBox;
    private LinearLayout mStreamE2eBox;
    private LinearLayout mStreamUDPConnectionTimeoutsBox;
    private ImageButton mScreenModeButton;
    private ImageButton mStreamInfoButton;
    private View mStreamInfoDetails;
    private ProgressBar mWaitIndicator;
    /**
     * The single player instance. It is created in initMediaPlayer, replaced when play() restarts
     * a stopped stream, and released and set to null in onStop. Most handlers call it without a
     * null check, so they rely on it existing while the activity is visible.
     */
    private EZTVPlayerPro playerPro;
    /**
     * Posted in place of updateProgress while the user drags the seek bar, so that position
     * polling does not move the thumb under the finger.
     */
    private Runnable mSeekPeriodically = new Runnable() {
        @Override
        public void run() {
            try {
                // Reschedules itself every 500 ms on the progress handler until
                // onStopTrackingTouch removes it; any exception is only logged.
                VideoPlayerActivity.this.mUpdateProgressHandler.postDelayed(this, 500L);
            } catch (Exception e) {
                Log.e(TAG, " " + e.getMessage());
            }
        }
    };
    /**
     * Set by setIntentValues for live channels whose URL is not http or https. initMediaPlayer
     * uses it to pick the low-latency constructor flag and to take the decoder buffer size from
     * preferences.
     */
    private boolean mLowLatancy = false;
    /**
     * Set when the player has been stopped rather than paused, either by stop() or by pause() on a
     * live channel. While true, updateProgress skips polling and play() rebuilds the player from
     * the source instead of resuming.
     */
    private boolean playerStopped = false;
    private View mMediaControlTopView;
    private View mMediaControlView;
    /**
     * Flipped by the info button to show or hide the details panel, which setElements hides at
     * startup.
     */
    private boolean mShowStreamDetails = false;
    /**
     * Time of the last stats refresh. It stays null until the first refresh, so the first call
     * always reaches the player.
     */
    private Date mLastStreamDetailsUpdate;
    /**
     * Mirror of the PiP state, kept current by onPictureInPictureModeChanged. onPause and onResume
     * query the platform method isInPictureInPictureMode() instead.
     */
    private boolean isInPictureInPictureMode = false;
    /**
     * One builder reused for every build(), so both the actions set in
     * updatePictureInPictureActions and the aspect ratio set in enterPipMode carry into later
     * params.
     */
    private final PictureInPictureParams.Builder mPictureInPictureParamsBuilder = new PictureInPictureParams.Builder();
    /**
     * Set once the activity has left picture-in-picture. finish() then also brings the app's
     * launcher task to the front after removing this task.
     */
    boolean mBackstackLost = false;
    /**
     * Non-null only while in picture-in-picture. It is registered on entering PiP and unregistered
     * on leaving; onDestroy unregisters it if it is still set.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Registered statically with EZTVPlayerPro in onCreate. It swaps the PiP button so a running
     * video offers pause and a stopped one offers play; play() and pause() also call it directly.
     */
    private EZTVPlayerPro.VideoListener mVideoListener = new EZTVPlayerPro.VideoListener() {
        @Override
        public void onVideoStarted() {
            updatePictureInPictureActions(R.drawable.pause, mPause, CONTROL_TYPE_PAUSE, REQUEST_PAUSE);
        }

        @Override
        public void onVideoStopped() {
            updatePictureInPictureActions(R.drawable.play, mPlay, CONTROL_TYPE_PLAY, REQUEST_PLAY);
        }
    };
    /**
     * Fetched from the application in initElements. The report taken from it gets a Play entry
     * there, and in onDestroy a Stop entry plus resource usage before it is handed back through
     * addReport.
     */
    private ReportManager reportManager;
    private EZTVReport eztvReport;
    /**
     * Set in initElements when the Play entry is recorded; onDestroy measures usage minutes from
     * it.
     */
    private Date startDate;

    /**
     * Replaces the PiP actions with one button built from the given icon, title and control type,
     * and publishes the params straight away. For example, onVideoStarted passes the pause icon,
     * CONTROL_TYPE_PAUSE and REQUEST_PAUSE, so tapping the button broadcasts control_type 2 and
     * the receiver calls pause().
     */
    void updatePictureInPictureActions(
            int iconId, String title, int controlType, int requestCode
    ) {
        final ArrayList<RemoteAction> actions = new ArrayList<>();

        // Implicit broadcast wrapped with FLAG_IMMUTABLE. Without FLAG_UPDATE_CURRENT an existing
        // matching PendingIntent keeps its first extras, which is why each control type gets its
        // own request code.
        final PendingIntent intent =
                PendingIntent.getBroadcast(
                        this,
                        requestCode,
                        new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, controlType),
                        PendingIntent.FLAG_IMMUTABLE);
        final Icon icon = Icon.createWithResource(this, iconId);
        actions.add(new RemoteAction(icon, title, title, intent));

        mPictureInPictureParamsBuilder.setActions(actions);

        // setPictureInPictureParams updates an active PiP window at once; otherwise the params are
        // kept for the next enter.
        setPictureInPictureParams(mPictureInPictureParamsBuilder.build());

        // While in PiP the surface is switched to fill mode so the small window is covered.
        // Outside PiP the current mode is left as it is.
        if (isInPictureInPictureMode) {
            setScreenMode(ScreenMode.ScreenModeFillAspect);
        }

    }

    /**
     * Fill scales the video to cover the usable display, cropping the overflow. Fit scales it to
     * lie entirely inside, leaving bars. setScreenMode computes the sizes for both.
     */
    private enum ScreenMode {
        ScreenModeFillAspect,
        ScreenModeFitAspect,
    }

    /**
     * Refreshes the six stats rows from the player at most once per
     * STREAM_INFO_UPDATE_PERIOD_MILLIS. Each value becomes a formatted string or "-", and "-"
     * hides its row; the info button is shown only when at least one row has a value.
     * updateProgress calls this only for channels.
     */
    private void updateStreamInfo() {
        try {
            // With updateProgress firing every 50 ms, about twenty calls fall through this test
            // for each one that actually queries the player.
            if (mLastStreamDetailsUpdate == null || (new Date().getTime() - mLastStreamDetailsUpdate.getTime()) > STREAM_INFO_UPDATE_PERIOD_MILLIS) {

                int fieldsUpdated = 0;

                // getStreamingStats may throw IllegalEZTVPlayerProStateException. It is caught at
                // the end of the method, so a failed stats read leaves the rows as they were.
                StreamingStats stats = playerPro.getStreamingStats();

                // Values of zero or less count as unavailable and become "-", which hides the row.
                // Decimals use the default locale's grouping and separator; for example, 1234.5
                // becomes "1,234.50" in an English locale.
                String bandwidth = stats.bw > 0 ? String.format(Locale.getDefault(), "%,.2f", stats.bw) : "-";
                String srtLatency = stats.latency > 0 ? Long.toString(stats.latency) : "-";

                // End-to-end latency is corrected by the application's NTP time offset. For
                // example, e2e_latency 850 with offset 200 shows "650". A result of zero or less,
                // or a raw value of Long.MIN_VALUE, shows "-".
                long timeOffset = mApplication.getNtpTimeOffset();
                long e2e = stats.e2e_latency - timeOffset;
                String e2eLatency = e2e > 0 && stats.e2e_latency != Long.MIN_VALUE ? Long.toString(e2e) : "-";

                // The loss rate is a fraction shown as a percentage, so 0.0125 shows "1.25". A
                // zero rate shows "0.00" when an SRT latency value is present, keeping the row
                // visible, and "-" otherwise.
                String packetLossRate = stats.packet_loss_rate > 0 ? String.format(Locale.getDefault(), "%,.2f", stats.packet_loss_rate * 100) : (srtLatency.equals("-") ? "-" : "0.00");
                String rttRate = stats.rtt > 0 ? String.format(Locale.getDefault(), "%,.2f", stats.rtt) : "-";
                String udpConnectionTimeouts = stats.udpConnectionTimeouts > 0 ? Long.toString(stats.udpConnectionTimeouts) : "-";

                fieldsUpdated += updateStatsField(mStreamBandwidthTextView, mStreamBandwidthBox, bandwidth);
                fieldsUpdated += updateStatsField(mStreamSrtLatencyTextView, mStreamSrtLatencyBox, srtLatency);
                fieldsUpdated += updateStatsField(mStreamRttTextView, mStreamRttBox, rttRate);
                fieldsUpdated += updateStatsField(mStreamPacketLossTextView, mStreamPacketLossBox, packetLossRate);
                fieldsUpdated += updateStatsField(mStreamE2eLatencyTextView, mStreamE2eBox, e2eLatency);
                fieldsUpdated += updateStatsField(mStreamUDPConnectionTimeoutsTextView, mStreamUDPConnectionTimeoutsBox, udpConnectionTimeouts);

                // INVISIBLE rather than GONE keeps the button's space in the layout, so the
                // surrounding views do not shift when stats appear.
                mStreamInfoButton.setVisibility(fieldsUpdated > 0 ? View.VISIBLE : View.INVISIBLE);

                // The timestamp is only stored after a successful refresh. If the player throws
                // earlier, the next call tries again instead of waiting a full period.
                mLastStreamDetailsUpdate = new Date();
            }
        } catch (IllegalEZTVPlayerProStateException ex) {
            Log.e(TAG, "Failed to get streaming stat information", ex);
        }
    }

    /**
     * Returns 1 when the row is shown with its value and 0 when "-" hides it, so updateStreamInfo
     * can count the visible rows by summing the results.
     */
    private int updateStatsField(TextView textView, LinearLayout box, String valueAsString) {
        int retVal = 0;
        if (valueAsString.equals("-")) {
            box.setVisibility(View.GONE);
        } else {
            box.setVisibility(View.VISIBLE);
            textView.setText(valueAsString);
            retVal++;
        }
        return retVal;
    }


    /**
     * Copies the output of the logcat command into out in 2048-byte chunks until end of stream.
     * The input is closed and out is flushed in every case, and out is closed only when close is
     * true. Errors while closing or flushing are swallowed; errors from exec or reading propagate
     * after that cleanup.
     */
    public static void fetch(OutputStream out, boolean close) throws IOException {
        byte[] buf = new byte[2048];
        int bytesRead;
        InputStream in = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(COMMAND);
            in = process.getInputStream();
            while (-1 != (bytesRead = in.read(buf))) {
                out.write(buf, 0, bytesRead);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ee) {
                }
            }
            if (out != null) {
                try {
                    out.flush();
                    if (close) {
                        out.close();
                    }
                } catch (IOException ee2) {
                }
            }
        }
    }

    /**
     * Opens the file for writing, truncating any existing content, and passes close=true so the
     * stream is closed when the copy finishes.
     */
    public static void fetch(File file) throws IOException {
        fetch(new FileOutputStream(file), true);
    }

    /**
     * The layout must be set before initElements looks up views. setIntentValues must run before
     * initElements, because setElements and the Play report entry depend on mSourceType, mRunning
     * and mEmergency.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the activity to the orientation the device has right now, so the screen does not
        // rotate during playback.
        this.setRequestedOrientation(this.getCurrentOrientation());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mMulticastLock = wifi.createMulticastLock("unmote");
        // Without reference counting, one release in onDestroy undoes any number of acquires made
        // by repeated surfaceCreated calls.
        mMulticastLock.setReferenceCounted(false);

        this.mApplication = (AndroidStreamPlayerApplication) this.getApplication();
        this.mPlay = "play";
        this.mPause = "pause";

        this.setContentView(R.layout.activity_video_player);
        this.setIntentValues();
        this.initElements();

        // The listener is registered on the EZTVPlayerPro class rather than on an instance, so it
        // is in place before initMediaPlayer creates any player.
        EZTVPlayerPro.setVideoListener(mVideoListener);

        try {
            // The spinner stays until onMessage receives code 110 or a seek-bar drag ends.
            mWaitIndicator.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "WaitIndicator Error: " + e.getMessage());
        }
    }

    /**
     * Every start resets to fit mode, hides the system UI and disables the seek bar. onMessage
     * re-enables the seek bar when the player reports code 303 and says the stream is seekable.
     */
    @Override
    protected void onStart() {
        super.onStart();

        setScreenMode(ScreenMode.ScreenModeFitAspect);
        getWindow().getDecorView().setSystemUiVisibility(View.INVISIBLE);


        this.mSeekBar.setEnabled(false);
    }

    /**
     * Outside picture-in-picture, leaving the foreground pauses playback; pause() stops a live
     * channel instead. In PiP, playback continues in the small window.
     */
    @Override
    public void onPause() {
        Log.e(TAG, "! onPause() !");
        super.onPause();
        if (!isInPictureInPictureMode()) {
            if (this.playerPro != null) {
                pause();
            }
        }
    }

    /**
     * The stored mode is applied first, then fit is forced when not in PiP. In PiP the stored mode
     * stays, which updatePictureInPictureActions will have set to fill.
     */
    @Override
    public void onResume() {
        super.onResume();
        setScreenMode(mScreenMode);

        if (!isInPictureInPictureMode()) {
            setScreenMode(ScreenMode.ScreenModeFitAspect);
        }
    }

    /**
     * Any stop ends the activity: the player is stopped and released, the progress loop is removed
     * and finish() is called. The finally block runs this cleanup even when stop() throws.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            if (this.playerPro != null) {
                this.playerPro.stop();
            }
        } finally {
            if (this.mUpdateProgressHandler != null) {
                this.mUpdateProgressHandler.removeCallbacks(this.updateProgress);
            }
            if (this.playerPro != null) {
                this.playerPro.release();
                this.playerPro = null;
            }
            finish();
        }
    }

    /**
     * Releases the multicast lock and any PiP receiver, then files the report. Usage is recorded
     * in whole minutes, truncated by TimeUnit.convert; for example, 150000 ms since startDate
     * gives 2.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMulticastLock.release();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        eztvReport.addActivity(new com.dramevex.EZTVCommunicator.report.Activity(ReportActions.Stop, mSourceType, mSourceName));
        eztvReport.addResourceUsage(new ResourceUsageReport(mSourceId, mSourceType, TimeUnit.MINUTES.convert(new Date().getTime() - startDate.getTime(), TimeUnit.MILLISECONDS)));
        reportManager.addReport(eztvReport);
    }

    @Override
    public void onDecoderBufferMsChanged(int maximalMs) {
    }

    /**
     * The multicast lock is acquired before the player is built, so multicast packets are received
     * from the start. Only the activity's own holder triggers player creation.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mMulticastLock.acquire();
        if (holder == this.mSurfaceHolder) {
            this.initMediaPlayer(holder, this.mSourceUrl, this.mSourceSdp);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format, int width, int height) {
    }

    /**
     * A non-null error closes the player screen, shows a toast with the message mapped by
     * getErrorMsg, and dumps logcat to a file. A null error is only logged.
     */
    @Override
    public void onError(Exception e) {
        if (e != null) {
            Log.e(TAG, "Error: " + e.getMessage());
            this.finish();
            Toast.makeText(this, this.getErrorMsg(e.getMessage()),
                    Toast.LENGTH_LONG).show();
            // The dump runs after the Log.e above, so the file contains this error's log line.
            writeLogFile();
        } else
            Log.e(TAG, "Error: null");
    }

    /**
     * Handles numbered player messages. 303, which getErrorMsg maps to isSeekableChanged, enables
     * or disables the seek bar, rewind and forward from isSeekable(). 111 stops playback and, in
     * PiP, switches the button to play. 110, mapped to streamStarted, hides the wait spinner.
     * Other codes are only logged.
     */
    @Override
    public void onMessage(EZTVPlayerProMediaExtractionMessageException e) {
        int messageNo = e.getMessageCode();
        Log.e(TAG, "onMessage Message: " + e.getMessage() + " :" + messageNo);
        if (messageNo == 303) {
            if (this.playerPro.isSeekable()) {
                this.mSeekBar.setEnabled(true);
                this.mRewindButton.setEnabled(true);
                this.mForwardButton.setEnabled(true);
            } else {
                this.mSeekBar.setEnabled(false);
                this.mRewindButton.setEnabled(false);
                this.mForwardButton.setEnabled(false);
            }
        } else if (messageNo == 111) {
            stop();
            if (isInPictureInPictureMode) {
                updatePictureInPictureActions(R.drawable.play, this.mPlay, CONTROL_TYPE_PLAY,
                        REQUEST_PLAY);
            }
        } else if (messageNo == 110) {
            this.mWaitIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes a logcat dump into a CrashReports folder under external storage, named log_ plus a
     * yyyyMMdd_hhmmss timestamp with a .txt extension. The folder is created when missing, and any
     * failure is only logged.
     */
    private void writeLogFile() {
        try {
            File myDir = new File(Environment
                    .getExternalStorageDirectory() + "/CrashReports");

            if (myDir.exists() || myDir.mkdir()) {
                // Locale.ENGLISH keeps the digits in the file name ASCII whatever the device
                // locale is.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss", Locale.ENGLISH);
                String pictureName = "log_" + sdf.format(new Date());

                File outputLogFile = new File(myDir, pictureName + ".txt");
                fetch(outputLogFile);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Maps the numeric code before the first colon of an error message to a localized string. For
     * example, "404:..." or plain "404" gives Not_Found. A null message, a non-numeric prefix, or
     * a code not listed falls through to Stream_Not_Available.
     */
    private String getErrorMsg(String errorMsg) {
        try {
            String[] ex = errorMsg.split(":");

            // parseInt rejects leading spaces and empty text, so " 404:..." is not recognized and
            // ends in the generic message.
            int code = Integer.parseInt(ex[0]);

            if (code == 110) return this.getResources().getString(R.string.streamStarted);
            else if (code == 303) return this.getResources().getString(R.string.isSeekableChanged);
            else switch (code) {
                case 404:
                    return this.getResources().getString(R.string.Not_Found);
                case 405:
                    return this.getResources().getString(R.string.Unsupported_Stream_Type);
                case 406:
                    return this.getResources().getString(R.string.Unknown_Protocol_Type);
                case 407:
                    return this.getResources().getString(R.string.Empty_Stream_Address);
                case 408:
                    return this.getResources().getString(R.string.Failed_To_Get_HLSData);
                case 501:
                    return this.getResources().getString(R.string.Seek_Failed);
                case 502:
                    return this.getResources().getString(R.string.Unknown_Demuxer_type);
                case 503:
                    return this.getResources().getString(R.string.Failed_To_Get_ExtraData);
                case 504:
                    return this.getResources().getString(R.string.Udp_Connections_Timeouts);
            }
        } catch (Exception e) {
            Log.d(TAG, "can not parse: " + errorMsg);
        }
        // Reached both by codes missing from the switch and by any failure to split or parse the
        // message.
        return this.getResources().getString(R.string.Stream_Not_Available);
    }

    /**
     * Reapplies the current screen mode so the surface size follows the new video dimensions.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        Log.d(TAG, "onVideoSizeChanged: " + width + " height: " + height);
        setScreenMode(this.mScreenMode);
    }

    /**
     * Runs when playback starts. For on-demand content (anything but a channel or a still-running
     * recording) it sets the seek bar range and duration text in milliseconds. It then sizes the
     * surface and starts the updateProgress loop.
     */
    @Override
    public void onStarted() {
        // Live sources have no fixed duration, so getDuration is only read when the source is
        // neither a channel nor a running recording.
        if (this.mSourceType != ReportAssetTypes.Channel && (this.mSourceType != ReportAssetTypes.Recording || !this.mRunning)) {
            try {
                long totalDuration = this.playerPro.getDuration();
                this.mSeekBar.setMax((int) totalDuration);
                this.mDurationTextView.setText(this.getMilliToString(totalDuration, totalDuration));
            } catch (IllegalEZTVPlayerProStateException e) {
                Log.e(TAG, " " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Generic Exception in onStarted", e);
            }
        }
        try {
            this.setSufaceSize();
        } catch (Exception e1) {
            Log.e(TAG, " " + e1.getMessage());
        }

        // From here on, updateProgress posts itself every 50 ms until onStop or a seek-bar drag
        // removes it.
        this.mUpdateProgressHandler.post(this.updateProgress);
    }

    /**
     * Fits the video inside the full display, centred. For example, a 1920x1080 display with
     * 640x480 video gives displayRatio 1.78 > videoRatio 1.33, so the surface becomes 1080 * 1.33
     * = 1440 wide and 1080 high. Unlike setScreenMode, this does not subtract the status bar
     * height.
     */
    private void setSufaceSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int displayWidth = size.x;
        int displayHeight = size.y;

        int videoWidth = playerPro.getVideoWidth();
        int videoHeight = playerPro.getVideoHeight();

        double displayRatio = (double) displayWidth / (double) displayHeight;
        double videoRatio = (double) videoWidth / (double) videoHeight;

        // The display is relatively narrower than the video: the surface takes the full width with
        // a reduced height, leaving bars above and below.
        if (displayRatio < videoRatio) {
            Log.d(TAG, "displayRatio < videoRatio");
            int height = (int) (displayWidth / videoRatio);
            Log.d(TAG, "width: " + displayWidth + " height: " + height);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth, height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mSurfaceView.setLayoutParams(params);

        } else if (displayRatio == videoRatio) {
            Log.d(TAG, "displayRatio == videoRatio");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth, displayHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mSurfaceView.setLayoutParams(params);

        } else {
            // The display is relatively wider than the video: the surface takes the full height
            // with a reduced width, leaving bars at the sides.
            Log.d(TAG, "displayRatio > videoRatio");
            int width = (int) (displayHeight * videoRatio);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, displayHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            mSurfaceView.setLayoutParams(params);
        }
    }

    /**
     * Copies the Intent extras into fields and derives mSourceType, which drives both the report
     * entries and the live-or-on-demand layout. Must run before initElements.
     */
    private void setIntentValues() {
        Intent intent = this.getIntent();

        this.mSourceId = intent.getIntExtra(cSOURCE_ID, -1);
        this.mSourceName = intent.getStringExtra(cSOURCE_NAME);
        this.mSourceUrl = intent.getStringExtra(cSOURCE_URL);
        this.mFailoverTimeout = intent.getIntExtra(cFAILOVER_TIMEOUT, -1);
        this.mSourceSdp = intent.getStringExtra(cSOURCE_SDP);
        this.mEncryptionInitializationVector = intent.getStringExtra(cENCRYPTION_INITIALIZATION_VECTOR);
        this.mEncryptionPassword = intent.getStringExtra(cENCRYPTION_PASSWORD);
        // When the extra is missing, -1 is passed to EncryptionType.getEncryptionType.
        this.mEncryptionType = EncryptionType.getEncryptionType(intent.getIntExtra(cENCRYPTION_TYPE, -1));
        this.mEmergency = intent.getStringExtra(cEMERGENCY);
        this.mRunning = intent.getBooleanExtra(cRECORDING_RUNNING, false);
        // The source type travels as an enum name string. A name that is not a VideoType constant
        // makes valueOf throw IllegalArgumentException.
        VideoPlayerActivityHelper.VideoType sourceType = intent.getStringExtra(cSOURCE_TYPE) == null ? null : VideoPlayerActivityHelper.VideoType.valueOf(intent.getStringExtra(cSOURCE_TYPE));
        if (sourceType == VideoPlayerActivityHelper.VideoType.LIVE_CHANNEL && !mSourceUrl.startsWith("http://") && !mSourceUrl.startsWith("https://"))
            mLowLatancy = true;
        // Maps the video type to the report's asset type; channel recordings and PVR both become
        // Recording. A null result makes every later live test fail, so such a source is handled
        // as on-demand.
        if (sourceType != null) {
            switch (sourceType) {
                case ASSET:
                    mSourceType = ReportAssetTypes.VOD;
                    break;
                case LIVE_CHANNEL:
                    mSourceType = ReportAssetTypes.Channel;
                    break;
                case CHANNEL_RECORDINGS:
                case PVR:
                    mSourceType = ReportAssetTypes.Recording;
                    break;
                case RECORDING_SEGMENTS:
                    mSourceType = ReportAssetTypes.RecordingSegment;
                    break;
                default:
                    mSourceType = null;
            }
        } else {
            mSourceType = null;
        }
    }

    /**
     * Looks up views, attaches listeners and registers the surface callback. It then applies the
     * per-source layout and records the Play report entry stamped with startDate.
     */
    private void initElements() {
        Log.d(TAG, "Init Elements");
        mMediaControlView = findViewById(R.id.videoPlayerControlsView);
        mMediaControlTopView = findViewById(R.id.videoPlayerControlsViewTop);
        ImageButton closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mStreamInfoButton = findViewById(R.id.info_button);
        mStreamInfoBox = findViewById(R.id.streamInfoBox);
        mStreamInfoDetails = findViewById(R.id.streamInfoDetails);
        mStreamBandwidthTextView = findViewById(R.id.streamBandwidthValue);
        mStreamBandwidthBox = findViewById(R.id.streamBandwidthBox);
        mStreamSrtLatencyTextView = findViewById(R.id.streamSrtLatencyValue);
        mStreamSrtLatencyBox = findViewById(R.id.streamSrtLatencyBox);
        mStreamRttTextView = findViewById(R.id.streamRttValue);
        mStreamRttBox = findViewById(R.id.streamRttBox);
        mStreamPacketLossTextView = findViewById(R.id.streamPacketLossValue);
        mStreamPacketLossBox = findViewById(R.id.streamPacketLossBox);
        mStreamE2eLatencyTextView = findViewById(R.id.streamEnd2EndLatency);
        mStreamE2eBox = findViewById(R.id.streamEnd2EndLatencyBox);
        mStreamUDPConnectionTimeoutsTextView = findViewById(R.id.streamUDPConnectionTimeouts);
        mStreamUDPConnectionTimeoutsBox = findViewById(R.id.streamUDPConnectionTimeoutsBox);
        this.mPlayButton = findViewById(R.id.videoPlayerPlayButton);
        // Chooses from the player state: when the player is neither paused nor stopped it pauses,
        // otherwise it plays. The icon is set before the call and shows the action the next tap
        // will take.
        this.mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerPro.getPlayerState() != EZTVPlayerPro.PlayerState.PAUSE && !playerStopped) {
                    mPlayButton.setImageResource(android.R.drawable.ic_media_play);
                    pause();
                } else {
                    mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
                    play();
                }
            }
        });
        this.mRewindButton = findViewById(R.id.videoPlayerRewButton);
        // Rewind and forward jump 5000 ms from the current position, so 62000 becomes 57000 or
        // 67000. They move the seek bar and position text to the target without waiting for the
        // player.
        this.mRewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "rewind");
                long mCurrentPosition;
                try {
                    mCurrentPosition = playerPro.getCurrentPosition() - 5000L;
                    playerPro.seek(mCurrentPosition);
                    mSeekBar.setProgress((int) mCurrentPosition);
                    VideoPlayerActivity.this.mCurrentPositionTextView.setText(getMilliToString(mCurrentPosition, playerPro.getDuration()));
                } catch (IllegalEZTVPlayerProStateException e) {
                    Log.e(TAG, " " + e.getMessage());
                }
            }
        });
        this.mForwardButton = findViewById(R.id.videoPlayerFFButton);
        this.mForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "forward");
                long mCurrentPosition;
                try {
                    mCurrentPosition = playerPro.getCurrentPosition() + 5000L;
                    playerPro.seek(mCurrentPosition);
                    mSeekBar.setProgress((int) mCurrentPosition);
                    VideoPlayerActivity.this.mCurrentPositionTextView.setText(getMilliToString(mCurrentPosition, playerPro.getDuration()));
                } catch (IllegalEZTVPlayerProStateException e) {
                    Log.e(TAG, " " + e.getMessage());
                }
            }
        });
        this.mScreenModeButton = findViewById(R.id.resizeViewButton);
        this.mScreenModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleScreen();
            }
        });
        this.mDurationTextView = findViewById(R.id.videoPlayerDurationTextView);
        this.mCurrentPositionTextView = findViewById(R.id.videoPlayerCurrentPositionTextView);
        this.mEmergencyTextView = findViewById(R.id.emergencyTextView);
        this.mWaitIndicator = findViewById(R.id.progressBar);
        this.mUpdateProgressHandler = new Handler();
        this.mSeekBar = findViewById(R.id.videoPlayerSeekBar);
        // Dragging swaps the progress loop for mSeekPeriodically, so polling does not fight the
        // finger. Releasing seeks to the chosen millisecond and restarts the loop.
        this.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The progress is passed as both time and reference. Values of an hour or more
                // therefore show hh:mm and shorter ones mm:ss; for example, 125000 shows "02:05".
                mCurrentPositionTextView.setText(getMilliToString(progress, progress));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStartTrackingTouch");
                try {
                    mWaitIndicator.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e(TAG, "Error in WaitIndicator ", e);
                }
                if (mUpdateProgressHandler != null) {
                    mUpdateProgressHandler.removeCallbacks(updateProgress);
                    mUpdateProgressHandler.post(mSeekPeriodically);
                }
            }

            // The seek target is the bar's progress in milliseconds, since onStarted and
            // updateProgress set its max to the duration in milliseconds. A failed seek is only
            // logged, and the loop restarts either way.
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch");
                Log.d(TAG, "Seek to " + seekBar.getProgress());
                try {
                    playerPro.seek(seekBar.getProgress());
                } catch (IllegalEZTVPlayerProStateException e) {
                    Log.e(TAG, "Seek failed", e);
                }
                VideoPlayerActivity.this.mUpdateProgressHandler.post(updateProgress);
                mUpdateProgressHandler.removeCallbacks(mSeekPeriodically);
                Log.d(TAG, "Seek done");
                mWaitIndicator.setVisibility(View.INVISIBLE);
            }
        });
        this.mSurfaceView = findViewById(R.id.videoPlayerSurfaceView);
        this.mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
        // Tapping the video shows or hides the control bars through toggleInterface.
        this.mSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleInterface();
            }
        });
        this.mSurfaceHolder = this.mSurfaceView.getHolder();
        this.mSurfaceHolder.addCallback(this);
        // With setSizeFromLayout, the surface buffer follows the view's layout size, which
        // setScreenMode and setSufaceSize change.
        this.mSurfaceHolder.setSizeFromLayout();

        // Stays hidden until updateStreamInfo finds at least one stat value.
        mStreamInfoButton.setVisibility(View.INVISIBLE);
        mStreamInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowStreamDetails = !mShowStreamDetails;
                mStreamInfoDetails.setVisibility(mShowStreamDetails ? View.VISIBLE : View.INVISIBLE);
            }
        });
        this.setElements();
        if (reportManager == null) {
            reportManager = mApplication.getReportManager();
        }
        // Because startDate is taken here, the usage reported in onDestroy counts from view setup
        // rather than from the first frame.
        startDate = new Date();
        eztvReport = reportManager.getEZTVReport();

        eztvReport.addActivity(new com.dramevex.EZTVCommunicator.report.Activity(startDate, ReportActions.Play, mSourceType, mSourceName));
    }

    /**
     * Moves to the front the first of this app's tasks whose base Intent carries the LAUNCHER
     * category; tasks without categories are skipped. finish() uses it after a PiP session.
     */
    public void navToLauncherTask(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        for(ActivityManager.AppTask task: tasks) {
            Intent base = task.getTaskInfo().baseIntent;
            Set<String> categories = base.getCategories();
            if (categories != null) {
                if (categories.contains(Intent.CATEGORY_LAUNCHER)) {
                    // activity has launcher category
                    task.moveToFront();
                    break;
                }
            }
        }
    }

    /**
     * Enters picture-in-picture when a player exists. The aspect ratio is taken from the video
     * size when both dimensions are non-zero; otherwise the builder keeps any earlier ratio.
     */
    void enterPipMode() {
        if (playerPro == null) {
            return;
        }
            if (playerPro.getVideoWidth() != 0 && playerPro.getVideoHeight() != 0) {
                Rational aspectRatio =
                        new Rational(playerPro.getVideoWidth(), playerPro.getVideoHeight());
                mPictureInPictureParamsBuilder.setAspectRatio(aspectRatio).build();
            }
            enterPictureInPictureMode(mPictureInPictureParamsBuilder.build());
    }

    /**
     * Called when the user leaves the activity, for example with Home. The activity then goes into
     * PiP, and onPause keeps playback running there.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
            enterPipMode();
    }

    /**
     * Adapts the layout to PiP. On entering, the controls and top bar are hidden; for live sources
     * the seek bar is hidden and the "live" duration text becomes a grey rounded badge. A receiver
     * for the PiP button is also registered. On leaving, the receiver is removed, the normal
     * controls return and mBackstackLost is set.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        this.isInPictureInPictureMode = isInPictureInPictureMode;
        GradientDrawable gradientDrawable = new GradientDrawable();
        if (isInPictureInPictureMode) {
            // RefreshableListFragment is told the PiP state through a static flag.
            RefreshableListFragment.setPipCheck(true);
            findViewById(R.id.videoPlayerControlsView).setBackgroundColor(Color.TRANSPARENT);
            findViewById(R.id.videoPlayerSeekBar).setVisibility(View.VISIBLE);
            findViewById(R.id.videoPlayerDurationTextView).setVisibility(View.GONE);
            findViewById(R.id.videoPlayerCurrentPositionTextView).setVisibility(View.GONE);
            findViewById(R.id.resizeViewButton).setVisibility(View.GONE);
            findViewById(R.id.videoPlayerFFButton).setVisibility(View.GONE);
            findViewById(R.id.videoPlayerPlayButton).setVisibility(View.GONE);
            findViewById(R.id.videoPlayerRewButton).setVisibility(View.GONE);
            findViewById(R.id.videoPlayerControlsViewTop).setVisibility(View.GONE);

            // Live test used throughout: a channel, or a recording that is still running. && binds
            // tighter than ||, so this reads Channel || (Recording && mRunning).
            if (mSourceType == ReportAssetTypes.Channel ||
                    mSourceType == ReportAssetTypes.Recording && mRunning) {
                findViewById(R.id.videoPlayerSeekBar).setVisibility(View.GONE);
                findViewById(R.id.videoPlayerDurationTextView).setVisibility(View.VISIBLE);
                gradientDrawable.setColor(Color.rgb(95, 95, 95));
                gradientDrawable.setCornerRadius(7);
                gradientDrawable.setPadding(5, 0, 5, 1);
                mDurationTextView.setBackground(gradientDrawable);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mDurationTextView.getLayoutParams();
                layoutParams.leftMargin = 20;
                layoutParams.bottomMargin = 45;
                mDurationTextView.setLayoutParams(layoutParams);
            }

                // Ignores anything but ACTION_MEDIA_CONTROL and maps the control_type extra to
                // play() or pause(). A missing extra reads as 0 and does nothing.
                mReceiver =
                        new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (intent == null
                                        || !ACTION_MEDIA_CONTROL.equals(intent.getAction())) {
                                    return;
                                }

                                final int controlType =
                                        intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
                                switch (controlType) {
                                    case CONTROL_TYPE_PLAY:
                                        play();
                                        break;

                                    case CONTROL_TYPE_PAUSE:
                                        pause();
                                        break;
                                }
                            }
                        };

                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent under the app's own
                // identity, which includes the PendingIntent built in
                // updatePictureInPictureActions.
                registerReceiver(mReceiver, new IntentFilter(ACTION_MEDIA_CONTROL),
                        Context.RECEIVER_NOT_EXPORTED);
        } else {
            RefreshableListFragment.setPipCheck(false);
            // Set whenever PiP ends, whether the window returns to full screen or is closed, so
            // the next finish() also brings the launcher task forward.
            mBackstackLost = true;
            unregisterReceiver(mReceiver);
            mReceiver = null;
            findViewById(R.id.videoPlayerControlsView).setVisibility(View.VISIBLE);
            findViewById(R.id.videoPlayerControlsView).setBackgroundColor(Color.argb(50,49,49,49));
            findViewById(R.id.videoPlayerSeekBar).setVisibility(View.VISIBLE);
            findViewById(R.id.videoPlayerDurationTextView).setVisibility(View.VISIBLE);
            findViewById(R.id.videoPlayerCurrentPositionTextView).setVisibility(View.VISIBLE);
            findViewById(R.id.resizeViewButton).setVisibility(View.VISIBLE);
            // Rewind and forward stay hidden on return, as setElements left them.
            findViewById(R.id.videoPlayerFFButton).setVisibility(View.GONE);
            findViewById(R.id.videoPlayerPlayButton).setVisibility(View.VISIBLE);
            findViewById(R.id.videoPlayerRewButton).setVisibility(View.GONE);
            findViewById(R.id.videoPlayerControlsViewTop).setVisibility(View.VISIBLE);

            // For live sources this undoes the PiP badge: even 30-pixel margins and no background,
            // with the seek bar invisible again.
            if (mSourceType == ReportAssetTypes.Channel ||
                    mSourceType == ReportAssetTypes.Recording && mRunning) {
                findViewById(R.id.videoPlayerSeekBar).setVisibility(View.INVISIBLE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mDurationTextView.getLayoutParams();
                layoutParams.leftMargin = 30;
                layoutParams.bottomMargin = 30;
                layoutParams.topMargin = 30;
                layoutParams.rightMargin = 30;
                mDurationTextView.setLayoutParams(layoutParams);
                mDurationTextView.setBackground(null);
            }

        }
    }

    /**
     * Always finishes and removes this task. After a PiP session it then brings the app's launcher
     * task to the front.
     */
    @Override public void finish() {

        if (mBackstackLost) {
            finishAndRemoveTask();
            navToLauncherTask(getApplicationContext());
        } else {
            finishAndRemoveTask();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Player teardown is done in onStop()
    }

    /**
     * Shows both control bars when the bottom bar is hidden, and hides both otherwise. With an
     * emergency message the top bar stays hidden and the bottom bar hides itself again after 5000
     * ms. Hiding also sets full-screen low-profile system UI and reapplies the screen mode for the
     * changed window.
     */
    private void toggleInterface(){
        if(mMediaControlView.getVisibility() != View.VISIBLE) {
            if (mEmergency == null || mEmergency.isEmpty()) {
                mMediaControlView.setVisibility(View.VISIBLE);
                mMediaControlTopView.setVisibility(View.VISIBLE);
            } else {
                mMediaControlTopView.setVisibility(View.GONE);
                mMediaControlView.setVisibility(View.VISIBLE);
                mMediaControlView.postDelayed(() -> mMediaControlView.setVisibility(View.GONE), 5000);
            }
            getWindow().getDecorView().setSystemUiVisibility(View.INVISIBLE);
        } else {
            mMediaControlView.setVisibility(View.GONE);
            mMediaControlTopView.setVisibility(View.GONE);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            setScreenMode(mScreenMode);
        }

    }

    /**
     * Back is ignored while an emergency message is set. The close button also goes through this
     * method, so neither closes the player while the message is shown.
     */
    @Override
    public void onBackPressed() {
        if (mEmergency == null || mEmergency.isEmpty()) {
            super.onBackPressed();
        }
    }

    /**
     * Applies the per-source layout once at setup. Live sources get the "live" label and the stats
     * box instead of the seek bar, while on-demand sources get enabled seek controls. A non-empty
     * emergency message then overrides both, leaving only the enlarged message text, and hides the
     * control bar after 5000 ms. Exceptions are logged, and the play button is enabled regardless.
     */
    private void setElements() {
        mRewindButton.setVisibility(View.GONE);
        mForwardButton.setVisibility(View.GONE);
        mStreamInfoDetails.setVisibility(View.INVISIBLE);

        try {
            if (mSourceType == ReportAssetTypes.Channel ||
                    mSourceType == ReportAssetTypes.Recording && mRunning) {
                mSeekBar.setVisibility(View.INVISIBLE);
                mRewindButton.setVisibility(View.GONE);
                mForwardButton.setVisibility(View.GONE);
                mDurationTextView.setText(getResources().getString(R.string.streamIsLive));
                mStreamInfoBox.setVisibility(View.VISIBLE);
                mEmergencyTextView.setVisibility(View.GONE);
            } else {
                mStreamInfoBox.setVisibility(View.INVISIBLE);
                mSeekBar.setEnabled(true);
                mRewindButton.setEnabled(true);
                mForwardButton.setEnabled(true);
                mEmergencyTextView.setVisibility(View.GONE);
            }

            if (mEmergency != null && !mEmergency.isEmpty()) {
                mMediaControlTopView.setVisibility(View.GONE);
                mSeekBar.setVisibility(View.INVISIBLE);
                mRewindButton.setVisibility(View.GONE);
                mForwardButton.setVisibility(View.GONE);
                mPlayButton.setVisibility(View.GONE);
                mScreenModeButton.setVisibility(View.GONE);
                mDurationTextView.setVisibility(View.GONE);
                mCurrentPositionTextView.setVisibility(View.GONE);
                mEmergencyTextView.setVisibility(View.VISIBLE);
                mEmergencyTextView.setText(mEmergency);
                // setTextSize with one argument uses scaled pixels, so this is 25 sp.
                mEmergencyTextView.setTextSize(25);

                mMediaControlView.postDelayed(() -> mMediaControlView.setVisibility(View.GONE), 5000);

            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }
        this.mPlayButton.setEnabled(true);
    }

    /**
     * Builds a fresh player for the surface. Any old instance is released first; then decryption,
     * buffer size, listener, surface, decoder preference and the optional failover timeout are set
     * before the source is given and playback starts. With neither URL nor SDP the player is
     * configured but not started. Exceptions are only logged, which can leave playerPro set but
     * not playing.
     */
    private void initMediaPlayer(SurfaceHolder surfaceHolder, String streamUrl, String sdp) {
        SharedPreferencesAdapter shP = new SharedPreferencesAdapter(this);
        String streamAdress = streamUrl;
        try {
            if (this.playerPro != null) {
                this.playerPro.release();
            }
            this.playerPro = new EZTVPlayerPro(this, mLowLatancy);

            this.playerPro.setDecryptionParams(mEncryptionInitializationVector, mEncryptionPassword,
                    mEncryptionType);


            // Low-latency playback takes its decoder buffer from the user's preferences; all other
            // sources use a fixed 500 ms.
            if (mLowLatancy) {
                this.playerPro.setDecoderBufferMs(shP.getPlayerbufferMs());
            } else {
                this.playerPro.setDecoderBufferMs(500);
            }

            this.playerPro.setEZTVPlayerProListener(this);

            this.playerPro.setSurface(surfaceHolder.getSurface());
            this.playerPro.setUseDeviceDecoderIfPossible(shP.getShallUseDeviceDecoderIfPossible());
            // Only a positive timeout from the Intent is applied; the -1 default leaves the
            // player's timeout setting untouched.
            if (mFailoverTimeout > 0) this.playerPro.setTimeoutMillis(mFailoverTimeout);

            if (streamAdress != null || sdp != null) {
                Log.d(TAG, "URL : " + streamAdress);
                // The URL wins when both are present; the SDP string becomes the data source only
                // when no URL was given.
                if (streamAdress == null) streamAdress = sdp;

                this.playerPro.setDataSourceUrl(addTokenToURL(streamAdress));

                this.playerPro.play();

                this.mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }

    }

    private String addTokenToURL(String url) {
        return url;
    }

    /**
     * Resumes a paused player, rebuilds a stopped one from the original source through
     * initMediaPlayer, and otherwise calls play() on the current player. The PiP button switches
     * to pause before any of this, and again after a resume. With no player nothing starts, but
     * the play button's icon still changes to pause.
     */
    private void play() {
        try {
            if (this.mVideoListener != null) {
                this.mVideoListener.onVideoStarted();
            }
            if (this.playerPro != null) {
                if (this.playerPro.getPlayerState() == EZTVPlayerPro.PlayerState.PAUSE) {
                    this.playerPro.resume();
                    if (mVideoListener != null) {
                        mVideoListener.onVideoStarted();
                    }
                } else {
                    // A stopped player is replaced rather than restarted. initMediaPlayer releases
                    // the old instance, creates and starts a new one, and the flag is cleared so
                    // updateProgress polls again.
                    if (playerStopped) {
                        clearScreen();
                        initMediaPlayer(mSurfaceHolder, mSourceUrl, mSourceSdp);
                        playerStopped = false;
                    }
                    this.playerPro.play();
                }
            }
            this.mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }

    }

    /**
     * Stops the player and marks it stopped, so the next play() rebuilds it. The seek bar stays
     * disabled until message 303 re-enables it.
     */
    private void stop() {
        try {
            this.playerPro.stop();
            playerStopped = true;
            this.mPlayButton.setImageResource(android.R.drawable.ic_media_play);
            if (this.mSeekBar.isEnabled()) {
                this.mSeekBar.setEnabled(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Stop failed - > PlayerState = " + playerPro.getPlayerState(), e);
        }
    }

    /**
     * Switches the PiP button to play, then acts only when the player is PLAYING. Live channels
     * are stopped instead of paused, so a later play() reconnects through a new player; other
     * sources are paused in place.
     */
    private void pause() {
        try {
            if (mVideoListener != null) {
                mVideoListener.onVideoStopped();
            }
            if (this.playerPro.getPlayerState() == EZTVPlayerPro.PlayerState.PLAYING) {
                if (this.mSourceType == ReportAssetTypes.Channel) {
                    this.playerPro.stop();
                    playerStopped = true;
                } else {
                    this.playerPro.pause();
                }
                this.mPlayButton.setImageResource(android.R.drawable.ic_media_play);
            } else {
                Log.d(TAG, "Pause not possible -> PlayerState = " + this.playerPro.getPlayerState());
            }
        } catch (Exception e) {
            Log.e(TAG, " " + e.getMessage());
        }

    }

    private void clearScreen() {
    }

    /**
     * Progress loop, re-posted every 50 ms after each run, including after a player state
     * exception. While not stopped, it reads the position. For on-demand sources it also updates
     * the seek bar range and duration text, and moves the thumb only when playing. For channels it
     * refreshes the throttled stats. totalDuration stays 0 for live sources, so getMilliToString
     * formats their position against itself.
     */
    private Runnable updateProgress = new Runnable() {
        public void run() {
            try {
                if (!playerStopped) {
                    long currentPosition = playerPro.getCurrentPosition();
                    long totalDuration = 0L;
                    if (mSourceType != ReportAssetTypes.Channel && (mSourceType != ReportAssetTypes.Recording || !mRunning)) {
                        totalDuration = playerPro.getDuration();
                        if (playerPro.getPlayerState() == EZTVPlayerPro.PlayerState.PLAYING) {
                            mSeekBar.setProgress((int) currentPosition);
                        }
                        mSeekBar.setMax((int) totalDuration);
                        mDurationTextView.setText(getMilliToString(totalDuration, totalDuration));
                    }

                    // Stats are polled only for channels, not for running recordings, even though
                    // both hide the seek bar.
                    if (mSourceType == ReportAssetTypes.Channel) {
                        updateStreamInfo();
                    }

                    if (playerPro.getPlayerState() == EZTVPlayerPro.PlayerState.PLAYING) {
                        mCurrentPositionTextView.setText(getMilliToString(currentPosition, totalDuration));
                    }
                }
            } catch (IllegalEZTVPlayerProStateException ex) {
                Log.e(TAG, "Failed to update progress information", ex);
            }

            mUpdateProgressHandler.postDelayed(updateProgress, 50L);
        }
    };

    /**
     * Flips between fill and fit. An unset mode counts as fill, so the first toggle gives fit.
     */
    private void toggleScreen() {
        if (this.mScreenMode == null) {
            this.mScreenMode = ScreenMode.ScreenModeFillAspect;
        }
        switch (this.mScreenMode) {
            case ScreenModeFillAspect:
                this.setScreenMode(ScreenMode.ScreenModeFitAspect);
                break;
            case ScreenModeFitAspect:
                this.setScreenMode(ScreenMode.ScreenModeFillAspect);
        }
    }

    /**
     * Stores the mode, sizes the centred surface from the display size minus the status bar and
     * from the video's aspect ratio, and updates the button icon. When no player or video size is
     * known yet, only the icon changes; onVideoSizeChanged reapplies the mode later.
     */
    private void setScreenMode(ScreenMode screenMode) {
        this.mScreenMode = screenMode;

        Display display1 = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display1.getSize(size);

        int displayWidth = size.x;
        int displayHeight = size.y;

        // The status bar height is read from the framework dimension when it exists; otherwise 0
        // is subtracted.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;

        if (resId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resId);
        }

        displayHeight -= statusBarHeight;
        Log.d(TAG, "defaultDisplay width: " + displayWidth + ", height: " + displayHeight);

        if (playerPro != null && playerPro.getVideoWidth() != 0 && playerPro.getVideoHeight() != 0) {
            int vWidth = playerPro.getVideoWidth();
            int vHeight = playerPro.getVideoHeight();

            Log.d(TAG, "video width: " + vWidth + ", height: " + vHeight);

            double displayRatio = (double) displayWidth / (double) displayHeight;
            double videoRatio = (double) vWidth / (double) vHeight;
            RelativeLayout.LayoutParams params;
            // Example: a usable area of 2000x1000 and 1920x1080 video gives display ratio 2.0
            // against video ratio 1.78. Fill produces 2000x1125, cropping top and bottom; fit
            // produces 1777x1000, leaving bars at the sides.
            switch (this.mScreenMode) {
                case ScreenModeFillAspect:
                    // The display is relatively narrower than the video: the surface keeps the
                    // full height and grows wider than the screen. The value named height holds
                    // that width.
                    if (displayRatio < videoRatio) {
                        Log.d(TAG, "displayRatio < videoRatio");
                        Log.d(TAG, "");
                        int height = (int) (displayHeight * videoRatio);
                        Log.d(TAG, "width: " + height + ", height: " + displayHeight);
                        params = new RelativeLayout.LayoutParams(height, displayHeight);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        mSurfaceView.setLayoutParams(params);

                    } else if (displayRatio == videoRatio) {
                        Log.d(TAG, "displayRatio == videoRatio");
                        params = new RelativeLayout.LayoutParams(displayWidth, displayHeight);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        mSurfaceView.setLayoutParams(params);

                    } else {
                        // The display is relatively wider than the video: the surface takes the
                        // full width and grows taller than the screen.
                        Log.d(TAG, "displayRatio > videoRatio");
                        int height = (int) (displayWidth / videoRatio);
                        params = new RelativeLayout.LayoutParams(displayWidth, height);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        mSurfaceView.setLayoutParams(params);
                    }
                    break;
                case ScreenModeFitAspect:
                    // The display is relatively narrower than the video: full width and reduced
                    // height, leaving bars above and below.
                    if (displayRatio < videoRatio) {
                        Log.d(TAG, "displayRatio < videoRatio");
                        int height = (int) (displayWidth / videoRatio);
                        Log.d(TAG, "width: " + displayWidth + " height: " + height);
                        params = new RelativeLayout.LayoutParams(displayWidth, height);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        mSurfaceView.setLayoutParams(params);

                    } else if (displayRatio == videoRatio) {
                        Log.d(TAG, "displayRatio == videoRatio");
                        params = new RelativeLayout.LayoutParams(displayWidth, displayHeight);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        mSurfaceView.setLayoutParams(params);

                    } else {
                        // The display is relatively wider than the video: full height, with the
                        // value named height holding the reduced width, leaving bars at the sides.
                        Log.d(TAG, "displayRatio > videoRatio");
                        int height = (int) (displayHeight * videoRatio);
                        params = new RelativeLayout.LayoutParams(height, displayHeight);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        mSurfaceView.setLayoutParams(params);
                    }
            }

        }

        // The icon follows the mode just stored, including when no video size was available for
        // the layout.
        switch (this.mScreenMode) {
            case ScreenModeFillAspect:
                mScreenModeButton.setImageResource(R.drawable.fullscreen_neg_alt);
                break;
            case ScreenModeFitAspect:
                mScreenModeButton.setImageResource(R.drawable.fullscreen_alt);
                break;
        }

    }

    /**
     * Turns the current rotation and display shape into a fixed orientation constant for onCreate
     * to lock. Both devices whose rotation-0 screen is tall and those whose rotation-0 screen is
     * wide are handled. For example, ROTATION_90 on a wide display gives LANDSCAPE, ROTATION_270
     * gives REVERSE_LANDSCAPE, and ROTATION_0 on a wide display also gives LANDSCAPE.
     */
    private int getCurrentOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int orientation;


        switch (rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (size.x <= size.y) {
                    orientation = rotation == Surface.ROTATION_0
                            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    orientation = rotation == Surface.ROTATION_0
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
            // Any unexpected rotation value takes the ROTATION_270 path, because it fails the
            // ROTATION_90 tests.
            default:
                if (size.x <= size.y) {
                    orientation = rotation == Surface.ROTATION_90
                            ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    orientation = rotation == Surface.ROTATION_90
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
        }
        return orientation;
    }

    /**
     * Formats a millisecond time as two two-digit fields. The reference is duration when positive,
     * else time itself; a reference of an hour or more gives hh:mm, otherwise mm:ss. For example,
     * time 3725000 with that duration gives "01:02", time 65000 with duration 3725000 gives
     * "00:01", and time 125000 with duration 0 gives "02:05".
     */
    private String getMilliToString(long time, long duration) {
        long toFormat = time;
        if (duration > 0) {
            toFormat = duration;
        }

        // Minutes wrap at 60 because the hours field carries the rest in the hh:mm form.
        int min = (int) ((time / (1000 * 60)) % 60);

        if (toFormat >= 3600000) {
            long hours = time / (1000 * 60 * 60);
            return String.format(Locale.ENGLISH, "%02d:%02d", hours, min);
        } else {
            long sec = (time / 1000) % 60;
            return String.format(Locale.ENGLISH, "%02d:%02d", min, sec);
        }
    }
}
