/*
 * Abstract base for fragments: subclasses must implement onSelected and may override the empty
 * onShouldRefresh hook.
 */
package com.elvinex.waiws.base;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public boolean mRefreshNeeded;

    /**
     * On selected.
     */
    public abstract void onSelected();

    /**
     * On should refresh.
     */
    public void onShouldRefresh() {
    }
}
