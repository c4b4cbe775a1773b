/*
 * Shows a dialog that runs an OktaAuthClient sign-in for the address passed to newInstance and
 * reports the result through a Handler. newInstance puts the address in the arguments and stores
 * the Handler both in an instance field and in a static field. onSuccess posts a message with what
 * 0 and the login token to the static Handler; a successful sign-in shows a toast, reports the
 * token and dismisses the dialog, while the cancel control reports null and dismisses. The auth
 * client's state is saved and restored together with the fragment's.
 */
package de.zenlaro.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dramevex.EZTVCommunicator.EZTVServerLoginToken;
import com.dramevex.EZTVCommunicator.okta.OktaAuthClient;

import de.zenlaro.androidstreamplayer.MainActivity;
import de.zenlaro.androidstreamplayer.R;

public class OktaAuthFragment extends DialogFragment {
    public static final String TAG = OktaAuthFragment.class.getSimpleName();
    public static final int REQUEST_CODE = 9000;
    public static final String TOKEN_KEY = "okta.auth.token.key";

    private OktaAuthClient mAuthClient;
    private String mAddress;
    /**
     * Set in onAttach; the cast requires the host to be MainActivity, and this activity is the
     * toast's context.
     */
    public MainActivity activity;

    private Handler mCallback;
    /**
     * Shared by every instance, so the latest newInstance call decides the receiver; a fragment
     * recreated through the empty constructor has no mCallback, but this field still holds the
     * last Handler while the process lives.
     */
    private static Handler callback;

    public static OktaAuthFragment newInstance(String address, Handler callback) {
        Log.v(TAG, "OktaAuthFragment newInstance");
        OktaAuthFragment fragment = new OktaAuthFragment();
        Bundle args = new Bundle();
        args.putString("address", address);
        fragment.setArguments(args);
        fragment.setCallback(callback);

        OktaAuthFragment.callback = callback;
        return fragment;
    }

    public OktaAuthFragment() {
        Log.v("fna", "OktaAuthFragment constructor");
    }

    /**
     * A null token means the user cancelled, so the receiver must handle a null msg.obj.
     */
    public void onSuccess(EZTVServerLoginToken serverLoginToken) {
        if (callback != null)
            callback.sendMessage(callback.obtainMessage(0, serverLoginToken));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments exist only when the fragment was built by newInstance; otherwise
        // getArguments() returns null and this line throws.
        mAddress = getArguments().getString("address");
        View view = inflater.inflate(R.layout.okta_auth_fragment, container, false);

            mAuthClient =
                    new OktaAuthClient(mAddress, view.findViewById(R.id.authContainer)) {
                        @Override
                        public void onSuccess(EZTVServerLoginToken serverLoginToken) {
                            Toast.makeText(OktaAuthFragment.this.activity, "Logged in successfully", Toast.LENGTH_SHORT).show();

                            OktaAuthFragment.this.onSuccess(serverLoginToken);
                            OktaAuthFragment.this.dismiss();
                        }
                    };
            // Sign-in starts as soon as the view is created, inside the authContainer view.
            mAuthClient.signIn();
            getDialog().getWindow().setLayout(100, 100);
            View cancel = view.findViewById(R.id.cancelOktaLoginContainer);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling goes through the same path as success, with a null token.
                    OktaAuthFragment.this.onSuccess(null);
                    OktaAuthFragment.this.dismiss();
                }
            });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, the dismiss message is cleared before the view is destroyed, so
        // destroying the view does not send it.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The client is created in onCreateView; both hand-offs pass its sign-in state through the
        // fragment's own Bundle.
        mAuthClient.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        mAuthClient.onRestoreInstanceState(savedInstanceState);
    }

    public Handler getCallback() {
        return mCallback;
    }

    public void setCallback(Handler mCallback) {
        this.mCallback = mCallback;
    }
}
