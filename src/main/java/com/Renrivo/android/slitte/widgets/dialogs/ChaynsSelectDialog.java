/*
 * Shows a list of items in a dialog, lets the user pick one or several, and hands the chosen items
 * to an IValueCallback. The setters only take effect before onCreate. onCreate builds the list
 * from m_items, trims a single-select list to one preselected item, and wires the buttons, the
 * cancel handler and the quick-finder filter. The inner adapter draws rows and toggles selection:
 * in single-select mode a tap closes the dialog at once, while multi-select waits for the positive
 * button. m_items holds every item, whereas the adapter holds only those matching the current
 * search text.
 */
package com.Renrivo.android.slitte.widgets.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.slitte.widgets.R;
import com.Renrivo.android.slitte.widgets.dialogs.callbacks.IValueCallback;
import com.Renrivo.android.slitte.widgets.dialogs.data.ImageLoader;
import com.Renrivo.android.slitte.widgets.dialogs.models.ChaynsSelectDialogListItem;

import java.util.ArrayList;
import java.util.List;

public class ChaynsSelectDialog extends ChaynsDialog {

	/**
	 * Full item list; the adapter may show only a filtered subset of it, so lookups that must see
	 * every item go through this list.
	 */
	private ArrayList<ChaynsSelectDialogListItem> m_items;
	private IValueCallback<ArrayList<ChaynsSelectDialogListItem>> m_callback;
	private boolean m_multiselect;
	private boolean m_showQuickFinder;
	private boolean m_showWaitCursor;
	private int m_waitCursorColorID;
	/**
	 * Set at the start of onCreate. After that, the configuration setters become no-ops and
	 * addListItems starts working.
	 */
	private boolean m_isCreated;
	/**
	 * Holds the rows currently shown, which after a search can be fewer than m_items.
	 */
	private ChaynsSelectDialogListAdapter m_listAdapter;
	private TextView m_tvChaynsDialogTitle, m_tvChaynsDialogMessage;
	private ProgressBar m_pbChaynsSelectDialog;
	private String m_quickFinderHintText;

	private class ChaynsSelectDialogListAdapter extends ArrayAdapter<ChaynsSelectDialogListItem> implements AdapterView.OnItemClickListener {

		private LayoutInflater m_inflater;
		/**
		 * When true, every row shows its image container, even for items whose icon URL is null.
		 */
		private boolean m_forceShowPic;

