/*
 * Shows one page of an image viewer: `create` packs the page number, image URL, description and
 * item total into the arguments. `onCreateView` reads back only the URL and the description. It
 * starts a Picasso load into the zoomable view, with a progress bar that either callback hides,
 * and shows the description panel when the description is non-empty. A single tap then toggles
 * that panel. `onDestroyView` cancels the pending load while `mImageView` and `mWeakContext` are
 * still set, before `onDestroy` clears them.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvofen.malayalamtalkies.R;
import com.renvofen.malayalamtalkies.util.FontCache;
import com.renvofen.malayalamtalkies.view.customview.ImageViewTouch;
import com.renvofen.malayalamtalkies.view.customview.ImageViewTouchBase;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class ImageViewerSlideFragment extends Fragment {
	/**
	 * `ARG_PAGE` and `TOTAL_ITEM` are written by `create`, but `onCreateView` in this class reads
	 * only `ARG_PAGE_IMAGE` and `ARG_PAGE_IMAGE_DESC`.
	 */
	public final static String ARG_PAGE = "page";
	public final static String TOTAL_ITEM = "total_item";
	public final static String ARG_PAGE_IMAGE = "image";
	public final static String ARG_PAGE_IMAGE_DESC = "desc";
	/**
	 * Held weakly. `onCreate` stores the application context and `onCreateView` replaces it with
	 * the activity, so Picasso and `FontCache` receive the activity.
	 */
	private WeakReference<Context> mWeakContext;
	private ImageViewTouch mImageView;
	private ScrollView mScrollView;
	private ProgressBar progressBar;
	/**
	 * Set only when a non-empty description was shown; without it the tap listener does nothing.
	 */
	private boolean mHaveDesc = false;

	public static ImageViewerSlideFragment create(int pageNumber,
			String urlImage, String desc, int size) {
		ImageViewerSlideFragment fragment = new ImageViewerSlideFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		args.putString(ARG_PAGE_IMAGE, urlImage);
		args.putString(ARG_PAGE_IMAGE_DESC, desc);
		args.putInt(TOTAL_ITEM, size);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWeakContext = new WeakReference<Context>(getActivity()
				.getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_screen_slide_page, container, false);
		// Overwrites the application context stored in `onCreate`.
		mWeakContext = new WeakReference<Context>(getActivity());
		mImageView = (ImageViewTouch) rootView.findViewById(R.id.iv_thumb);
		TextView mTextView = (TextView) rootView
				.findViewById(R.id.main_image_title);
		mScrollView = (ScrollView) rootView.findViewById(R.id.descPanelScroll);

		String image, desc;
		// Missing arguments fall back to "", which the checks below treat like null: no image load
		// and no description panel.
		if (getArguments() != null) {
			image = getArguments().getString(ARG_PAGE_IMAGE);
		} else {
			image = "";
		}
		if (getArguments() != null) {
			desc = getArguments().getString(ARG_PAGE_IMAGE_DESC);
		} else {
			desc = "";
		}

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		try {
			// Loading image
			if (image != null && !image.equals("")) {
				// `RGB_565` stores 2 bytes per pixel instead of 4. `fit()` waits until the view is
				// measured, and `centerInside` scales the image to lie wholly within it.
				Picasso.with(mWeakContext.get()).load(image)
						.config(Bitmap.Config.RGB_565)
						.placeholder(R.drawable.noimage_huge)
						.error(R.drawable.noimage_huge).fit().centerInside()
						.into(mImageView, new Callback() {
							@Override
							public void onSuccess() {
								// The null check matters because `onDestroy` nulls `progressBar`,
								// and a Picasso callback can arrive after that.
								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
								}
							}

							@Override
							public void onError() {
								if (progressBar != null) {
									progressBar.setVisibility(View.GONE);
								}
							}
						});
			}
			// Loading description
			if (desc != null && !desc.equals("")) {
				// The font is applied only when the cache returned one; otherwise the layout's
				// default typeface stays.
				WeakReference<Typeface> mMalayalamFont = new WeakReference<Typeface>(
						FontCache.get("fonts/NotoSansMalayalam-Regular.ttf",
								mWeakContext.get()));
				if (mMalayalamFont.get() != null) {
					mTextView.setTypeface(mMalayalamFont.get());
				}
				mHaveDesc = true;
				mScrollView.setVisibility(View.VISIBLE);
				mTextView.setText(desc);
			}
		} catch (Exception e) {
			e.fillInStackTrace();
		}
		mImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		mImageView
				.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
					@Override
					public void onSingleTapConfirmed() {
						// Each confirmed tap flips the panel between `VISIBLE` and `GONE`; with no
						// description the panel stays hidden.
						if (mHaveDesc) {
							if (mScrollView.getVisibility() == View.VISIBLE) {
								mScrollView.setVisibility(View.GONE);
							} else {
								mScrollView.setVisibility(View.VISIBLE);
							}
						}
					}
				});
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Runs after `onDestroyView`, which still needs `mImageView` and `mWeakContext` to cancel
		// the request.
		mImageView = null;
		mWeakContext = null;
		progressBar = null;
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling here stops a late result from being delivered into a page whose view is gone;
		// a pause leaves the load running, since nothing would start it again on resume.
		Picasso.with(mWeakContext.get()).cancelRequest(mImageView);
	}
}
