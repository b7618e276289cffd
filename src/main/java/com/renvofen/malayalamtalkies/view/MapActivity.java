/*
 * Reads the theatre list from the "mapArrayList" extra and hands it to the custom view in the
 * layout, which draws each located theatre as a dot with its name. setTheatres parses each
 * "geo_location" into a latitude/longitude pair, kept in step with a list of names, and then asks
 * for a redraw. onDraw recomputes the bounding box on every pass, picks one scale for both axes
 * and centres the box in the padded area. The up arrow in the action bar finishes the activity.
 */
package com.renvofen.malayalamtalkies.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import com.renvofen.malayalamtalkies.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Plots the theatres of the list screen that carry a "lat,lng" geo_location as labelled points,
 * scaled to fit their bounds. The "data" and "plottype" extras are not needed for that.
 */
public class MapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        setUpActionBar();

        // The extra is cast unchecked to a list of string maps; setTheatres reads "geo_location"
        // and "name" from each map.
        List<HashMap<String, String>> theatres =
                (List<HashMap<String, String>>) getIntent().getSerializableExtra("mapArrayList");
        TheatrePlotView plotView = (TheatrePlotView) findViewById(R.id.theatre_plot);
        plotView.setTheatres(theatres);
    }

    private void setUpActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow and title are set only when a bar
        // exists; taps on the arrow are handled in onOptionsItemSelected.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.title_map);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * North is up; longitude and latitude share one scale so distances keep their proportions.
     */
    public static class TheatrePlotView extends View {
        /**
         * Runs parallel to mPoints: index i of each list describes the same theatre, which holds
         * because setTheatres appends to both together.
         */
        private final List<String> mNames = new ArrayList<>();
        /**
         * Each entry is {latitude, longitude} in degrees, as split from "lat,lng".
         */
        private final List<double[]> mPoints = new ArrayList<>();
        private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mDotRadius;
        private final float mPadding;

        public TheatrePlotView(Context context, AttributeSet attrs) {
            super(context, attrs);
            Resources res = getResources();
            setBackgroundColor(ContextCompat.getColor(context, R.color.map_plot_background));
            mDotPaint.setColor(ContextCompat.getColor(context, R.color.map_plot_dot));
            mTextPaint.setColor(ContextCompat.getColor(context, R.color.map_plot_label));
            mTextPaint.setTextSize(res.getDimension(R.dimen.map_plot_label_text));
            mDotRadius = res.getDimension(R.dimen.map_plot_dot_radius);
            mPadding = res.getDimension(R.dimen.map_plot_padding);
        }

        public void setTheatres(List<HashMap<String, String>> theatres) {
            // Clearing first makes each call replace the earlier set rather than add to it.
            mNames.clear();
            mPoints.clear();
            for (HashMap<String, String> theatre : theatres) {
                String geo = theatre.get("geo_location");
                // Theatres without a geo_location are skipped, so they get neither a dot nor a
                // label.
                if (geo != null) {
                    String[] latLng = geo.split(",");
                    mPoints.add(new double[]{Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())});
                    mNames.add(theatre.get("name"));
                }
            }
            // Requests a redraw so the new points appear.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // With no located theatres, a centred message replaces the plot.
            if (mPoints.isEmpty()) {
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(getResources().getString(R.string.map_no_locations),
                        getWidth() / 2f, getHeight() / 2f, mTextPaint);
                return;
            }
            // The maxima start at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest
            // positive double, not the most negative one.
            double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
            double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
            for (double[] p : mPoints) {
                minLat = Math.min(minLat, p[0]);
                maxLat = Math.max(maxLat, p[0]);
                minLng = Math.min(minLng, p[1]);
                maxLng = Math.max(maxLng, p[1]);
            }
            float width = getWidth() - 2 * mPadding;
            float height = getHeight() - 2 * mPadding;
            double spanLat = maxLat - minLat;
            double spanLng = maxLng - minLng;
            // A zero span on one axis puts no limit on the scale, so the other axis decides it.
            // For example, spanLng 1.0 and spanLat 0.5 in an 800 by 300 area give min(800, 600) =
            // 600 pixels per degree.
            double scale = Math.min(spanLng > 0 ? width / spanLng : Double.MAX_VALUE,
                    spanLat > 0 ? height / spanLat : Double.MAX_VALUE);
            if (scale == Double.MAX_VALUE) {
                // A single place: it is drawn in the middle.
                scale = 0;
            }
            // Centres the scaled box: with the numbers above, left = padding + (800 - 600) / 2 =
            // padding + 100 and top = padding + (300 - 300) / 2 = padding.
            double left = mPadding + (width - spanLng * scale) / 2;
            double top = mPadding + (height - spanLat * scale) / 2;
            for (int i = 0; i < mPoints.size(); i++) {
                float x = (float) (left + (mPoints.get(i)[1] - minLng) * scale);
                // Latitude is measured down from maxLat because screen y grows downward; a point
                // at latitude 10.5 (maxLat) and longitude 77.0 (maxLng) lands at (padding + 700,
                // padding).
                float y = (float) (top + (maxLat - mPoints.get(i)[0]) * scale);
                canvas.drawCircle(x, y, mDotRadius, mDotPaint);
                // Labels on the right half go to the left of their dot, so they stay on screen.
                boolean rightHalf = x > getWidth() / 2f;
                mTextPaint.setTextAlign(rightHalf ? Paint.Align.RIGHT : Paint.Align.LEFT);
                // Twice the dot radius leaves a gap between the dot and its text.
                float textX = rightHalf ? x - 2 * mDotRadius : x + 2 * mDotRadius;
                // drawText puts the baseline at y, so lowering it by a third of the text size sets
                // the label roughly level with the dot's centre.
                canvas.drawText(mNames.get(i), textX, y + mTextPaint.getTextSize() / 3, mTextPaint);
            }
        }
    }
}
