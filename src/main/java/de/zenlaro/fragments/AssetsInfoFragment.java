/*
 * Shows one VOD asset in a dialog: its name, its duration as hours:minutes:seconds, and its
 * description, or a fallback text when there is none. newinstance hands the asset to the new
 * fragment through setExServerFileResult rather than through arguments. onSaveInstanceState
 * parcels the asset so that onCreate can restore it after the fragment is recreated.
 */
package de.zenlaro.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dramevex.EZTVCommunicator.EZTVVODAsset;

import de.zenlaro.androidstreamplayer.R;

public class AssetsInfoFragment extends DialogFragment{
    public static final String TAG = AssetsInfoFragment.class.getSimpleName();
    /**
     * Bundle key under which the asset is saved and restored.
     */
    private static final String cVODASSET_KEY = "vodAssetKey";

    public static AssetsInfoFragment newinstance(EZTVVODAsset asset) {
        AssetsInfoFragment fragment = new AssetsInfoFragment();
        fragment.setExServerFileResult(asset);

        return fragment;
    }

    private EZTVVODAsset mFileResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialogTheme);

        // Only a recreated fragment gets a bundle; a fresh one keeps the asset set by newinstance.
        if(savedInstanceState != null) {
            mFileResult = savedInstanceState.getParcelable(cVODASSET_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable(cVODASSET_KEY, mFileResult);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.assets_info_fragment_layout, container, false);

        getDialog().setTitle(getString(R.string.vodAsset));

        // Without an asset, the layout is shown with no fields filled.
        if(mFileResult != null) {
            TextView assetNameTextView = (TextView)rootView.findViewById(R.id.assetNameTextView);
            TextView durationTextView = (TextView)rootView.findViewById(R.id.durationTextView);
            TextView descriptionTextView = (TextView)rootView.findViewById(R.id.descriptionTextView);


            // format duration
            String duration = "";
            long durationInSeconds = mFileResult.getDuration();
            // Splits seconds into parts, e.g. 3725 gives 1 h, 2 min, 5 s, shown as "01:02:05".
            // %02d only sets a minimum width, so 100 hours or more prints three digits.
            long hours = durationInSeconds / 3600;
            long minutes = (durationInSeconds % 3600) / 60;
            long seconds = durationInSeconds % 60;

            // Integer division and % keep the sign, so a negative duration gives negative parts
            // and the text stays empty.
            if(hours >= 0 && minutes >= 0 && seconds >=0) {
                duration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            }

            assetNameTextView.setText(mFileResult.getName());
            durationTextView.setText(duration);
            // A null or empty description falls back to the noDetailsAvailable string.
            descriptionTextView.setText((mFileResult.getDescription() == null || mFileResult.getDescription().equals("")) ? getString(R.string.noDetailsAvailable): mFileResult.getDescription());
        }

        return rootView;
    }
    public void setExServerFileResult(EZTVVODAsset asset) {
        this.mFileResult = asset;
    }
}
