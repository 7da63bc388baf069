/*
 * Stand-in for the support-v13 FragmentStatePagerAdapter (support library 25.3.1, not served): a
 * PagerAdapter whose pages are framework fragments that are removed when they leave the pager;
 * their saved state is kept and given to the new fragment of that page. saveState/restoreState
 * keep the live pages and the saved states across a recreation of the activity, so the pager
 * takes back the fragments the FragmentManager restored.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends FragmentPagerAdapterBase {

    private static final String KEY_STATES = "states";
    private static final String KEY_FRAGMENT_PREFIX = "f";

    private final ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    public FragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position < fragments.size() && fragments.get(position) != null) {
            return fragments.get(position);
        }

        Fragment fragment = getItem(position);
        if (position < savedStates.size() && savedStates.get(position) != null) {
            fragment.setInitialSavedState(savedStates.get(position));
        }
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.set(position, fragment);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        savedStates.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
        if (position < fragments.size()) {
            fragments.set(position, null);
        }
        transaction().remove(fragment);
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        if (!savedStates.isEmpty()) {
            state = new Bundle();
            state.putParcelableArray(KEY_STATES, savedStates.toArray(new Fragment.SavedState[savedStates.size()]));
        }
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                fragmentManager.putFragment(state, KEY_FRAGMENT_PREFIX + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);

        savedStates.clear();
        fragments.clear();
        Parcelable[] states = bundle.getParcelableArray(KEY_STATES);
        if (states != null) {
            for (Parcelable saved : states) {
                savedStates.add((Fragment.SavedState) saved);
            }
        }
        for (String key : bundle.keySet()) {
            if (key.startsWith(KEY_FRAGMENT_PREFIX)) {
                int index = Integer.parseInt(key.substring(KEY_FRAGMENT_PREFIX.length()));
                Fragment fragment = fragmentManager.getFragment(bundle, key);
                // A key whose fragment the FragmentManager can't give back is skipped here with no
                // message, while the support library's FragmentStatePagerAdapter logs a warning
                // for that key before skipping it.
                if (fragment != null) {
                    while (fragments.size() <= index) {
                        fragments.add(null);
                    }
                    fragment.setMenuVisibility(false);
                    fragments.set(index, fragment);
                }
            }
        }
    }
}
