/*
 * Abstract list adapter that must also be Filterable; it declares the adapter and filter methods
 * abstract again, so each subclass supplies them. Framework types are fully qualified because this
 * class's own name shadows android.widget.Filter.
 */
package de.zenlaro.androidstreamplayer;

import android.widget.BaseAdapter;

public abstract class Filter extends BaseAdapter implements android.widget.Filterable {
    
    public static final String TAG = Filter.class.getSimpleName();

    @Override
    public abstract int getCount();
    
    @Override
    public abstract android.widget.Filter getFilter();
    
    @Override
    public abstract Object getItem(int position);
    
    @Override
    public abstract long getItemId(int position);
    
    @Override
    public abstract android.view.View getView(int position, android.view.View convertedView, android.view.ViewGroup parent);

}
