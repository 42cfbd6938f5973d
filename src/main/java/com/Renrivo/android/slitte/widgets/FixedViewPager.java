package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.Renrivo.android.helpers.Logger;

/**
 * ViewPager des Hauptbildschirms. Faengt den bekannten Fehler "pointerIndex out of range" ab,
 * der bei Multitouch-Gesten (z.B. Zoom in einer WebView) in ViewPager auftritt.
 */
public class FixedViewPager extends ViewPager {

	public FixedViewPager(Context _context) {
		super(_context);
	}

	public FixedViewPager(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent _event) {
		try {
			return super.onInterceptTouchEvent(_event);
		} catch (IllegalArgumentException e) {
			Logger.e("FixedViewPager: " + e.getMessage());
			// Returning false lets the child view keep the gesture instead of the pager taking it
			// over.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent _event) {
		try {
			return super.onTouchEvent(_event);
		} catch (IllegalArgumentException e) {
			Logger.e("FixedViewPager: " + e.getMessage());
			// The failed event counts as not handled; no exception leaves the view.
			return false;
		}
	}
}
