/*
 * Shows a dialog with the channel name and the originator of one EZTVSAPPacket. The packet is
 * handed in through newinstance, written to the saved state as a Parcelable and read back in
 * onCreate, so it survives recreation. onCreateView fills both text views only when a packet is
 * present.
 */
package de.zenlaro.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dramevex.sappacketmanager.EZTVSAPPacket;

import de.zenlaro.androidstreamplayer.R;

public class DynamicChannelsInfoFragment extends DialogFragment
{
  public static final String TAG = DynamicChannelsInfoFragment.class.getSimpleName();
  /**
   * Bundle key used both to save the packet and to restore it.
   */
  private static final String cPACKETKEY = "packetKey";
  private EZTVSAPPacket mPacket;

  public DynamicChannelsInfoFragment()
  {
  }

  public static DynamicChannelsInfoFragment newinstance(EZTVSAPPacket pPacket)
  {
    DynamicChannelsInfoFragment result = new DynamicChannelsInfoFragment();
    result.setEZTVSAPPacket(pPacket);
    return result;

  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NORMAL, R.style.MyDialogTheme);

    if(savedInstanceState != null)
    {
      // Restoring here, before onCreateView, means the views are filled from the saved packet
      // after recreation.
      mPacket = savedInstanceState.getParcelable(cPACKETKEY);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putParcelable(cPACKETKEY, mPacket);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.dynamic_channels_info_fragment_layout, container, false);
    getDialog().setTitle(R.string.dynamicChannel);

    TextView channelNameText = (TextView)v.findViewById(R.id.channelNameTextView);
    TextView sourceText = (TextView)v.findViewById(R.id.sourceTextView);

    // Without a packet, the two text views keep whatever the layout gives them.
    if(mPacket != null)
    {
      channelNameText.setText(mPacket.getChannelName());
      sourceText.setText(mPacket.getOriginator());

    }
    return v;
  }

  public void setEZTVSAPPacket(EZTVSAPPacket pPacket)
  {
    mPacket = pPacket;
  }
}
