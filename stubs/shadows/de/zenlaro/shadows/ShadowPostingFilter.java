package de.zenlaro.shadows;

import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's timing of android.widget.Filter: performFiltering runs, and its results
 * are published through the calling thread's looper after it, behind what performFiltering posted
 * there, as the device's filter thread hands them back (Robolectric's own shadow publishes at once).
 */
@Implements(Filter.class)
public class ShadowPostingFilter {
    @RealObject
    private Filter realObject;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) throws ClassNotFoundException {
        Class<?> resultsClass = Class.forName("android.widget.Filter$FilterResults");
        Object results = ReflectionHelpers.callInstanceMethod(realObject, "performFiltering",
                ClassParameter.from(CharSequence.class, constraint));
        new Handler(Looper.myLooper()).post(() -> {
            ReflectionHelpers.callInstanceMethod(realObject, "publishResults",
                    ClassParameter.from(CharSequence.class, constraint), ClassParameter.from(resultsClass, results));
            if (listener != null) {
                listener.onFilterComplete(ReflectionHelpers.getField(results, "count"));
            }
        });
    }
}
