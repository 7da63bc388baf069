/*
 * Wraps a Fragment reference, set once at construction, so it can be passed along as an event.
 */
package com.ixdavex.mobilingua.utils;

import android.app.Fragment;

public class FragmentCreatedEvent {

    public FragmentCreatedEvent(Fragment fragment) {
        this.fragment = fragment;
    }

    private Fragment fragment;

    public Fragment getFragment() {
        return fragment;
    }
}
