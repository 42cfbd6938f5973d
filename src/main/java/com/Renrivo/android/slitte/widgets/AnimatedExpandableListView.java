/*
 * ExpandableListView whose groups open or close at once through the base methods. The listener
 * passed in runs 500 ms later on the UI thread, followed by a redraw of all rows. The nested
 * abstract adapter makes the list's child lookups final and routes them to getRealChildView and
 * getRealChildrenCount, which subclasses implement.
 */
package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.Renrivo.android.slitte.utils.callbacks.ICallback;

/**
 * ExpandableListView, deren Gruppen mit Animation auf- und zuklappen.
 * Die Gruppe wird sofort auf-/zugeklappt; der Callback kommt nach der Animationsdauer,
 * damit der Adapter waehrenddessen seine Pfeil-Animation zeigen kann.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	/**
	 * Delay in milliseconds between the expand or collapse and the callback plus redraw.
	 */
	public static final int ANIMATION_DURATION = 500;

	public AnimatedExpandableListView(Context _context) {
		super(_context);
	}

	public AnimatedExpandableListView(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
	}

	public AnimatedExpandableListView(Context _context, AttributeSet _attrs, int _iDefStyle) {
		super(_context, _attrs, _iDefStyle);
	}

	/**
	 * Returns expandGroup's own result; the callback is scheduled even when that result is false.
	 */
	public boolean expandGroupWithAnimation(int _iGroupPos, ICallback _callback) {
		boolean bRet = expandGroup(_iGroupPos);
		finishAnimation(_callback);
		return bRet;
	}

	public boolean collapseGroupWithAnimation(int _iGroupPos, ICallback _callback) {
		boolean bRet = collapseGroup(_iGroupPos);
		finishAnimation(_callback);
		return bRet;
	}

	/**
	 * postDelayed queues the runnable on the view's handler, so it runs on the UI thread after the
	 * delay.
	 */
	private void finishAnimation(final ICallback _callback) {
		postDelayed(new Runnable() {

			@Override
			public void run() {
				if (_callback != null) {
					_callback.callback();
				}
				// Rebinds all visible rows after the callback, so any state the callback changed
				// shows up.
				invalidateViews();
			}
		}, ANIMATION_DURATION);
	}

	/**
	 * Adapter fuer die AnimatedExpandableListView: die Kinder liefern getRealChildView/getRealChildrenCount.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		public abstract View getRealChildView(int _iGroupPosition, int _iChildPosition, boolean _bIsLastChild, View _convertView, ViewGroup _parent);

		public abstract int getRealChildrenCount(int _iGroupPosition);

		/**
		 * Final, so subclasses cannot bypass getRealChildView.
		 */
		@Override
		public final View getChildView(int _iGroupPosition, int _iChildPosition, boolean _bIsLastChild, View _convertView, ViewGroup _parent) {
			return getRealChildView(_iGroupPosition, _iChildPosition, _bIsLastChild, _convertView, _parent);
		}

		@Override
		public final int getChildrenCount(int _iGroupPosition) {
			return getRealChildrenCount(_iGroupPosition);
		}
	}
}
