/*
 * Shows the fragment_contact_us layout as a dialog without a title bar and dismisses itself when
 * its close view is tapped.
 */
package com.renvofen.malayalamtalkies.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvofen.malayalamtalkies.R;

/**
 * Dialog with the publisher's contact details; its button closes it.
 */
public class ContactUsFragment extends DialogFragment {

    /**
     * The factory passes no arguments; the fragment needs no state to be recreated.
     */
    public static ContactUsFragment newInstance() {
        return new ContactUsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is built, which calling it in onCreate ensures;
        // theme 0 keeps the default theme for that style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        // The layout has to contain contact_us_close, or findViewById returns null here.
        view.findViewById(R.id.contact_us_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
