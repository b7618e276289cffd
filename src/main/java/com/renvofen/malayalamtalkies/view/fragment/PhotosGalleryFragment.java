/*
 * Lists the shared photo gallery in a grid and opens a tapped photo, or one preselected position,
 * in the photo detail screen. The view is built in a fixed order: initialize binds widgets and
 * registers with the gallery from KTAPP, getPhotosList reads that gallery's photos, and
 * setUpGridView either attaches an adapter or shows an error text. The gallery is only read when
 * the view is built. Registration with the gallery lasts until onDestroy.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.renvofen.malayalamtalkies.KTAPP;
import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.model.Photo;
import com.renvofen.malayalamtalkies.model.photoGallery;
import com.renvofen.malayalamtalkies.view.PhotoDetailActivity;
import com.renvofen.malayalamtalkies.view.adapter.PhotoAdapter;
import com.renvofen.malayalamtalkies.view.customview.CollectionView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class PhotosGalleryFragment extends Fragment implements Observer {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String KEY_POSITION = "position";
    private static final String KEY_WANT_TO_OPEN = "wantToOpen";
    /**
     * Holds the application context rather than the activity. The adapter and the detail intents
     * are both built from it.
     */
    private WeakReference<Context> mWeakContext;
    private boolean mWantToOpen;
    private int mPosition;
    private View mView;
    private photoGallery mPhotoGallery;
    private List<Photo> mPhotoList;
    private KTAPP myApp;
    private CollectionView mGridView;
    private TextView mErrorText;

    public PhotosGalleryFragment() {
        // Required empty public constructor
    }

    /**
     * The values go into arguments so they survive when the fragment is recreated. If wantToOpen
     * is true, the detail screen opens at position once, as soon as the view is first built.
     */
    public static PhotosGalleryFragment newInstance(boolean wantToOpen, int position) {
        PhotosGalleryFragment fragment = new PhotosGalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_WANT_TO_OPEN, wantToOpen);
        bundle.putInt(KEY_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mWantToOpen stays false and mPosition stays 0, so nothing opens by
        // itself.
        mWeakContext = new WeakReference<Context>(getActivity().getApplication());
        Bundle bundle = getArguments();
        if (bundle != null) {
            mWantToOpen = bundle.getBoolean(KEY_WANT_TO_OPEN);
            mPosition = bundle.getInt(KEY_POSITION);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_main, container, false);
        initialize();
        getPhotosList();
        setUpGridView();
        if (mWantToOpen) {
            // Cleared with its argument, so a recreated view does not open the photo again.
            mWantToOpen = false;
            getArguments().putBoolean(KEY_WANT_TO_OPEN, false);
            openSelectedItem(mPosition);
        }
        return mView;
    }

    private void initialize() {
        myApp = KTAPP.get();
        // java.util.Observable ignores an observer that is already added, so a rebuilt view does
        // not register this fragment twice.
        myApp.getPhotoGalleryObserver().addObserver(this);
        mGridView = (CollectionView) mView.findViewById(R.id.grid);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSelectedItem(position);
            }
        });

        //Disable pull to refresh
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipelayout);
        mSwipeRefreshLayout.setEnabled(false);

        mErrorText = (TextView) mView.findViewById(R.id.error_text);
    }

    private void getPhotosList() {
        mPhotoGallery = myApp.getPhotoGalleryObserver();
        // A null or empty list leaves mPhotoList null, and setUpGridView then shows the error text
        // instead of an empty grid.
        if (mPhotoGallery != null && mPhotoGallery.getPhotos() != null && mPhotoGallery.getPhotos().size() > 0) {
            mPhotoList = mPhotoGallery.getPhotos();
        }
    }

    private void setUpGridView() {
        // Exactly one branch runs: either the grid gets an adapter or the error text becomes
        // visible.
        if (mPhotoList != null) {
            PhotoAdapter adapter = new PhotoAdapter(mWeakContext.get(), mPhotoList);
            mGridView.setAdapter(adapter);
        } else {
            mErrorText.setText("No photos available");
            mErrorText.setVisibility(View.VISIBLE);
        }
    }

    private void openSelectedItem(int position) {
        Intent intent = new Intent(mWeakContext.get(), PhotoDetailActivity.class);
        // The detail activity gets only the index, not the photo. The "position" extra is expected
        // to point into the same gallery list that backs the grid.
        intent.putExtra("position", position);
        startActivity(intent);
    }

    @Override
    public void update(Observable observable, Object o) {
    }

    @Override
    public void onDestroy() {
        // Undoes the addObserver call made in initialize.
        KTAPP.get().getPhotoGalleryObserver().deleteObserver(this);
        mWeakContext = null;
        if (mPhotoList != null) {
            mPhotoList = null;
        }
        mView = null;
        mGridView = null;
        mErrorText = null;
        super.onDestroy();
    }
}
