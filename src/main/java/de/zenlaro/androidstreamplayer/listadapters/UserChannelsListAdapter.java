/*
 * Shows user channels in an Android list, sorted by channel number. The constructor rejects a null
 * list and then sorts the caller's list in place. getView inflates a new row for each position,
 * showing the channel number and its description, with the description greyed out for disabled
 * channels. Each row's edit button opens an edit dialog fragment for that channel, and the dialog
 * is given the channels already taken, derived from the whole list.
 */
package de.zenlaro.androidstreamplayer.listadapters;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.zenlaro.androidstreamplayer.R;
import de.zenlaro.androidstreamplayer.UserChannel;
import de.zenlaro.fragments.UserChannelEditFragment;
import de.zenlaro.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UserChannelsListAdapter extends BaseAdapter
{
    private Activity mContext;
    private ArrayList<UserChannel> mUserChannelsList;
    private boolean refresh;

    public static final String TAG = UserChannelsListAdapter.class.getSimpleName();

    public UserChannelsListAdapter(Activity context, ArrayList<UserChannel> userChannels) throws InvalidArgumentException
    {
        if (userChannels == null)
        {
            throw new InvalidArgumentException("channels in UserChannelListAdapter must not be null");
        }
        mContext = context;
        // The list is kept by reference rather than copied, so the sort below reorders the
        // caller's own list and later changes to it show through here.
        mUserChannelsList = userChannels;

        this.refresh = refresh;
        // sort by channel number
        Collections.sort(mUserChannelsList, new Comparator<UserChannel>() {
            @Override
            public int compare(final UserChannel object1, final UserChannel object2) {
                return Integer.compare(object1.getChannelNumber(), object2.getChannelNumber());
            }
        });
    }

    @Override
    public int getCount()
    {
        return mUserChannelsList != null ? mUserChannelsList.size() : 0;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public Object getItem(int position)
    {
        return mUserChannelsList != null ? mUserChannelsList.get(position) : null;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Disabled channels can't be picked as list items. A null list was already refused in the
        // constructor, so no check is needed here.
        return mUserChannelsList.get(position).isEnabled();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the list view attaches the returned row itself.
        View rowView = inflater.inflate(R.layout.user_channel_list_row_layout, parent, false);

        UserChannel rowContent = mUserChannelsList.get(position);

        TextView userChannelsRowChannelNumberTextView = (TextView) rowView.findViewById(R.id.userChannelsRowChannelNumberTextView);

        userChannelsRowChannelNumberTextView.setVisibility(View.VISIBLE);
        userChannelsRowChannelNumberTextView.setText(String.valueOf(rowContent.getChannelNumber()));

        TextView description = (TextView) rowView.findViewById(R.id.userChannelsRowTextView);
        String str = rowContent.getSmartDescription();
        description.setText(str);
        if(!rowContent.isEnabled()) {
            // Only disabled channels get the light grey colour.
            description.setTextColor(0xFFCDCDCD);
        }

        ImageButton editBtn = (ImageButton) rowView.findViewById(R.id.userChannelRowEditBtn);
        // A focusable child in a list row would keep the row itself from taking clicks, so the
        // button gives up focus.
        editBtn.setFocusable(false);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The channel is looked up when the button is clicked, using the row position
                // captured when the view was built.
                UserChannel channel = mUserChannelsList.get(position);
                UserChannelEditFragment editFragment = UserChannelEditFragment.newinstance(channel, channel.deriveTakenChannels(mUserChannelsList));
                FragmentTransaction transaction = mContext.getFragmentManager().beginTransaction();
                // With the dialog on the back stack, the back key dismisses it.
                transaction.addToBackStack(null);
                editFragment.show(transaction, "userChannelEditFragment");
            }
        });
        return rowView;
    }
}
