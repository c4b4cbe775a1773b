/*
 * Shows the name, duration and description of one recording in a dialog, titled as PVR or as
 * recording according to the pvr flag. newinstance sets the recording and the flag through
 * setters; onSaveInstanceState stores both, and onCreate reads them back after recreation.
 * onCreateView splits the duration in seconds into hh:mm:ss and uses a no-details text when the
 * description is null or empty.
 */
package de.zenlaro.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dramevex.EZTVCommunicator.EZTVRecording;

import de.zenlaro.androidstreamplayer.R;

public class RecordingInfoFragment extends DialogFragment {
    public static final String TAG = RecordingInfoFragment.class.getSimpleName();
    private static final String cVODRECORDING_KEY = "vodRecordingKey";
    private static final String cPVR_KEY = "pvrKey";

    private EZTVRecording mFileResult;
    /**
     * Chooses the dialog title string in onCreateView.
     */
    private boolean pvr;

    public static RecordingInfoFragment newinstance(EZTVRecording assetResult, boolean pvr) {
        RecordingInfoFragment vodAssetsInfoFragment = new RecordingInfoFragment();
        vodAssetsInfoFragment.setExServerFileResult(assetResult);
        vodAssetsInfoFragment.setPvr(pvr);
        return vodAssetsInfoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The recording is restored from the saved state because the argument set by newinstance
        // is lost when the fragment is recreated; pvr is restored the same way.
        setStyle(STYLE_NORMAL, R.style.MyDialogTheme);
        if (savedInstanceState != null) {
            mFileResult = savedInstanceState.getParcelable(cVODRECORDING_KEY);
            pvr = savedInstanceState.getBoolean(cPVR_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(cVODRECORDING_KEY, mFileResult);
        outState.putBoolean(cPVR_KEY, pvr);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.assets_info_fragment_layout, container, false);
        // The title is set before the null check, so the dialog has a title even without a
        // recording; in that case the text views keep their layout defaults.
        getDialog().setTitle(getString(pvr ? R.string.pvr : R.string.recording));
        if (mFileResult != null) {
            TextView nameTextView = v.findViewById(R.id.assetNameTextView);
            TextView durationTextView = v.findViewById(R.id.durationTextView);
            TextView descriptionTextView = v.findViewById(R.id.descriptionTextView);

            // Worked example: 3725 gives 1 hour, then 125 % 60 gives 5 seconds and 125 / 60 gives
            // 2 minutes, so the text is "01:02:05". Hours of 100 or more print more digits,
            // because %02d sets only a minimum width.
            long lDuration = mFileResult.getDuration();
            long hours = lDuration / 3600L;
            long remainder = lDuration % 3600L;
            long minutes = remainder / 60L;
            long seconds = remainder % 60L;

            String duration = "";

            // Java division truncates toward zero, so a negative duration gives negative parts and
            // leaves the text empty; for example, -5 gives -5 seconds.
            if (hours >= 0 && minutes >= 0 && seconds >= 0) {
                duration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            }

            nameTextView.setText(mFileResult.getName());
            durationTextView.setText(duration);
            // Both null and "" fall back to the no-details text.
            descriptionTextView.setText((mFileResult.getDescription() != null && !mFileResult.getDescription().equals("")) ?
                    mFileResult.getDescription() : getString(R.string.noDetailsAvailable));

        }
        return v;
    }

    public void setExServerFileResult(EZTVRecording mFileResult) {
        this.mFileResult = mFileResult;
    }

    public void setPvr(boolean pvr) {
        this.pvr = pvr;
    }
}
