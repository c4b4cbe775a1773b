/*
 * Shows the about dialog fragment as the whole content of an activity with no title bar. The
 * fragment is added only when the fragment manager holds none under the tag, so a recreated
 * activity keeps the restored fragment instead of stacking a second copy.
 */
package de.zenlaro.androidstreamplayer;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import de.zenlaro.fragments.AboutDialogFragment;

public class AboutDialogActivity extends Activity {

    public static final String TAG = "AboutDialogActivity";

    /**
     * Key for both the add and the lookup in onCreate, so the two must use the same value.
     */
    public static final String cABOUT_FRAGMENT_TAG = "aboutFragmentTag";


    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Window features must be requested before content is attached, so this call comes before
        // the fragment transaction.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // don't add the fragment if it is already present.
        // this happens on configuration changes (such as rotating the device)
        if (fragmentManager.findFragmentByTag(cABOUT_FRAGMENT_TAG) == null) {
            AboutDialogFragment aboutDialogFragment = AboutDialogFragment.newInstance();
            fragmentTransaction.add(android.R.id.content, aboutDialogFragment, cABOUT_FRAGMENT_TAG);
            fragmentTransaction.commit();
        }

    }



    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title resource is set again each time the activity returns
        // to the front.
        setTitle(R.string.aboutDialogActivityTitle);
    }

}
