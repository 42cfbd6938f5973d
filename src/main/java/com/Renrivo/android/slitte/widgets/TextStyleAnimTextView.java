/*
 * TextView that changes its style either directly or, when asked to animate and the style differs,
 * by fading to 30 % opacity over 125 ms, applying the new style, and fading back over another 125
 * ms.
 */
package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * TextView, deren Schriftstil (normal/fett) wahlweise mit einer kurzen Ueberblendung wechselt.
 */
public class TextStyleAnimTextView extends TextView {

	private static final int ANIMATION_DURATION = 250;

	/**
	 * -1 matches no Typeface style constant, so the first animated call with a real style
	 * animates.
	 */
	private int m_iCurrentStyle = -1;

	public TextStyleAnimTextView(Context _context) {
		super(_context);
	}

	public TextStyleAnimTextView(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
	}

	public TextStyleAnimTextView(Context _context, AttributeSet _attrs, int _iDefStyle) {
		super(_context, _attrs, _iDefStyle);
	}

	/**
	 * Setzt Schrift und Stil.
	 * @param _bAnimate true: der Wechsel wird ausgeblendet und wieder eingeblendet (nur wenn sich der Stil aendert)
	 */
	public void setTypeface(final Typeface _tf, final int _iStyle, boolean _bAnimate) {
		if (!_bAnimate || _iStyle == m_iCurrentStyle) {
			m_iCurrentStyle = _iStyle;
			super.setTypeface(_tf, _iStyle);
			return;
		}

		// Recorded before the fade starts, so a repeated call with the same style during the fade
		// takes the direct path instead of starting a second fade.
		m_iCurrentStyle = _iStyle;
		AlphaAnimation fadeOut = new AlphaAnimation(1f, 0.3f);
		fadeOut.setDuration(ANIMATION_DURATION / 2);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation _animation) {
			}

			@Override
			public void onAnimationRepeat(Animation _animation) {
			}

			@Override
			public void onAnimationEnd(Animation _animation) {
				// The style changes at the dimmest point of the fade, which hides the change in
				// glyph shapes.
				TextStyleAnimTextView.super.setTypeface(_tf, _iStyle);
				AlphaAnimation fadeIn = new AlphaAnimation(0.3f, 1f);
				fadeIn.setDuration(ANIMATION_DURATION / 2);
				startAnimation(fadeIn);
			}
		});
		startAnimation(fadeOut);
	}
}
