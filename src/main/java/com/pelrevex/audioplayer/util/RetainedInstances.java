package com.pelrevex.audioplayer.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * A fragment without a view, kept across its activity's re-creation, that holds one object for
 * its activity and tag.
 */
public class RetainedInstances extends Fragment {
    private Object object;

    public static RetainedInstances findOrCreate(FragmentActivity activity, String tag) {
        FragmentManager manager = activity.getSupportFragmentManager();
        RetainedInstances fragment = (RetainedInstances) manager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RetainedInstances();
            fragment.setRetainInstance(true);
            manager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        return fragment;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
