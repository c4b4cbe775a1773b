/*
 * Shows a list of EZTVRecording entries, colours running ones yellow and marks encrypted ones. For
 * channel recordings it asks the server for each recording's segments, so a row can offer an arrow
 * button when there is more than one. The constructor keeps the given list in two fields:
 * mRecordings is read by the row methods, and mRecordingsname keeps the full list that each search
 * starts from. recordingType, chosen by the caller, decides per row whether getView sends the
 * segment request or sets up an info button that opens a RecordingInfoFragment. refresh is passed
 * to every segment request.
 */
package de.zenlaro.androidstreamplayer.listadapters;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dramevex.EZTVCommunicator.EZTVRecording;
import com.dramevex.EZTVCommunicator.EZTVServerRecordingResponse;
import com.dramevex.EZTVCommunicator.enums.EZTVRecordingState;

import de.zenlaro.androidstreamplayer.AndroidStreamPlayerApplication;
import de.zenlaro.androidstreamplayer.Filter;
import de.zenlaro.androidstreamplayer.MainActivity;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.mediaplayer.VideoPlayerActivityHelper;
import de.zenlaro.exservercommunicator.ExServerManager;
import de.zenlaro.fragments.RecordingInfoFragment;
import de.zenlaro.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.List;

public class RecordingsListAdapter extends Filter {
	private Activity mContext;
	private List<EZTVRecording> mRecordings;
    private List<EZTVRecording> mRecordingsname;
	private VideoPlayerActivityHelper.VideoType recordingType;
    private boolean refresh;

	public RecordingsListAdapter(Activity context, List<EZTVRecording> response, VideoPlayerActivityHelper.VideoType recordingType,boolean refresh) throws InvalidArgumentException {
		super();
        // A null list is rejected here, so both list fields start non-null.
        if(response == null){
            throw new InvalidArgumentException("response in RecordingsListAdapter must not be null");
        }
		mContext = context;
		mRecordings = response;
		this.recordingType = recordingType;
        this.refresh = refresh;
        this.mRecordingsname=response;
	}

	@Override
	public int getCount() {
		if(mRecordings != null) {
            return  mRecordings.size();
        }
        return 0;
	}

