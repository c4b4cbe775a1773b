/*
 * Shows a dialog for editing one user channel's name, stream URL and channel number, and stores
 * the result through the application's shared-preferences adapter. The caller passes in the
 * channel and the channel numbers already in use. Both values are kept across recreation only
 * through the saved instance state. Two text watchers re-check the URL and number fields and
 * enable the Save button only while the helpers accept both. The save handler uses the same
 * helpers. A QR scan started from the image button comes back through onActivityResult and fills
 * the URL field.
 */
package de.zenlaro.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.UserChannel;
import de.zenlaro.androidstreamplayer.mediaplayer.CaptureActivityPortrait;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class UserChannelEditFragment extends DialogFragment {

    public static final String TAG = UserChannelEditFragment.class.getSimpleName();

    AndroidStreamPlayerApplication mApplication;

    private UserChannel mUserChannel;

    /**
     * Bundle keys under which onSaveInstanceState stores the channel and the taken numbers, and
     * under which onCreate reads them back.
     */
    private static final String cCHANNELKEY = "userChannelKey";
    private static final String cTAKENCHANNELSKEY = "takenChannelsKey";

    private EditText sourceTextView;
    private String url;
    private Button mSaveButton;
    /**
     * Channel numbers that other channels already hold. A number in this list is refused by
     * isSaveableChannelNumber. A null list is replaced by an empty one in onCreateView.
     */
    private List<Integer> mTakenChannels;

    public UserChannelEditFragment() {

    }

    /**
     * Sets the values through setters instead of setArguments, so they exist only in fields until
     * onSaveInstanceState copies them into the Bundle.
     */
    public static UserChannelEditFragment newinstance(UserChannel channel, List<Integer> takenChannels) {
        UserChannelEditFragment udf = new UserChannelEditFragment();
        udf.setUserChannel(channel);
        udf.setTakenChannels(takenChannels);
        return udf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialogTheme);
        // Restore last state for long running data
        if (savedInstanceState != null) {
            mUserChannel = savedInstanceState.getParcelable(cCHANNELKEY);
            mTakenChannels = savedInstanceState.getIntegerArrayList(cTAKENCHANNELSKEY);
        }
        mApplication = (AndroidStreamPlayerApplication) getActivity().getApplication();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save current state of long running data
        outState.putParcelable(cCHANNELKEY, mUserChannel);
        // putIntegerArrayList needs an ArrayList, so the list is copied into one. A null list is
        // saved as null, and onCreateView later turns it into an empty list.
        outState.putIntegerArrayList(cTAKENCHANNELSKEY, mTakenChannels == null ? null : new ArrayList<>(mTakenChannels));
    }

    private boolean isValidUrl(String url) {
        String[] schemes = {"srt", "http", "https" };
        if (url != null && url.length() >= 1) {
            try {
            URI uri = new URI(url);
                for (String scheme : schemes) {
                    if (uri.getScheme() != null && uri.getScheme().equals(scheme))
                        return true;
                }
            } catch (Exception e) {
                //nothing to do here
            }
        }
        return false;
    }

    private boolean isSaveableChannel(String url, int channelNumber) {
        return isSaveableUrl(url) && isSaveableChannelNumber(channelNumber);
    }

    /**
     * Variant for raw field text. Empty or non-numeric channel text makes parseInt throw, which
     * counts as not saveable rather than crashing the watcher.
     */
    private boolean isSaveableChannel(String url, String channelNumber) {
        try {
            return isSaveableChannel(url, Integer.parseInt(channelNumber));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isSaveableUrl(String url) {
        if (isValidUrl(url))
            return true;
        return url != null && (url.length() == 0 || url.equalsIgnoreCase("srt://"));
    }

    private String getSaveableUrl(String url) {
        if (url != null && url.equalsIgnoreCase("srt://"))
            return "";
        return url;
    }

    /**
     * A number is usable only if it lies in 0..UserChannel.MAX_CHANNEL_NR and is not in
     * mTakenChannels. This requires mTakenChannels to be non-null.
     */
    private boolean isSaveableChannelNumber(int channelNumber) {
        if (channelNumber < 0 || channelNumber > UserChannel.MAX_CHANNEL_NR)
            return false;
        for (int channel : mTakenChannels) {
            if (channel == channelNumber)
                return false;
        }
        return true;
    }

    /**
     * Searches upward from the channel's index plus one for the first number
     * isSaveableChannelNumber accepts. For example, index 3 with taken numbers {4, 5} yields 6.
     */
    private int getFreeChannelNumber() {
        int channelUnderCurser = mUserChannel.getIndex();
        while (true) {
            if (isSaveableChannelNumber(++channelUnderCurser))
                return channelUnderCurser;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.user_channel_edit_layout, container,false);

        getDialog().setTitle(getString(R.string.userChannel));

        // This must run before getFreeChannelNumber and isSaveableChannelNumber below, because
        // both iterate this list.
        if (mTakenChannels == null)
            mTakenChannels = new ArrayList<>();

        sourceTextView = (EditText)view.findViewById(R.id.sourceTextViewName);
        EditText nameTextView = (EditText)view.findViewById(R.id.channelNameTextView);
        EditText channelNrTextView = (EditText)view.findViewById(R.id.channelNumberTextView);

        ImageButton button = (ImageButton) view.findViewById(R.id.imageView);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentIntegrator integrator = IntentIntegrator.forFragment(UserChannelEditFragment.this);
                integrator.setOrientationLocked (false);
                integrator.setPrompt("Scan QR code");
                integrator.setBeepEnabled(false);
                integrator.setDesiredBarcodeFormats("QR_CODE");
                integrator.setCaptureActivity(CaptureActivityPortrait.class);
                integrator.initiateScan();
            }
        });

        mSaveButton = (Button)view.findViewById(R.id.userChannelEditSave);

        // An enabled channel keeps its stored number. A disabled one is proposed the next free
        // number above its index.
        final int channelNumberBuff;
        if (mUserChannel.isEnabled())
            channelNumberBuff = mUserChannel.getChannelNumber();
        else
            channelNumberBuff = getFreeChannelNumber();
        Button cancelButton = (Button)view.findViewById(R.id.userChannelEditCancel);
        Button deleteButton = (Button)view.findViewById(R.id.userChannelEditDelete);
        String s = "srt://";
        if (mUserChannel.getUrl() != null && mUserChannel.getUrl().length() > 0)
            s = mUserChannel.getUrl();
        final String urlBuff = s;
        // The text is set through post, so it runs after onCreateView returns. By then the URL
        // watcher is attached, and the posted setText re-evaluates the Save button.
        sourceTextView.post(new Runnable() {
            @Override
            public void run() {
                sourceTextView.setText(urlBuff);
            }
        });
        nameTextView.setText(mUserChannel.getDescription());
        channelNrTextView.setText(String.valueOf(channelNumberBuff));
        // Sets the initial Save state from the prefilled values. The text watchers keep it current
        // afterwards.
        mSaveButton.setEnabled(isSaveableChannel(urlBuff, channelNumberBuff));
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            String channelName = nameTextView.getText().toString();
            mUserChannel.setDescription(nameTextView.getText().toString());
            // Save is enabled only while isSaveableChannel has accepted the current text, and that
            // check includes this same parseInt.
            mUserChannel.setChannelNumber(Integer.parseInt(channelNrTextView.getText().toString()));
            String url = sourceTextView.getText().toString();
            if(isSaveableUrl(url)) {
                url = getSaveableUrl(url);
                mUserChannel.setUrl(url);
                mUserChannel.setEnabled(isValidUrl(url));
            } else
                mUserChannel.setEnabled(false);
            mApplication.getSharedPreferencesAdapter().setUserChannel(mUserChannel);
            dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert);
                builder.setMessage(R.string.reallyDeleteMessage)
                        .setTitle(R.string.reallyDeleteTitle);

                // Confirming the deletion clears the name and URL, sets number 0, disables the
                // channel and writes it back, then closes the edit dialog as well.
                builder.setPositiveButton(R.string.deleteUserChannel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mUserChannel.setDescription("");
                        mUserChannel.setUrl("");
                        mUserChannel.setChannelNumber(0);
                        mUserChannel.setEnabled(false);
                        mApplication.getSharedPreferencesAdapter().setUserChannel(mUserChannel);
                        dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Each watcher combines its own new text with the other field's current text, so editing
        // either field re-checks both values.
        sourceTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String channelNrStr = channelNrTextView.getText().toString();
                mSaveButton.setEnabled(isSaveableChannel(s.toString(), channelNrStr));
            }
        });

        channelNrTextView.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String url = sourceTextView.getText().toString();
            mSaveButton.setEnabled(isSaveableChannel(url, s.toString()));
        }
    });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult gives null when the result is not a scan. A scan with no contents
        // means the user backed out.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null) {
            if(result.getContents() == null) {
                Toast.makeText(getContext(), "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                sourceTextView.post(new Runnable() {
                    @Override
                    public void run() {
                    sourceTextView.setText(result.getContents());
                    }
                });
            }
        }
    }

    /**
     * Stores the given list reference as-is. The edit checks only read it.
     */
    public void setTakenChannels(List<Integer> mTakenChannels) {
        this.mTakenChannels = mTakenChannels;
    }

    public void setUserChannel(UserChannel mUserChannel) {
        this.mUserChannel = mUserChannel;
    }
}
