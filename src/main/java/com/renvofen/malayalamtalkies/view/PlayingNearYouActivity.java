/*
 * Hosts a two-page pager, theatres first and movies second, with a TabLayout tied to it. The pager
 * adapter records the visible fragment in setPrimaryItem. In finishUpdate, once that fragment has
 * a view, it points the toolbar's refine and map buttons at it. Back presses go to whichever
 * fragment is visible, and the activity's own back handling runs only when no fragment has been
 * recorded yet. Both fragments are cast to View.OnClickListener, so each must implement it.
 */
package com.renvofen.malayalamtalkies.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.view.fragment.ByMovieFragment;
import com.renvofen.malayalamtalkies.view.fragment.ByTheaterFragment;

/**
 * Two tabs, theatres near the user and the movies playing. The toolbar's refine and map buttons
 * and the search item act for the visible tab.
 */
public class PlayingNearYouActivity extends AppCompatActivity {

    /**
     * Toolbar buttons shared by both tabs; their click listeners are reassigned whenever the
     * visible tab changes.
     */
    private ImageView mMapButton;
    private ImageView mRefineButton;
    /**
     * Kept as a field so onBackPressed can ask it for the visible fragment.
     */
    private NearYouPagerAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_near_you);
        setUpActionBar();
        mMapButton = (ImageView) findViewById(R.id.mapButton);
        mRefineButton = (ImageView) findViewById(R.id.refine);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new NearYouPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(mAdapter);
        // Only the presence of "secondTab" matters, not its value; it opens the movies page.
        if (getIntent().hasExtra("secondTab")) {
            pager.setCurrentItem(1);
        }
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // Linked after the current item is set, so the TabLayout takes its selected tab from the
        // pager.
        tabs.setupWithViewPager(pager);
    }

    private void setUpActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.title_playing_near_you);
        }
    }

    /**
     * Both fragments take the shared toolbar buttons when their views are built, so the last one
     * built would own them. They are handed back to the visible tab here, as each fragment's own
     * onCreateView would set them.
     */
    private void bindToolbarButtons(Fragment fragment) {
        // Refine applies to both tabs, so it always follows the visible fragment.
        View.OnClickListener listener = (View.OnClickListener) fragment;
        mRefineButton.setOnClickListener(listener);
        if (fragment instanceof ByTheaterFragment) {
            mMapButton.setImageResource(R.drawable.ic_mapsearch_white);
            mMapButton.setOnClickListener(listener);
        } else {
            mMapButton.setImageResource(R.drawable.ic_mapsearch);
            // On the movies tab the map button gets a different icon and no listener, so tapping
            // it does nothing.
            mMapButton.setOnClickListener(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_playing_near_you, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each tab first leaves its search or refine results; it finishes the activity when it has
     * none.
     */
    @Override
    public void onBackPressed() {
        // Null until the pager first sets a primary item; in that case the default back handling
        // finishes the activity.
        Fragment fragment = mAdapter.getCurrentFragment();
        if (fragment instanceof ByTheaterFragment) {
            ((ByTheaterFragment) fragment).onBackPressed();
        } else if (fragment instanceof ByMovieFragment) {
            ((ByMovieFragment) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    private class NearYouPagerAdapter extends FragmentPagerAdapter {
        /**
         * Updated on every setPrimaryItem call and read by finishUpdate and onBackPressed.
         */
        private Fragment mCurrentFragment;

        NearYouPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it holds no fragment for the position, and
            // a new instance is built each time.
            if (position == 0) {
                return new ByTheaterFragment();
            }
            return new ByMovieFragment();
        }

        @Override
        public int getCount() {
            // Must match the positions handled in getItem and getPageTitle, where 0 is theatres
            // and anything else is movies.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.tab_theatres : R.string.tab_movies);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager passes the object returned for its current page, which is the Fragment
            // built by getItem.
            mCurrentFragment = (Fragment) object;
        }

        /**
         * Runs after the pager's pending fragment views are built, on first layout and on every
         * tab change.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            // The view check waits until the fragment's onCreateView has run, so this binding
            // comes after the fragment's own binding and replaces it.
            if (mCurrentFragment != null && mCurrentFragment.getView() != null) {
                bindToolbarButtons(mCurrentFragment);
            }
        }
    }
}
