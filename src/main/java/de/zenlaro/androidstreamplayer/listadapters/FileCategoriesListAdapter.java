/*
 * Shows a list of EZTVContentGroup entries, one row per group with its name, and narrows the rows
 * by a text search. The constructor stores the same list in two fields: mCategories is what the
 * row methods read, and mCategoriesname keeps the full list that each search starts from. The
 * filter from getFilter builds its results and hands them to publishResults. publishResults swaps
 * mCategories for those results and calls notifyDataSetChanged, so the list view asks for its rows
 * again.
 */
package de.zenlaro.androidstreamplayer.listadapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dramevex.EZTVCommunicator.EZTVContentGroup;

import de.zenlaro.androidstreamplayer.Filter;
import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.List;

public class FileCategoriesListAdapter extends Filter{
	public static final String TAG = FileCategoriesListAdapter.class.getSimpleName();
	private Activity mContext;
	private List<EZTVContentGroup> mCategories;
	private List<EZTVContentGroup> mCategoriesname;

	/**
	 * A null list is rejected here, so both list fields start non-null; the context is stored
	 * without a check.
	 */
	public FileCategoriesListAdapter(Activity context, List<EZTVContentGroup> response) throws InvalidArgumentException {
		super();
        if(response == null){
            throw new InvalidArgumentException("response in FileCategoriesListAdapter must not be null");
        }
		mContext = context;
		mCategories = response;
		mCategoriesname=response;
	}

	@Override
	public int getCount() {
        // mCategories can become null later, when publishResults receives results with no values,
        // for example after a search run over an empty full list.
        if(mCategories==null){
            return 0;
        }else{
            if(mCategories != null){
                return mCategories.size();
            }
            
        }
        return 0;
	}

	@Override
	public Object getItem(int position) {
		return mCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row view is reused as it is; only a null convertView inflates a new
		// left-aligned row.
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_row_left_aligned_layout, parent, false);
		}
		
		TextView rowTitle = (TextView) convertView.findViewById(R.id.liveChannelsRowTextView);
		
		// The info button is hidden only inside this branch, which runs whenever there are entries
		// to show.
		if(mCategories != null && !mCategories.isEmpty()){
			
			rowTitle.setText(mCategories.get(position).getName());
			ImageButton infoButton = (ImageButton) convertView.findViewById(R.id.liveChannelsRowInfoBtn);
			infoButton.setVisibility(View.GONE);
			    
		}
		return convertView;
	}

	@Override
	public android.widget.Filter getFilter() {
		return new android.widget.Filter() {
			
			@Override
			protected void publishResults(CharSequence filter, FilterResults results) {
				// Replaces the shown list with whatever performFiltering produced; a null value
				// makes getCount report 0.
				mCategories = (ArrayList<EZTVContentGroup>) results.values;
				 notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				 final FilterResults results = new FilterResults();
			     String search=constraint.toString();
			     // Filtering only runs while the full list has entries.
			     if (mCategoriesname != null && !mCategoriesname.isEmpty()) {
			    	  // An empty search hands back the full list, so clearing the search text
			    	  // shows every category again.
			    	  if (search.isEmpty() ) {
			    	    	results.values=mCategoriesname;
			    	    	results.count = mCategoriesname.size();
					    }else{
					    	
					    	final ArrayList<EZTVContentGroup>  filteredList = new ArrayList<EZTVContentGroup>();
					    	for (EZTVContentGroup name : mCategoriesname)
					         {
					            // Both sides are lowercased, so this is a case-insensitive
					            // substring test on the group name; e.g. "new" matches "Latest
					            // News".
					            if (name.getName().toLowerCase().contains(search.toLowerCase()))
					            {
					            	Handler handler = new Handler(Looper.getMainLooper());
					                handler.post(new Runnable(){
					                    public void run(){
					                    	filteredList.add(name);                                     
					                    }
					                });
					            }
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
