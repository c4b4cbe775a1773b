/*
 * Shows the library versions fragment as the whole content of an activity with no title bar. The
 * fragment is committed only when none with the tag exists yet, so after a rotation the restored
 * fragment is kept instead of a duplicate being stacked on top.
 */
package de.zenlaro.androidstreamplayer;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;

import de.zenlaro.fragments.LibsVersionsFragment;

public class LibsVersionsActivity extends Activity {

    public static final String TAG = "LibsVersionsActivity";

    /**
     * Key for both the add and the lookup in onCreate, so the two must use the same value.
     */
    public static final String cVersions_FRAGMENT_TAG = "VersionsFragmentTag";


    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is attached, hence ahead of the
        // fragment transaction.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // don't add the fragment, if it's already present

        // this happens on configuration changes (such as rotating the device)

        if (fragmentManager.findFragmentByTag(cVersions_FRAGMENT_TAG) == null) {

            LibsVersionsFragment versionsFragment = LibsVersionsFragment.newInstance();

            fragmentTransaction.add(android.R.id.content, versionsFragment, cVersions_FRAGMENT_TAG);

            fragmentTransaction.commit();

        }

    }


    @Override

    public void onResume() {

        super.onResume();

        // Runs on every resume, so the title resource is set again each time the activity comes
        // back to the front.
        setTitle(R.string.libsVersionsActivityTitle);

    }

}
