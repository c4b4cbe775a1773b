/*
 * Shows a dialog without a title that lists version strings for five components in a single
 * TextView. The strings are fixed in the fields, and the text is written each time the dialog
 * starts. The view must be inflated before onStart because writeAboutText uses mVersionsTextView.
 */
package de.zenlaro.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.zenlaro.androidstreamplayer.R;

public class LibsVersionsFragment extends DialogFragment {

    /**
     * The simple name is taken from DialogFragment, not from this class, so TAG reads
     * "DialogFragment".
     */
    public static final String TAG = DialogFragment.class.getSimpleName();

    /**
     * Shown exactly as written; the display order in writeAboutText differs from the order of
     * these fields.
     */
    String eZTVPlayerProVersionName = "8.3.0.9.86225db";
    String eZTVCommunicatorVersionName = "8.2.1.6-c8a41d4";
    String eZTVSAPPacketManagerVersionName = "8.2.0.10-0d81766";
    String libvIMediaExtractorVersionName = "8.3.0.2-631bc7e";
    String libEZTVPalyerProVersionName = "8.3.0.3-d526a70";

    NetworkInfo mNetworkInfo;
    TextView mVersionsTextView;


    public static LibsVersionsFragment newInstance( ) {
        LibsVersionsFragment dialog = new LibsVersionsFragment();
        // Theme 0 keeps the default dialog theme and removes only the title.
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
         mNetworkInfo = connMgr.getActiveNetworkInfo();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.libs_versions_layout, container, false);

        mVersionsTextView = (TextView) view.findViewById(R.id.textView2);


        return view ;
    }

    /**
     * Builds five lines, each a component name followed by its version, with no newline after the
     * last. The text is set only when it differs, so a repeated onStart leaves an unchanged view
     * alone.
     */
    void writeAboutText(){
       String result =  "EZTVPlayerPro " + eZTVPlayerProVersionName + "\n";
       result = result + "EZTVCommunicator " + eZTVCommunicatorVersionName + "\n";
       result = result +"EZTVSAPPacketManager " + eZTVSAPPacketManagerVersionName + "\n";
       result = result + "LibEZTVPlayerPro " + libEZTVPalyerProVersionName + "\n";
       result = result +"LibVIMediaExtractor " + libvIMediaExtractorVersionName ;

       if (!mVersionsTextView.getText().equals(result))
           mVersionsTextView.setText(result);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Runs in onStart, after onCreateView, so mVersionsTextView is already bound.
        writeAboutText();



    }

    @Override
    public void onResume() {
        super.onResume();




    }

    @Override
    public void onPause() {
        super.onPause();

    }




}
