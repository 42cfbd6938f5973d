/*
 * Shows a string as one bold TextView per character and animates the characters that change.
 * refreshTextViews passes each value to makeTextViews, which drops surplus views. It then walks
 * the string from its last character and lets makeTextView create, set or fade each view. The
 * first call fills in the text at once. Later calls fade each changed character out and back in,
 * with each changed one starting 150 ms after the previous one.
 */
package com.Renrivo.android.slitte.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomTextSwitcher extends LinearLayout {

    /**
     * Index i holds the i-th character from the right, and its view sits at layout position
     * size-1-i because new views go to the front of contentLayout.
     */
    ArrayList<TextView> textViews = new ArrayList<>();
    private LinearLayout contentLayout = null;
    private String oldValue = "";

    private Context m_context = null;
    private Activity m_activity = null;

    /**
     * True only until the first refreshTextViews call, which shows its value without animation.
     */
    private boolean isNotInitialized = true;

    public CustomTextSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);

        m_context = context;
        // The context is cast to Activity, so this view can only be created with an Activity
        // context.
        m_activity = (Activity) m_context;

        LayoutInflater layoutInflater = (LayoutInflater) m_context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(com.Renrivo.android.slitte.R.layout.custom_text_switcher, this);

        contentLayout = (LinearLayout) findViewById(com.Renrivo.android.slitte.R.id.customTextSwitcherContent);

    }

    public void refreshTextViews(final String _value) {
        makeTextViews(_value, isNotInitialized);

        isNotInitialized = false;
    }

    /**
     * 
     * @param _value
     *            Nutzereingabe
     */
    private void makeTextViews(final String _value, boolean _first) {

        // An equal value does nothing at all, and _value must not be null.
        if (!_value.equals(oldValue)) {

            if (oldValue.length() != _value.length()) {
                int counter = textViews.size();

                // Removes entries from the list's end and children from the layout's front, which
                // are the same views. For example, with 5 views and a 3-character value, indexes 4
                // and 3 go and counter ends at 3.
                for (int i = textViews.size() - 1; i >= 0; i--) {
                    if (_value.length() < counter) {
                        contentLayout.removeViewAt(0);
                        textViews.remove(i);
                        counter = counter - 1;
                    }
                }
            }

            if (textViews.size() == 0) {

            }

            int number = textViews.size();
            String reversedValue;
            long delay = 150;

            // Reversing makes index 0 the rightmost character, so the views stay aligned from the
            // right when the length changes, as in "99" to "100".
            reversedValue = new StringBuilder(_value).reverse().toString();

            for (int i = 0; i < reversedValue.length(); i++) {
                // On the first call the list is empty, so every character gets a new view.
                boolean newTextView = i >= number || _first ? true : false;

                makeTextView("" + reversedValue.charAt(i), newTextView, i, _first, delay);

                // An animated view still holds its old text here, so each changed character pushes
                // the next start back 150 ms. For example, "129" to "135" fades 5 at 150 ms and 3
                // at 300 ms, while 1 is set directly.
                if (!_first
                        && !String.valueOf(reversedValue.charAt(i)).equalsIgnoreCase(
                                "" + textViews.get(i).getText())) {
                    delay = delay + 150;
                }
            }

            oldValue = _value;
        }
    }

    /**
     * 
     * @param _newTextView
     * @param _position
     * @param first
     *            true = Beim ersten Mal anzeigen / false = gibt es schon
     */
    private void makeTextView(final String _value, final boolean _newTextView, final int _position,
            final boolean first, long _when) {

        // A new view goes to the front of the layout but the end of the list, which keeps the
        // right-to-left index order.
        if (_newTextView) {
            final TextView tv = new TextView(m_context);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
            tv.setTypeface(null, Typeface.BOLD);

            contentLayout.addView(tv, 0);
            textViews.add(tv);
        }

        // Animates only after the first call and only when the shown character differs, ignoring
        // case. Otherwise the text is set at once.
        if (!_value.equalsIgnoreCase("" + textViews.get(_position).getText()) && !first) {

            // A view showing a comma switches to 0 right away, before the delayed fade.
            if (("" + textViews.get(_position).getText()).equalsIgnoreCase(",")) {
                textViews.get(_position).setText("0");
            }

            textViews.get(_position).postDelayed(new Runnable() {

                @Override
                public void run() {
                    final Animation in = new AlphaAnimation(0.0f, 1.0f);
                    in.setDuration(500);

                    Animation out = new AlphaAnimation(1.0f, 0.3f);
                    out.setDuration(400);
                    contentLayout.requestLayout();

                    // A new view has no text yet, so it gets its character before fading out.
                    if (_newTextView) {
                        textViews.get(_position).setText(_value);
                    }

                    textViews.get(_position).startAnimation(out);

                    out.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        // The new character is set only after the 400 ms fade to 30% opacity ends,
                        // and then it fades in over 500 ms.
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            textViews.get(_position).setText(_value);
                            textViews.get(_position).startAnimation(in);
                        }
                    });
                }
            }, _when);
        }
        else {
            textViews.get(_position).setText(_value);
        }
    }
}