		public ChaynsSelectDialogListAdapter(final Context context, final int resource, final List<ChaynsSelectDialogListItem> objects) {
			super(context, resource, objects);

			m_inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Row views are recycled, so child views are looked up once and kept in the row's tag
			// instead of calling findViewById on every bind.
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = m_inflater.inflate(R.layout.chayns_dialog_list_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.rlChaynsSelectDialogItem = (RelativeLayout) convertView.findViewById(R.id.rlChaynsSelectDialogItem);
				viewHolder.vChaynsSelectDialogListDivider = convertView.findViewById(R.id.vChaynsSelectDialogListDivider);
				viewHolder.tvChaynsSelectDialogListText = (TextView) convertView.findViewById(R.id.tvChaynsSelectDialogListText);
				viewHolder.ivChaynsSelectDialogListImage = (ImageView) convertView.findViewById(R.id.ivChaynsSelectDialogListImage);
				viewHolder.rlChaynsSelectDialogListImageContainer = (RelativeLayout) convertView.findViewById(R.id.rlChaynsSelectDialogListImageContainer);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Selected rows get the Percent20 background and others the login background color;
			// the color is set on every bind so a recycled row never keeps the previous item's
			// color.
			final int bgColor = getContext().getResources().getColor(getItem(position).isSelected() ? R.color.Percent20 : R.color.com_Renrivo_sdk_activity_login_background);
			viewHolder.rlChaynsSelectDialogItem.setBackgroundColor(bgColor);
			// Hides the divider above the first row only, so dividers appear between rows and not
			// above the list.
			viewHolder.vChaynsSelectDialogListDivider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			viewHolder.tvChaynsSelectDialogListText.setText(getItem(position).getValue());
			if (m_forceShowPic)
			{
				viewHolder.rlChaynsSelectDialogListImageContainer.setVisibility(View.VISIBLE);
				// The image view is tagged with the URL it should show and cleared first, so a
				// recycled row does not display the previous item's picture while the new one
				// loads.
				viewHolder.ivChaynsSelectDialogListImage.setTag(getItem(position).getIconURL());
				viewHolder.ivChaynsSelectDialogListImage.setImageBitmap(null);
				ImageLoader.getInstance().loadImage(getItem(position).getIconURL(), viewHolder.ivChaynsSelectDialogListImage, m_forceShowPic);
			}
			else
			{
				viewHolder.rlChaynsSelectDialogListImageContainer.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

			final ChaynsSelectDialogListItem item = getItem(position);

			for (int i = 0; i < m_items.size(); i++) {

				// In single-select mode every other item is cleared. In multi-select mode other
				// items are left as they are and only the tapped item toggles.
				if (!m_multiselect && !m_items.get(i).equals(item)) {
					m_items.get(i).setSelected(false);
				}
				else if (m_items.get(i).equals(item)) {
					m_items.get(i).setSelected(!m_items.get(i).isSelected());
				}

				// getPosition returns -1 for items filtered out of the adapter, so only visible
				// entries are synced.
				final int itemPosition = getPosition(m_items.get(i));
				if (itemPosition > -1) {
					getItem(itemPosition).setSelected(m_items.get(i).isSelected());
				}
			}

			if (!m_multiselect) {
				ChaynsSelectDialog.this.dismiss();
				ImageLoader.getInstance().clearCache();
				if (m_callback != null) {
					final ArrayList<ChaynsSelectDialogListItem> retval = new ArrayList<ChaynsSelectDialogListItem>();
					// Collects from the adapter, i.e. only items visible under the current search
					// text.
					for (int i = 0; i < m_listAdapter.getCount(); i++) {
						if (m_listAdapter.getItem(i).isSelected()) {
							retval.add(m_listAdapter.getItem(i));
						}
					}
					m_callback.callback(retval);
				}
			}
			// Redraws rows so the changed backgrounds show; in multi-select this is the only
			// visible effect of a tap.
			notifyDataSetChanged();
		}

		private class ViewHolder {
			protected RelativeLayout rlChaynsSelectDialogItem;
			protected View vChaynsSelectDialogListDivider;
			protected TextView tvChaynsSelectDialogListText;
			protected ImageView ivChaynsSelectDialogListImage;
			protected RelativeLayout rlChaynsSelectDialogListImageContainer;
		}

		public void setForceShowPic(boolean _forceShow)
		{
			this.m_forceShowPic = _forceShow;
		}
	}

	// constructor

	public ChaynsSelectDialog(Context context) {
		super(context);
	}

	public ChaynsSelectDialog(Context context, int theme) {
		super(context, theme);
	}

	protected ChaynsSelectDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	// overrides

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		m_isCreated = true;

		final RelativeLayout rlChaynsDialogContentTop = (RelativeLayout) this.findViewById(R.id.rlChaynsDialogContentTop);
		m_tvChaynsDialogTitle = (TextView) this.findViewById(R.id.tvChaynsDialogTitle);
		m_tvChaynsDialogMessage = (TextView) this.findViewById(R.id.tvChaynsDialogMessage);
		final RelativeLayout rlChaynsDialogOptionalContent = (RelativeLayout) this.findViewById(R.id.rlChaynsDialogOptionalContent);

		final LayoutInflater inflater = LayoutInflater.from(getContext());
		final View optContent = inflater.inflate(R.layout.chayns_dialog_list, null, false);

		rlChaynsDialogOptionalContent.setVisibility(View.VISIBLE);

		final ListView lvChaynsSelectDialogListView = (ListView) optContent.findViewById(R.id.lvChaynsSelectDialogListView);

		final EditText etChaynsSelectDialogListSearch = (EditText) optContent.findViewById(R.id.etChaynsSelectDialogListSearch);
		rlChaynsDialogOptionalContent.addView(optContent);

		// Falls back to an empty list when setListItems was never called, so the loops below and
		// addListItems can rely on a non-null list.
		m_items = (m_items == null) ? new ArrayList<ChaynsSelectDialogListItem>() : m_items;

		if (!m_showQuickFinder) {
			etChaynsSelectDialogListSearch.setVisibility(View.GONE);
		}
		else {

			if (m_quickFinderHintText != null) {
				etChaynsSelectDialogListSearch.setHint(m_quickFinderHintText);
			}
		}

		boolean found = false;
		boolean forceShowPic = false;
		// For single-select, only the first preselected item stays selected. Example: items at
		// index 1 and 3 preselected, so index 3 is cleared. This loop also notes whether any icon
		// URL exists.
		if (m_items.size() > 0 && !m_multiselect) {

			for (int i = 0; i < m_items.size(); i++) {

				if (m_items.get(i).isSelected()) {

					if (found) {
						m_items.get(i).setSelected(false);
					}
					found = true;
				}
				if(m_items.get(i).getIconURL()!=null)
					forceShowPic = true;
			}
		}

		// The loop above is skipped for multi-select or empty lists, so icons are checked here in
		// that case.
		if(!forceShowPic)
		{
			for(int i=0;i<m_items.size();i++)
			{
				if(m_items.get(i).getIconURL()!=null)
				{
					forceShowPic = true;
					break;
				}
			}
		}

		// The adapter gets its own backing list so that clearing it during search does not empty
		// m_items.
		m_listAdapter = new ChaynsSelectDialogListAdapter(getContext(), R.layout.chayns_dialog_list_item, new ArrayList<ChaynsSelectDialogListItem>());
		m_listAdapter.setForceShowPic(forceShowPic);
		m_listAdapter.addAll(m_items);

		lvChaynsSelectDialogListView.setAdapter(m_listAdapter);
		lvChaynsSelectDialogListView.setOnItemClickListener(m_listAdapter);

		if (m_showWaitCursor) {

			m_pbChaynsSelectDialog = (ProgressBar) optContent.findViewById(R.id.pbChaynsSelectDialog);
			// m_waitCursorColorID is applied directly as the color value of the SRC_ATOP filter on
			// the spinner drawable.
			m_pbChaynsSelectDialog.getIndeterminateDrawable().setColorFilter(m_waitCursorColorID, PorterDuff.Mode.SRC_ATOP);
			m_pbChaynsSelectDialog.setVisibility(View.VISIBLE);
		}
		final Button btnChaynsDialogPositive = (Button) this.findViewById(R.id.btnChaynsDialogPositive);

		// m_PositiveText comes from ChaynsDialog; if it is null the button keeps its layout text
		// and gets no listener here.
		if (m_PositiveText != null) {
			btnChaynsDialogPositive.setText(m_PositiveText);
			btnChaynsDialogPositive.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					ChaynsSelectDialog.this.dismiss();
					ImageLoader.getInstance().clearCache();

					if (m_PositiveClickListener != null) {
						m_PositiveClickListener.onClick(v);
					}

					if (m_callback != null) {

						final ArrayList<ChaynsSelectDialogListItem> retval = new ArrayList<ChaynsSelectDialogListItem>();
						// Unlike single-select taps, this reports selected items from the full
						// list, including ones hidden by the search filter.
						for (int i = 0; i < m_items.size(); i++) {
							if (m_items.get(i).isSelected()) {
								retval.add(m_items.get(i));
							}
						}
						m_callback.callback(retval);
					}
				}
			});
		}

		final Button btnChaynsDialogNegative = (Button) this.findViewById(R.id.btnChaynsDialogNegative);

		// Negative and cancel both report an empty list, so the callback cannot tell them apart
		// from an empty selection.
		if (m_NegativeText != null) {
			btnChaynsDialogNegative.setText(m_NegativeText);
			btnChaynsDialogNegative.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					ChaynsSelectDialog.this.dismiss();
					ImageLoader.getInstance().clearCache();

					if (m_NegativeClickListener != null) {
						m_NegativeClickListener.onClick(v);
					}

					if (m_callback != null) {
						m_callback.callback(new ArrayList<ChaynsSelectDialogListItem>());
					}
				}
			});
		}

		this.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(final DialogInterface dialog) {

				ImageLoader.getInstance().clearCache();
				if (m_callback != null) {
					m_callback.callback(new ArrayList<ChaynsSelectDialogListItem>());
				}
			}
		});

		etChaynsSelectDialogListSearch.clearFocus();
		etChaynsSelectDialogListSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

				// Rebuilds the adapter with the items whose text contains the search text,
				// ignoring case. Example: "app" keeps "Apple" and "Pineapple". An empty search
				// text matches every item.
				m_listAdapter.clear();
				ArrayList<ChaynsSelectDialogListItem> toAdd = new ArrayList<ChaynsSelectDialogListItem>();

				for (int i = 0; i < m_items.size(); i++) {
					if (m_items.get(i).getValue().toLowerCase().contains(s.toString().toLowerCase())) {
						toAdd.add(m_items.get(i));
					}
				}

				m_listAdapter.addAll(toAdd);
				m_listAdapter.notifyDataSetChanged();
			}

			@Override
			public void afterTextChanged(final Editable s) {}
		});
	}

	// public methods

	public void setMultiSelect(final boolean multiSelect) {

		// Ignored once the dialog is created, because onCreate has already applied the selection
		// rules.
		if (!m_isCreated) {
			m_multiselect = multiSelect;
		}
	}

	/**
	 * Stores the reference as given, so later changes to the caller's list before onCreate are
	 * shown too.
	 */
	public void setListItems(final ArrayList<ChaynsSelectDialogListItem> items) {

		if (!m_isCreated) {
			m_items = items;
		}
	}

	/**
	 * Only works after onCreate; before that it does nothing, and setListItems should be used
	 * instead. The icon flag is recomputed over all items, and the wait cursor is hidden since the
	 * awaited items have arrived.
	 */
	public void addListItems(final ArrayList<ChaynsSelectDialogListItem> items) {

		if (m_isCreated && m_listAdapter != null) {
			m_items.addAll(items);
			boolean forceShowPic = false;

			for(int i=0;i<m_items.size();i++)
			{
				if(m_items.get(i).getIconURL()!=null)
				{
					forceShowPic = true;
					break;
				}
			}
			m_listAdapter.setForceShowPic(forceShowPic);
			// New items are appended to the adapter directly, whatever the current search text is.
			m_listAdapter.addAll(items);
			m_listAdapter.notifyDataSetChanged();

			if (m_pbChaynsSelectDialog != null) {
				m_pbChaynsSelectDialog.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Must be called before show, like the other setters, or the callback is never stored.
	 */
	public void setCallback(final IValueCallback<ArrayList<ChaynsSelectDialogListItem>> callback) {

		if (!m_isCreated) {
			m_callback = callback;
		}
	}

	public void setQuickfinder(final boolean on) {

		if (!m_isCreated) {
			m_showQuickFinder = on;
		}
	}

	public void setQuickfinder(final boolean on, final String hintText) {

		if (!m_isCreated) {
			m_showQuickFinder = on;
			m_quickFinderHintText = hintText;
		}
	}

	/**
	 * Only applied if called before creation; the spinner stays visible until addListItems runs.
	 */
	public void setShowWaitCursor(final boolean waitcursor, final int colorID) {

		if (!m_isCreated) {
			m_showWaitCursor = waitcursor;
			m_waitCursorColorID = colorID;
		}
	}
}
