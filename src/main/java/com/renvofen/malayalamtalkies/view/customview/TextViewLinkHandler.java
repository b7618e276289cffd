/*
 * On a finger lift, finds the character under the touch and, if a URLSpan covers it, passes that
 * span's URL to onLinkClick and consumes the event. Any other event, or a lift away from a link,
 * goes to LinkMovementMethod as usual.
 */
package com.renvofen.malayalamtalkies.view.customview;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A movement method that hands tapped links to onLinkClick instead of opening them.
 */
public abstract class TextViewLinkHandler extends LinkMovementMethod {

    public abstract void onLinkClick(String url);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }
        // The text layout's coordinates exclude the view's padding and include its scroll, so the
        // touch point is converted before the lookup.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = widget.getLayout().getLineForVertical(y);
        int offset = widget.getLayout().getOffsetForHorizontal(line, x);
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        if (links.length != 0) {
            // Clears the selection LinkMovementMethod places on a link when it is pressed.
            Selection.removeSelection(buffer);
            // Where links overlap, only the first span returned is used.
            onLinkClick(links[0].getURL());
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
