/*
 * Lists EZTVChannel entries sorted by channel number, and narrows the rows by a name or number
 * search. Each row shows the channel name, an optional number, an encryption mark and, when the
 * server reports recordings, a button that opens them. The constructor sorts the given list in
 * place and keeps it in two fields: mEZTVChannels is read by the row methods, and
 * mEZTVChannelsName keeps the full list that each search starts from. getView asks ExServerManager
 * for a channel's recordings and fills in the recording button when the answer arrives on a
 * Handler. The filter from getFilter builds results, and publishResults swaps the shown list and
 * calls notifyDataSetChanged.
 */
package de.zenlaro.androidstreamplayer.listadapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dramevex.EZTVCommunicator.EZTVChannel;
import com.dramevex.EZTVCommunicator.EZTVServerRecordingResponse;
import de.zenlaro.libEZTVPlayerPro.util.EncryptionType;
import com.dramevex.EZTVCommunicator.util.VersionUtils;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.Filter;
import de.zenlaro.androidstreamplayer.MainActivity;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.exservercommunicator.ExServerManager;
import de.zenlaro.util.InvalidArgumentException;
import de.zenlaro.util.SharedPreferencesAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LiveChannelsListAdapter extends Filter{

    public static final String TAG = LiveChannelsListAdapter.class.getSimpleName();
	private Activity mContext;
	private ArrayList<EZTVChannel> mEZTVChannels;
    private ArrayList<EZTVChannel> mEZTVChannelsName;
    private boolean mShowChannelNumbers;
    /**
     * Reassigned from the application object on every getView call that has entries to draw.
     */
    private SharedPreferencesAdapter preferencesAdapter;
    /**
     * Passed unchanged as the last argument of every getRecordingsForChannel request.
     */
    private boolean refresh;
    private EZTVChannel eztvChannel;
    public LiveChannelsListAdapter(Activity context, ArrayList<EZTVChannel> eztvChannels, boolean showChannelNumbers,boolean refresh) throws InvalidArgumentException {
        if(eztvChannels == null){
            throw new InvalidArgumentException("channels in LiveChannelsListAdapter must not be null");
        }
		mContext = context;
		mEZTVChannels = eztvChannels;
		mShowChannelNumbers = showChannelNumbers;
        this.refresh = refresh;
        this.mEZTVChannelsName=mEZTVChannels;
		// Sorting changes the caller's list, and since both fields point to that same list, the
		// full search list comes out sorted too; e.g. numbers 5, 1, 3 end up as 1, 3, 5.
		// Long.compare orders by numeric value without the overflow that subtracting two longs
		// could give.
		Collections.sort(mEZTVChannels, new Comparator<EZTVChannel>() {
			@Override
			public int compare(EZTVChannel o1, EZTVChannel o2) {
				return Long.compare(o1.getNumber(), o2.getNumber());
			}
		});
	}

	@Override
	public int getCount() {
		if(mEZTVChannels != null){
			return mEZTVChannels.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if(mEZTVChannels != null){
			return mEZTVChannels.get(position);
		}
		
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		boolean isRecording = false;

        // A recycled row view is reused; only a null convertView inflates a new right-aligned row.
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_row_right_aligned_layout, parent, false);

        }

		if(mEZTVChannels != null && !mEZTVChannels.isEmpty()){

			final EZTVChannel currentChannel = mEZTVChannels.get(position);
			TextView rowTitle = (TextView) convertView.findViewById(R.id.liveChannelsRowTextView);
			rowTitle.setText(" "+currentChannel.getName());
            TextView rowTitleChannelNumber = (TextView) convertView.findViewById(R.id.liveChannelsRowChannelNumberTextView);

            // The number column is hidden with GONE rather than left empty, so it takes no space
            // when numbers are off.
            if(mShowChannelNumbers){
				rowTitleChannelNumber.setVisibility(View.VISIBLE);
				rowTitleChannelNumber.setText(String.valueOf(currentChannel.getNumber()));
			} else {
				rowTitleChannelNumber.setVisibility(View.GONE);
			}

            ImageButton infoButton = (ImageButton) convertView.findViewById(R.id.liveChannelsRowInfoBtn);
            infoButton.setVisibility(View.GONE);

            ImageButton encrypt = (ImageButton) convertView.findViewById(R.id.encryptImage);
            // Keeping the image button unfocusable stops it from taking focus away from the row.
            encrypt.setFocusable(false);
            // Any encryption type other than UNENCRYPTED shows the lock image.
            if(currentChannel.getEncType() != EncryptionType.UNENCRYPTED) {
                encrypt.setVisibility(View.VISIBLE);
            } else {
                encrypt.setVisibility(View.GONE);
            }

            AndroidStreamPlayerApplication application = (AndroidStreamPlayerApplication)mContext.getApplication();
			final ExServerManager exServerManager = application.getExServerManager();
            preferencesAdapter = application.getSharedPreferencesAdapter();
            /* servers from 8.2 on tell per channel whether it has recordings */
            String server_version=exServerManager.getEZTVVersion();
            String currentVersion = "8.2.0.0";
            int versionIsGreater=VersionUtils.versionCompare(server_version,currentVersion);
            if(versionIsGreater >=0) {
                isRecording = (mEZTVChannels.get(position).hasRecording());
            }else{
                if (preferencesAdapter.getHasVod()) {
                    isRecording=true;
                }else{
                    isRecording=false;
                }
            }

            // The recording button is reset to hidden, with no listener, before any request,
            // because a recycled row may still show the button of the channel it held before.
            ImageButton recordingBtn = (ImageButton) convertView.findViewById(R.id.recordingBtn);
            recordingBtn.setVisibility(View.GONE);
            recordingBtn.setOnClickListener(null);
            // The tag records which channel this row currently shows. The callback below compares
            // it by identity and leaves the row alone if scrolling has since reused the view for
            // another channel.
            convertView.setTag(currentChannel);

            // Web and video URL channels never start a request, whatever isRecording says.
            if(mEZTVChannels.get(position).getChannelType()!=EZTVChannel.ChannelType.URL_WEB && mEZTVChannels.get(position).getChannelType()!=EZTVChannel.ChannelType.URL_VIDEO && isRecording){
                Log.d(TAG, "perform request for recordings for channel: " + String.valueOf(mEZTVChannels.get(position)));
                final View finalRowView = convertView;
                exServerManager.getRecordingsForChannel(new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        EZTVServerRecordingResponse eztvServerRecordingResponse = (EZTVServerRecordingResponse) message.obj;
                        // The button appears only if the row still shows this channel, the
                        // response carries no error, and at least one recording came back.
                        if(finalRowView.getTag() == currentChannel && eztvServerRecordingResponse.getEZTVErrorException() == null && eztvServerRecordingResponse.getRecordings().size() > 0){
                            ImageButton recordinsBtn = (ImageButton) finalRowView.findViewById(R.id.recordingBtn);
                            recordinsBtn.setVisibility(View.VISIBLE);
                            recordinsBtn.setFocusable(false);
                            recordinsBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The click reaches didSelectRecording only when the context's
                                    // class is exactly MainActivity, not a subclass.
                                    if(mContext.getClass().equals(MainActivity.class)){
                                        ((MainActivity) mContext).didSelectRecording(currentChannel);
                                    }
                                }
                            });
                        }
                        return true;
                    }
                }), mEZTVChannels.get(position).getId(),refresh);

            }else{
                Log.d(TAG, "skip request for recordings for channels. " + String.valueOf(mEZTVChannels.get(position)));
            }

        }
		return convertView;
	}

	@Override
	public android.widget.Filter getFilter() {
		return new android.widget.Filter() {
			
			@Override
			protected void publishResults(CharSequence filter, FilterResults results) {
				// The shown list becomes whatever performFiltering produced; null values leave
				// getCount at 0.
				mEZTVChannels = (ArrayList<EZTVChannel>) results.values;
				 notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				 final FilterResults results = new FilterResults();
			     String search=constraint.toString();
					 // When the full list is empty or null, results carries no values.
					 // publishResults then sets the list to null, and getCount reports 0.
					 if (mEZTVChannelsName != null && !mEZTVChannelsName.isEmpty()) {
			    	  // An empty search hands back the full list, so clearing the search text
			    	  // shows every channel again.
			    	  if (search.isEmpty() ) {
			    		  
			    		  synchronized(this){
			        	    	results.values=mEZTVChannelsName;
			        	    	results.count = mEZTVChannelsName.size();
			                 
			               }
						}else {

							final ArrayList<EZTVChannel> filteredList = new ArrayList<EZTVChannel>();
							// An all-digit constraint switches the match to the channel number's
							// decimal text; anything else is matched against the lowercased name.
							// E.g. "12" matches channels 12, 112 and 120, while "news" matches
							// "World News".
							boolean isDigitsOnly = TextUtils.isDigitsOnly(constraint);

							for (EZTVChannel channel : mEZTVChannelsName) {
								if (!isDigitsOnly) {
									if (channel.getName().toLowerCase().contains(search.toLowerCase())) {
										filteredList.add(channel);
									}
								} else {
									if (Long.toString(channel.getNumber()).contains(constraint)) {
										filteredList.add(channel);
									}

								}
								// These are set on every pass of the loop, so after the loop they
								// hold the complete match list and its size, which may be 0.
								results.values = filteredList;
								results.count = filteredList.size();
							}
					    }
					 }
				 return results;
			}
		};
	}

}
