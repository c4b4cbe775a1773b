/*
 * Starts the video player activity for a raw URL, a SAP packet, a server channel, a recording, a
 * VOD asset or a user channel. Each public overload passes through a chain of private
 * startActivity overloads, which fill in defaults until the full version runs: no name, ID -1,
 * unknown encryption and not running. The full version checks connectivity and the cellular-data
 * preference, and shows a toast instead of starting the player when there is no connection or when
 * only a disallowed mobile network is active. The context must be a FragmentActivity whose
 * application is AndroidStreamPlayerApplication; if it isn't, the cast fails and the exception is
 * only logged.
 */
package de.zenlaro.androidstreamplayer.mediaplayer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.dramevex.EZTVCommunicator.EZTVChannel;
import com.dramevex.EZTVCommunicator.EZTVRecording;
import com.dramevex.EZTVCommunicator.EZTVVODAsset;
import com.dramevex.EZTVCommunicator.enums.EZTVRecordingState;
import de.zenlaro.libEZTVPlayerPro.util.EncryptionType;
import com.dramevex.sappacketmanager.EZTVSAPPacket;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.UserChannel;
import de.zenlaro.util.SharedPreferencesAdapter;

public class VideoPlayerActivityHelper {

    public static final String TAG = VideoPlayerActivityHelper.class.getSimpleName();

    /**
     * The chosen value reaches the player as its name string in the "sourceType" extra.
     */
    public enum VideoType {
        PVR, CHANNEL_RECORDINGS, RECORDING_SEGMENTS, ASSET, LIVE_CHANNEL, EMERGENCY
    }

    public static void startVideoPlayer(Context context, String url, EncryptionType encryptionType,
                                        String encryptionPassword, String encryptionInitializationVector, VideoType videoType) {
        startActivity(context, videoType, url, encryptionType, encryptionPassword, encryptionInitializationVector);
    }

    public static void startVideoPlayer(Context context, EZTVSAPPacket sapPacket) {
        String url = "udp://" + sapPacket.getStreamAddress() + ":" + sapPacket.getStreamPort();
        startActivity(context, VideoType.LIVE_CHANNEL, sapPacket.getChannelName(), sapPacket.getSapId(), url);
    }

    public static void startVideoPlayer(Context context, EZTVChannel channel) {
        String url = channel.getUrl();
        EncryptionType encType = channel.getEncType();
        String encKey = channel.getEncKey();
        String encIV = channel.getEncIV();

        // Mobile channels with an RTSP url are played from that url instead of the normal stream url
        if ((channel.getChannelType() == EZTVChannel.ChannelType.MOBILE) && (channel.getMobileChannelsInformation() != null) && (channel.getMobileChannelsInformation().getRtspUrl() != null)
                && (channel.getMobileChannelsInformation().getRtspUrl().length() > 0)) {
            url = channel.getMobileChannelsInformation().getRtspUrl();
        }

        // The channel's encryption type, key and IV are passed on unchanged.
        startActivity(context, VideoType.LIVE_CHANNEL, channel.getName(), channel.getId(), url, encType, encKey, encIV);
    }

    public static void startVideoPlayer(Context context, EZTVRecording recording, VideoType recordingType) {
        // The recording counts as running only when it is not done and its state is RUNNING; a
        // finished recording whose state is still RUNNING counts as not running.
        startActivity(context, recordingType, recording.getName(), recording.getId(), recording.getUrl(), recording.getEncryptionType(),
                recording.getEncryptionKey(), recording.getEncIV(), !recording.isDone() && (recording.getState() == EZTVRecordingState.RUNNING));
    }

    public static void startVideoPlayer(Context context, EZTVVODAsset asset) {
        startActivity(context, VideoType.ASSET, asset.getName(), asset.getId(), asset.getAssetUrl());
    }

    public static void startVideoPlayer(Context context, UserChannel selectedChannel) {
        // The user channel's index stands in the sourceID slot.
        startActivity(context, VideoType.LIVE_CHANNEL, selectedChannel.getDescription(), selectedChannel.getIndex(), selectedChannel.getUrl());
    }

    private static void startActivity(Context context, VideoType videoType, String url, EncryptionType encryptionType, String encryptionPassword,
                                      String encryptionInitializationVector) {
        // With no source name, the ID -1 marks that no source is known.
        startActivity(context, videoType, null, -1, url, encryptionType, encryptionPassword, encryptionInitializationVector);
    }

    private static void startActivity(Context context, VideoType videoType, String sourceName, int sourceID, String url) {
        // Unencrypted sources are sent with encryption type UNKNOWN and null key and IV.
        startActivity(context, videoType, sourceName, sourceID, url, EncryptionType.UNKNOWN, null, null);
    }

    private static void startActivity(Context context, VideoType videoType, String sourceName, int sourceID, String url, EncryptionType encryptionType,
                                      String encryptionPassword, String encryptionInitializationVector) {
        // Every caller except the recording overload passes recordingRunning as false.
        startActivity(context, videoType, sourceName, sourceID, url, encryptionType, encryptionPassword, encryptionInitializationVector, false);
    }

    private static void startActivity(Context context, VideoType videoType, String sourceName, int sourceID, String url, EncryptionType encryptionType,
                                      String encryptionPassword, String encryptionInitializationVector, boolean recordingRunning) {
        try {
            AndroidStreamPlayerApplication androidStreamPlayerApplication = (AndroidStreamPlayerApplication) ((FragmentActivity) context)
                    .getApplication();
            SharedPreferencesAdapter sharedPreferencesAdapter = androidStreamPlayerApplication.getSharedPreferencesAdapter();

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // This is null when no network is active, which the check below handles.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if ((networkInfo != null) && (networkInfo.isConnected())) {
                // Playback is refused only when the preference forbids cellular data and the
                // active network is mobile; Wi-Fi or other networks go on to start the player.
                if (!sharedPreferencesAdapter.getAllowCellularDataUse() && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    if (!sharedPreferencesAdapter.getAllowCellularDataUse()) {
                        Toast.makeText(context, context.getString(R.string.cellularNetworkDisabled), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Intent startSourceIntent = new Intent(context, VideoPlayerActivity.class);

                    url = !sharedPreferencesAdapter.getUseSslOnly() ? url : url.replace("http://", "https://");

                    startSourceIntent.putExtra("sourceUrlString", url);
                    startSourceIntent.putExtra("sourceName", sourceName);
                    startSourceIntent.putExtra("sourceID", sourceID);
                    // The stored timeout is multiplied by 1000, so 5 is sent as 5000.
                    startSourceIntent.putExtra("failoverTimeout", sharedPreferencesAdapter.getFailoverTimeout() * 1000);
                    startSourceIntent.putExtra("encryptionInitializationVectorString", encryptionInitializationVector);
                    startSourceIntent.putExtra("encryptionPasswordString", encryptionPassword);
                    startSourceIntent.putExtra("encryptionTypeInt", encryptionType.getEncryptionValue());
                    startSourceIntent.putExtra("recordingRunning", recordingRunning);
                    // A null video type is sent as a null extra.
                    startSourceIntent.putExtra("sourceType", videoType != null ? videoType.toString() : null);

                    context.startActivity(startSourceIntent);
                }
            }
            else {
                Toast.makeText(context, context.getString(R.string.noNetworkConnection), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
            // Any failure, including a wrong context type, is only logged, so the user sees
            // nothing.
            Log.e(TAG, " " + e.getMessage());
        }
    }
}
