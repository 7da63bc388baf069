/*
 * Runs a vocabulary test as four pages in a ViewPager: mode choice, instructions, the test itself
 * and results. Button handlers in the activity move the pager forward, record the chosen Quick or
 * Full mode and count test steps. The inner adapter creates each page's fragment and keeps weak
 * references to them, so the activity can call the test fragment directly. The step and the mode
 * survive recreation through the saved-state bundle. The back key moves back through the first
 * pages and asks for confirmation from the test page onward.
 */
package com.ixdavex.mobilingua.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.fragments.TestInstructionsFragment;
import com.ixdavex.mobilingua.fragments.TestMainFragment;
import com.ixdavex.mobilingua.fragments.TestModeFragment;
import com.ixdavex.mobilingua.fragments.TestResultsFragment;
import com.ixdavex.mobilingua.utils.AnimationUtils;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

import java.lang.ref.WeakReference;

public class TestActivity extends AppCompatActivity {
    private static final String LOG_TAG = "TestActivity";

    /**
     * Page order of the pager. The back handling and the forward moves by one rely on these being
     * consecutive in this order, and getCount returns 4 to match.
     */
    private static final int MODE_FRAGMENT_POSITION = 0;
    private static final int INSTRUCTIONS_FRAGMENT_POSITION = 1;
    private static final int MAIN_FRAGMENT_POSITION = 2;
    private static final int RESULTS_FRAGMENT_POSITION = 3;

    /**
     * Share link pattern filled with the level value, the stored test result and the language
     * being learnt.
     */
    private static final String SHARE_URL = "https://vocab-share.example/ru/Share/TestResult/?levelCode=%s&wordCount=%s&langCode=%s";

    /**
     * Bundle keys for the step counter and for the mode's enum name.
     */
    private static final String STATE_KEY_STEP = "VocabularyTestActivityStep";
    private static final String STATE_KEY_TUTOR_MODE = "TestMode";

    private ViewPager pager;

    private FragmentStatePagerAdapter pagerAdapter;

    /**
     * The chosen test mode, which stays null until a mode button is tapped or a saved mode is
     * restored, so getTestMode can return null.
     */
    private TestMode testMode;

    public TestMode getTestMode() {
        return testMode;
    }

