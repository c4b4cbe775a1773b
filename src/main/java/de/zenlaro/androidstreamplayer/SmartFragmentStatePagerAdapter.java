package de.zenlaro.androidstreamplayer;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * An extension of the FragmentStatePagerAdapter which keeps track of the fragments currently instantiated.
 * <p>
 * The getRegisteredFragment method retrieves the Fragment on the specified position
 *
 * @see FragmentStatePagerAdapter
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter
{
	/**
	 * Holds a reference of all registered fragments
	 */
	private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	/**
	 * Constructs a SmartFragmentStatePagerAdapter instance with a FragmentManager by calling the constructor
	 * of FragmentStatePagerAdapter.
	 *
	 * @param fragmentManager The FragmentManager of the parent activity or fragment
	 * @see FragmentStatePagerAdapter#FragmentStatePagerAdapter(FragmentManager)
	 */
	public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager)
	{
		super(fragmentManager);
	}

	/**
	 * Keeps track of the registered fragments
	 *
	 * @param container The view containing the page
	 * @param position  The position of the page to be instantiated.
	 * @return The instantiated page view
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// The superclass may hand back an existing fragment restored from saved state instead of a
		// new one, so it is recorded here either way.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		// A second instantiation at the same position replaces the earlier entry, so at most one
		// fragment is held per position.
		registeredFragments.put(position, fragment);
		return fragment;
	}

	/**
	 * Destroying a Page view in hierarchy
	 *
	 * @param container The containing View in which the page will be destroyed.
	 * @param position  The position of the page to be removed.
	 * @param object    The Same object that was returned by instantiateItem(View, int).
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// The entry is dropped before the superclass destroys the fragment, so lookups never
		// return a fragment that is being torn down.
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	/**
	 * Searching and retrieving an existing Fragment by its position
	 *
	 * @param position The position of the fragment to be retrieved
	 * @return The existing fragment for the specified position, null if not found
	 */
	public Fragment getRegisteredFragment(int position)
	{
		// Only pages currently instantiated are found; positions the pager has destroyed or never
		// created give null.
		return registeredFragments.get(position);
	}
}
