/*
 * Guards entry to TechModeFragment behind a password screen. Creating it turns on the action bar's
 * up arrow; each resume clears the field, focuses it and opens the keyboard. On OK a matching
 * password swaps TechModeFragment into the activity content, and any other input pops the back
 * stack past "root_fragment" and turns the up arrow off again.
 */
package de.zenlaro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.zenlaro.androidstreamplayer.R;

public class TechModePasswordFragment extends Fragment {

    public static final String TAG = "TechModePasswordFragment";

    private EditText mPasswordEditText;
    private Button mOkButton;


    public static TechModePasswordFragment newInstance() {
        TechModePasswordFragment fragment = new TechModePasswordFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.techmode_password_fragment, container, false);

        mPasswordEditText = rootView.findViewById(R.id.techmodePasswordEditText);
        mOkButton = rootView.findViewById(R.id.techModeOKButton);
        mOkButton.setOnClickListener(mOkButtonListener);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enables the up arrow, which the Cancel handler of TechModeFragment and a wrong password
        // here switch off again.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.techModePasswordTitle);
        // Runs on every resume, so coming back with the Back key shows an empty field with the
        // keyboard already open.
        mPasswordEditText.setText("");
        mPasswordEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mPasswordEditText, 0);
    }

    private View.OnClickListener mOkButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment fragment;
            // A match replaces the activity's content view with TechModeFragment and adds an
            // unnamed back stack entry, so Back returns to this screen.
            if (mPasswordEditText.getText().toString().equals("<TECH_MODE_PASSWORD>")) {
                fragment = TechModeFragment.newInstance();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(android.R.id.content, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                // Same exit path as TechModeFragment's Cancel: an inclusive pop to
                // "root_fragment", then the up arrow is turned off.
                getActivity().getSupportFragmentManager().popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(false);
                }
            }
        }
    };
}
