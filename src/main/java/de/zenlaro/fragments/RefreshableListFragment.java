/*
 * Base list fragment that shares a search menu item, a login token and a static flag with its
 * subclasses. LoginErrorHandler reads the stored server token. Under OKTA authentication with an
 * expired token, it shows a login dialog whose result is written back to preferences. Subclasses
 * read the token field right after calling it. setTitleImage puts a licence-dependent logo in the
 * action bar.
 */
package de.zenlaro.fragments;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;
import com.dramevex.EZTVCommunicator.enums.AUTH_TYPE;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.util.SharedPreferencesAdapter;

import org.json.JSONException;

public abstract class RefreshableListFragment extends ListFragment {
    public static final String TAG = "MainActivity";
    /**
     * Static, so one value is shared by every instance; RecordingListFragment.onResume reads it
     * through getPipCheck.
     */
    static boolean mPipCheck = false;
    MenuItem search;
    SearchView searchView;
    /**
     * Set by LoginErrorHandler. It is null when no token is stored or reading it throws
     * JSONException.
     */
    EZTVServerLoginToken token;
    private SharedPreferencesAdapter preferencesAdapter;

    public void LoginErrorHandler() {

        // The dialog opens only when the mode is OKTA and a token exists but is invalid. A null
        // token opens nothing, so callers check token themselves.
        preferencesAdapter = ((AndroidStreamPlayerApplication) getActivity().getApplication()).getSharedPreferencesAdapter();
        try {
            token = preferencesAdapter.getExServerToken();
        } catch (JSONException e) {
            Log.e(TAG, "Error : " + e.getMessage());
            token = null;
        }

        if (preferencesAdapter.getAuthenticationMode() == AUTH_TYPE.OKTA &&
                (token != null && !token.isValid())) {
            FragmentManager fm = getActivity().getSupportFragmentManager();

            // The callback gets the new token, or null on cancel. Either result is saved with the
            // current address, secure flag and update interval, so a cancel stores a null token.
            OktaAuthFragment oktaAuthFragment = OktaAuthFragment.newInstance(preferencesAdapter.getExServerIpAddress(), new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    EZTVServerLoginToken token = null;
                    token = (EZTVServerLoginToken) msg.obj;
                    if (token != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Logged in successfully", Toast.LENGTH_SHORT).show();
                        preferencesAdapter.setExServerSettings(token, preferencesAdapter.getExServerIpAddress(),
                                preferencesAdapter.getExServerUseSecureConnection(), preferencesAdapter.getExServerUpdateInterval());
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "Canceled", Toast.LENGTH_SHORT).show();
                        preferencesAdapter.setExServerSettings(null, preferencesAdapter.getExServerIpAddress(),
                                preferencesAdapter.getExServerUseSecureConnection(), preferencesAdapter.getExServerUpdateInterval());
                    }
                    return true;
                }
            }));

            oktaAuthFragment.show(fm, "okta_auth_fragment");
        }
    }

    @Override
    public abstract void onCreateOptionsMenu(Menu menu, MenuInflater inflater);

    public abstract void refresh();

    public void setTitleImage() {
        SharedPreferencesAdapter preferencesAdapter = ((AndroidStreamPlayerApplication) getActivity().getApplication()).getSharedPreferencesAdapter();
        ImageView imageView = new ImageView(getContext());
        if (preferencesAdapter.getPlayerProLicense()) {
            imageView.setImageResource(R.drawable.ez_tv_player_pro);
        }else {
            imageView.setImageResource(R.drawable.ez_tv_player_logowo_pro);
        }
        // Converts 200 dp to pixels for the logo width.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        final ActionBar.LayoutParams param = new ActionBar.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Clears the old custom view before setting the new one, and does nothing when the
        // activity has no support action bar.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(null);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(imageView, param);
        }
    }

    public static boolean getPipCheck(){
        return  mPipCheck;
    }

    public static void setPipCheck(boolean checking){
        mPipCheck = checking;
    }
}