    /**
     * Test step counter. It is set to 1 when the test starts and raised to 2 only in Full mode,
     * after the first step is completed.
     */
    private int step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter may already exist because onAttachFragment runs for fragments restored
        // during super.onCreate and creates the adapter itself. Reusing that instance keeps the
        // fragment references it has already collected.
        if (pagerAdapter == null) {
            pagerAdapter = new PagerAdapter(getFragmentManager());
        }
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items, so the up arrow is the only action in the bar.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_KEY_STEP, step);
        // The mode is not chosen yet while the mode selection page is shown
        if (testMode != null) {
            outState.putString(STATE_KEY_TUTOR_MODE, testMode.toString());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // getInt gives 0 when the key is absent; a missing mode string leaves testMode unset.
        step = savedInstanceState.getInt(STATE_KEY_STEP);
        String savedMode = savedInstanceState.getString(STATE_KEY_TUTOR_MODE);
        if (savedMode != null) {
            testMode = TestMode.valueOf(savedMode);
        }
    }

    @Override
    public void onBackPressed() {
        // Page 0 closes the activity and page 1 returns to page 0. The test and results pages show
        // a yes/no dialog, and only yes finishes the activity.
        if (pager.getCurrentItem() == 0) {
            finish();
        } else if (pager.getCurrentItem() < MAIN_FRAGMENT_POSITION) {
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
        } else {
            // Leaving a running test needs confirmation
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            finish();
                            break;
                        // No only dismisses the dialog, so the current page and progress stay as
                        // they were.
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setIcon(R.drawable.ic_warning_128)
                    .setMessage(getString(R.string.activity_test_cancel))
                    .setPositiveButton(getString(R.string.alert_dialog_yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.alert_dialog_no), dialogClickListener)
                    .show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On request code 0 with RESULT_OK, the returned lemma and language pair are passed back
        // to LookupActivity.lookupWord together with this activity.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String lemma = data.getStringExtra(LookupActivity.LEMMA_KEY);
            String langFrom = data.getStringExtra(LookupActivity.LANG_FROM_KEY);
            String langTo = data.getStringExtra(LookupActivity.LANG_TO_KEY);
            LookupActivity.lookupWord(lemma, langFrom, langTo, true, this);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // This can run before onCreate assigns the adapter, so the adapter is created here when it
        // is missing and every attached test fragment is recorded in it.
        if (pagerAdapter == null) {
            pagerAdapter = new PagerAdapter(getFragmentManager());
        }
        ((PagerAdapter) pagerAdapter).setFragment(fragment);
    }

    public void quickModeButton_onClick(View view) {
        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                // The mode is recorded before the pager moves from the mode page to the
                // instructions page.
                testMode = TestMode.Quick;
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });
    }

    public void fullModeButton_onClick(View view) {
        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                testMode = TestMode.Full;
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });
    }

    public void startButton_onClick(View view) {
        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                // Moves from the instructions page to the test page and starts the step count at
                // 1, which nextStep_onClick checks for the extra step in Full mode.
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                step = 1;
            }
        });
    }

    public void nextStep_onClick(View view) {
        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {

                // Gets the test fragment through the adapter, which returns the instance held in
                // its weak reference or creates a new one when none is held.
                TestMainFragment fragment = ((TestMainFragment) pagerAdapter.getItem(MAIN_FRAGMENT_POSITION));

                // nextStep reports whether the current step is finished; when it returns false
                // nothing changes here.
                boolean completed = fragment.nextStep();
                if (completed) {

                    // The full test has a second step before the results page
                    if (testMode == TestMode.Full && step == 1) {
                        step += 1;
                    } else {
                        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    }

                }
            }
        });
    }

    public void publish_onClick(View view) {
        new AnimationUtils.ViewAnimation(view).click(new AnimationUtils.ClickListener() {
            @Override
            public void onClick() {
                // Shares the stored vocabulary test result rather than the learnt-word count,
                // using the same three placeholders.
                int testResult = PreferenceHelper.getVocabularyTestResult();
                Uri uri = Uri.parse(String.format(SHARE_URL,
                        PreferenceHelper.getUserLevel().getValue(),
                        testResult,
                        PreferenceHelper.getLanguageLearn()));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    public void finish_onClick(View view) {
        // Closes at once, with no confirmation dialog, unlike the back key on the test and results
        // pages.
        finish();
    }


    /**
     * Serves the four pages and remembers each fragment through a weak reference. This covers both
     * fragments it creates and those the system re-attaches after recreation, without keeping them
     * alive.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
            // One slot per page, sized from getCount.
            fragments = new WeakReference[getCount()];
        }

        // Fragments created or re-attached by the system, kept so the activity can reach them
        protected WeakReference[] fragments;

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // A cached fragment that is still alive is reused. Otherwise a new fragment for the
            // position is created and cached, so repeated calls give the same instance while
            // something else still references it.
            if (fragments[position] != null && fragments[position].get() != null) {
                fragment = (Fragment) fragments[position].get();
            } else if (position == MODE_FRAGMENT_POSITION) {
                fragment = new TestModeFragment();
                fragments[position] = new WeakReference<Fragment>(fragment);
            } else if (position == INSTRUCTIONS_FRAGMENT_POSITION) {
                fragment = new TestInstructionsFragment();
                fragments[position] = new WeakReference<Fragment>(fragment);
            } else if (position == MAIN_FRAGMENT_POSITION) {
                fragment = new TestMainFragment();
                fragments[position] = new WeakReference<Fragment>(fragment);
            } else if (position == RESULTS_FRAGMENT_POSITION) {
                fragment = new TestResultsFragment();
                fragments[position] = new WeakReference<Fragment>(fragment);
            } else {
                fragment = null;
            }
            return fragment;
        }

        public void setFragment(Fragment fragment) {
            // Finds a fragment's page from its type; a fragment of any other type keeps -1 and is
            // not stored.
            int position = -1;
            if (fragment instanceof TestModeFragment) {
                position = MODE_FRAGMENT_POSITION;
            }
            if (fragment instanceof TestInstructionsFragment) {
                position = INSTRUCTIONS_FRAGMENT_POSITION;
            }
            if (fragment instanceof TestMainFragment) {
                position = MAIN_FRAGMENT_POSITION;
            }
            if (fragment instanceof TestResultsFragment) {
                position = RESULTS_FRAGMENT_POSITION;
            }
            if (position != -1) {
                fragments[position] = new WeakReference<Fragment>(fragment);
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }


    public enum TestMode {
        Quick,
        Full
    }
}
