/*
 * Runs a four-page intro carousel and then hands off to the main screen. The pager's nested
 * adapter builds one image page per entry of a list of page numbers, and each page selection
 * recolors four indicator views so that only the current one uses the progress color. The skip
 * button, the pager's swipe-out-at-end callback and the next button on the last page all call
 * startApp. startApp forwards the launch extras to MainActivity and finishes this activity.
 */
package com.renvofen.malayalamtalkies.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.view.customview.CustomViewPagerSwipeEnds;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class IntroPageActivity extends AppCompatActivity implements View.OnClickListener {

    private CustomViewPagerSwipeEnds mPager;
    private View mView1;
    private View mView2;
    private View mView3;
    private View mView4;
    /**
     * Weak handle on this activity, used for the adapter's context and every indicator color
     * lookup; onDestroy sets it to null.
     */
    private WeakReference<Context> mWeakContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_page);
        initialize();
        setUpViewPager();
    }

    private void initialize() {
        ImageButton mNextButton = (ImageButton) findViewById(R.id.nextButton);
        mNextButton.setOnClickListener(this);
        mView1 = findViewById(R.id.view1);
        mView2 = findViewById(R.id.view2);
        mView3 = findViewById(R.id.view3);
        mView4 = findViewById(R.id.view4);
        Button mSkipButton = (Button) findViewById(R.id.skipButton);
        mSkipButton.setOnClickListener(this);
        mWeakContext = new WeakReference<Context>(this);
    }

    private void setUpViewPager() {

        mPager = (CustomViewPagerSwipeEnds) findViewById(R.id.myviewpager);
        // Keeps one page on each side of the current page inflated; pages farther away are removed
        // through the adapter's destroyItem.
        mPager.setOffscreenPageLimit(1);
        mPager.setOnSwipeOutListener(new CustomViewPagerSwipeEnds.OnSwipeOutListener() {

            @Override
            public void onSwipeOutAtEnd() {
                startApp();
            }
        });

        // The numbers 1 to 4 select the intro drawables in instantiateItem, and the list size sets
        // the page count. The next button's end check compares against the literal 4, so adding a
        // page means changing both.
        ArrayList<Integer> pageNumbers = new ArrayList<>();
        pageNumbers.add(1);
        pageNumbers.add(2);
        pageNumbers.add(3);
        pageNumbers.add(4);
        CustomPagerAdapter mAdapter = new CustomPagerAdapter(mWeakContext.get(), pageNumbers);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // For positions 0 to 3, exactly one of the four indicators gets progress_color and
                // the other three get detail_button_pressed; any other position leaves the colors
                // unchanged.
                switch (position) {

                    case 0:
                        mView1.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.progress_color));
                        mView2.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.detail_button_pressed));
                        mView3.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.detail_button_pressed));
                        mView4.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.detail_button_pressed));
                        break;

                    case 1:
                        mView1.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.detail_button_pressed));
                        mView2.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.progress_color));
                        mView3.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.detail_button_pressed));
                        mView4.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.detail_button_pressed));
                        break;
                    case 2:
                        mView1.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.detail_button_pressed));
                        mView2.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.detail_button_pressed));
                        mView3.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.progress_color));
                        mView4.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.detail_button_pressed));
                        break;
                    case 3:
                        mView1.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.detail_button_pressed));
                        mView2.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.detail_button_pressed));
                        mView3.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.detail_button_pressed));
                        mView4.setBackgroundColor(ContextCompat.getColor(mWeakContext.get(), R.color.progress_color));
                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mPager.setAdapter(mAdapter);
    }

    private static class CustomPagerAdapter extends PagerAdapter {

        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private ArrayList<Integer> mPageNumbers;

        public CustomPagerAdapter(Context context, ArrayList<Integer> pageNumbers) {
            mContext = context;
            // The inflater is looked up once here and reused for every page.
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPageNumbers = pageNumbers;
        }

        @Override
        public int getCount() {
            return mPageNumbers.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching, because the adapter must add the view to the container
            // itself below. The returned view serves as the page key that isViewFromObject checks.
            View itemView = mLayoutInflater.inflate(R.layout.row_intro, container, false);
            Integer pageNumber = mPageNumbers.get(position);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_thumb);
            int imageResId = 0;
            switch (pageNumber) {
                case 1:
                    imageResId = R.drawable.intro1;
                    break;
                case 2:
                    imageResId = R.drawable.intro2;
                    break;
                case 3:
                    imageResId = R.drawable.intro3;
                    break;
                case 4:
                    imageResId = R.drawable.intro4;
                    break;
            }
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888. fit() scales the image to
            // the ImageView's measured size, so the load waits until the view has been laid out.
            Picasso.with(mContext).load(imageResId).config(Bitmap.Config.RGB_565).noFade().fit().noPlaceholder().into(imageView);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }

    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {

            case R.id.skipButton:
                startApp();
                break;

            case R.id.nextButton:

                // nextItem is the current index plus one. On the last page, index 3 gives 4, which
                // equals the page count, so the app starts instead of the pager moving.
                final int nextItem = getItem(+1);
                if (nextItem == 4) {
                    startApp();
                } else {
                    mPager.setCurrentItem(nextItem, true);
                }
                break;
        }
    }

    private void startApp() {
        // Extras are forwarded only when the launch intent carried some; without extras no
        // activity is started and this screen just finishes.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(extras);
            // With CLEAR_TOP, if a MainActivity is already in the task, the activities above it
            // are removed and that instance receives this intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Returns the current index plus the offset, or 0 when mPager is null, as it is after
     * onDestroy.
     */
    private int getItem(int i) {
        if (mPager != null) {
            return mPager.getCurrentItem() + i;
        }
        return 0;
    }

    @Override
    protected void onDestroy() {
        // The view fields and the weak reference are set to null before super.onDestroy; getItem's
        // null check on mPager covers calls made after this point.
        mPager = null;
        mView1 = null;
        mView2 = null;
        mView3 = null;
        mView4 = null;
        mWeakContext = null;
        super.onDestroy();
    }
}