	@Override
	public Object getItem(int position) {
		return mRecordings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_row_left_aligned_layout, parent, false);

		}

		TextView rowTitle = (TextView) convertView.findViewById(R.id.liveChannelsRowTextView);
		// The title's original colours are stored once in its own tag, so a recycled row that was
		// turned yellow can be set back to them.
		if(rowTitle.getTag() == null){
			rowTitle.setTag(rowTitle.getTextColors());
		}
		
		if(mRecordings != null && !mRecordings.isEmpty()){
			final EZTVRecording recording = mRecordings.get(position);

			// Yellow is used only while the recording is not done and its state is RUNNING.
			if(!recording.isDone() && recording.getState() == EZTVRecordingState.RUNNING){
				rowTitle.setTextColor(Color.YELLOW);
			} else {
				rowTitle.setTextColor((ColorStateList) rowTitle.getTag());
			}

			rowTitle.setText(recording.getName());
			ImageButton encrypt = (ImageButton) convertView.findViewById(R.id.encryptImage);
			encrypt.setFocusable(false);
			// Any non-empty encryption key shows the lock image; a null or empty key hides it.
			if(recording.getEncryptionKey() != null && recording.getEncryptionKey().length() > 0) {
				encrypt.setVisibility(View.VISIBLE);
			} else {
				encrypt.setVisibility(View.GONE);
			}
			AndroidStreamPlayerApplication application = (AndroidStreamPlayerApplication)mContext.getApplication();
			ExServerManager exServerManager = application.getExServerManager();

			boolean pvr;
			switch(recordingType){
				// Rows of this type return early from getView, so the info button setup below
				// never runs for them.
				case CHANNEL_RECORDINGS:
					View infoBtn = convertView.findViewById(R.id.liveChannelsRowInfoBtn);
					infoBtn.setVisibility(View.GONE);
					final View finalRowView = convertView;
					finalRowView.findViewById(R.id.arrowBtn).setVisibility(View.GONE);
					// The row's tag, not the title's tag, marks which recording the row now shows.
					// The callback checks it by identity, so a row reused for another recording is
					// left alone.
					finalRowView.setTag(recording);
					exServerManager.getSegmentsForRecording(new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message message) {
							EZTVServerRecordingResponse eztvServerRecordingResponse = (EZTVServerRecordingResponse) message.obj;
							// The arrow needs more than one segment; e.g. 2 segments show it,
							// while 1 segment keeps it hidden.
							if(finalRowView.getTag() == recording && eztvServerRecordingResponse.getEZTVErrorException() == null && eztvServerRecordingResponse.getRecordings().size() > 1){
								ImageButton arrowBtn = (ImageButton) finalRowView.findViewById(R.id.arrowBtn);
								arrowBtn.setVisibility(View.VISIBLE);
								arrowBtn.setFocusable(false);
								arrowBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The click reaches didSelectSegmentFromAdapter only when
										// the context's class is exactly MainActivity.
										if(mContext.getClass().equals(MainActivity.class)){
											((MainActivity) mContext).didSelectSegmentFromAdapter(recording);
										}
									}
								});
								
							}
							return true;
						}
					}), recording.getId(),refresh);
					return convertView;
				case PVR:
					// PVR and every other type share the same info button; they differ only in the
					// flag passed to RecordingInfoFragment.newinstance.
					pvr = true;
					
					break;
				default:
					pvr = false;
					break;
					
			}		

			ImageButton infoBtn = (ImageButton) convertView.findViewById(R.id.liveChannelsRowInfoBtn);
            final boolean finalPvr = pvr;
			infoBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// show commits the transaction under the tag "recordingInfoFragment",
							// and addToBackStack lets the back key remove the dialog again.
							RecordingInfoFragment recordingFragment = RecordingInfoFragment.newinstance(recording, finalPvr);

							FragmentTransaction fragmentTransaction = mContext.getFragmentManager().beginTransaction();
							fragmentTransaction.addToBackStack(null);
							recordingFragment.show(fragmentTransaction, "recordingInfoFragment");
						}
					}
							
			);
			infoBtn.setFocusable(false);
			infoBtn.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public android.widget.Filter getFilter() {
		return new android.widget.Filter() {
			
			@Override
			protected void publishResults(CharSequence filter, FilterResults results) {
				// mRecordings is replaced in every case, but the list view is notified only when
				// the new list has entries.
				mRecordings = (ArrayList<EZTVRecording>) results.values;
				if(mRecordings != null && !mRecordings.isEmpty()){
					 notifyDataSetChanged();
				 }
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				 final FilterResults results = new FilterResults();
			     String search=constraint.toString();
			     if (mRecordingsname != null && !mRecordingsname.isEmpty()) {
			    	  // On an empty search, a task posted to the main looper points mRecordings
			    	  // back at the full list and fills results from it.
			    	  if (search.isEmpty() ) {
			    		  Handler handler = new Handler(Looper.getMainLooper());
			              handler.post(new Runnable(){
			                  public void run() {
			                      synchronized(this){
									  mRecordings = mRecordingsname;
			        	    	results.values=mRecordings;
			        	    	results.count = mRecordings.size();
			                      }
			                  }
			              });
						}else{
							// A non-empty search matches case-insensitive substrings of the
							// recording name. Matches are added, and then results filled and the
							// adapter notified, by tasks posted to the main looper. That looper
							// runs the tasks in the order they were posted, so the last task sees
							// every match added before it.
							final ArrayList<EZTVRecording>  filteredList = new ArrayList<EZTVRecording>();
							    	for (EZTVRecording name : mRecordingsname)
							         {
							            if (name.getName().toLowerCase().contains(search.toLowerCase()))
							            {
							            	Handler handler = new Handler(Looper.getMainLooper());
							                handler.post(new Runnable(){
							                    public void run(){
							                    	filteredList.add(name);                                     
							                    }
							                });
							            }
							         }
							    	
							    	Handler handler = new Handler(Looper.getMainLooper());
						            handler.post(new Runnable(){
						                public void run(){
						                	
						                	results.values=filteredList;
						                	results.count = filteredList.size();
							        		notifyDataSetChanged();                                 
						                }
						            });
								         
							    }
								
					     }
				  	return results;
				}
		};
	}

}
