/*
 * Binds a list of News items to ticker cards in a list, choosing one of nine card layouts per item
 * and recycling inflated rows through view-holder objects stored in each row's tag.
 * getItemViewType maps an item's type, placeholder flag and image position to a layout number, and
 * getView inflates or reuses that layout, then fills dates, texts, images and a delete icon.
 * setFirstWordsStyle shows message text with its leading words in a title style and may shorten it
 * to the view's line limit. Tapping a delete icon asks for confirmation, deletes the entry on a
 * background task, and then removes the item on the UI thread or shows a failure dialog.
 */
package com.Renrivo.android.slitte.adapters.Ticker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.utils.thread.TaskExecutor;

import java.util.List;

public class TickerListAdapterDefault extends ArrayAdapter<News> implements View.OnClickListener
{
	/**
	 * Read only by rows from the default branch of getView; when false, their date view is hidden.
	 */
	private boolean										m_bShowRSSDate	= true;
	/**
	 * Starts true, but both constructors overwrite it with the result of the group check, and
	 * setShowDeleteIcon can change it later.
	 */
	private boolean										m_bShowDeleteIcon = true;
	/**
	 * When false, setFirstWordsStyle sets plain text and skips the truncation and title span.
	 */
	private boolean										m_firstWordStyleEnabled = true;

	/**
	 * Used as the dialog owner and for runOnUiThread in onClick, so it must stay the hosting
	 * activity for the adapter's lifetime.
	 */
	private Activity									m_Activity		= null;
	public LayoutInflater								m_inflater;

	// constructors
	public TickerListAdapterDefault(Context _context, List<News> _alAllNews)
	{
		// The second argument is the resource the base adapter would use on its own; getView here
		// always inflates its own card layouts.
		super(_context, R.id.tvTickerCardDate, _alAllNews);
		// Precondition: the context passed in must be an Activity, or this cast throws
		// ClassCastException.
		m_Activity = (Activity) _context;
		m_inflater = LayoutInflater.from(getContext());
		m_bShowDeleteIcon = SlitteApp.isInUACGroup(1,true);
	}
	
	/**
	 * Same as the first constructor, but lets the caller turn off the first-words title styling.
	 */
	public TickerListAdapterDefault(Context _context, List<News> _alAllNews, boolean _firstWordStyleEnabled)
	{
		super(_context, R.id.tvTickerCardDate, _alAllNews);
		m_Activity = (Activity) _context;
		m_inflater = LayoutInflater.from(getContext());
		m_firstWordStyleEnabled = _firstWordStyleEnabled;
		m_bShowDeleteIcon = SlitteApp.isInUACGroup(1,true);
	}

	// /
	// override
	// /
	@Override
	public View getView(final int position, View _convertView, final ViewGroup _parent)
	{
		// Every branch below reads these values, so they are fetched once before the layout
		// switch.
		News news = getItem(position);

		// The type decides both which layout to inflate and which holder class the recycled row's
		// tag must hold.
		int type = this.getItemViewType(position);
		String date = news.getFormatedTime();
		String message = news.getMessage();
		String caption = news.getCaption();
		String description = news.getDescription();
		String name = news.getName();

		MainViewHolder viewHolder;

		switch(type)
		{
			case 1: // shared

				SharedViewHolder shardViewHolder;

				// If we are lucky enough and this view's already created we use the existing one.
				if (_convertView == null)
				{
					shardViewHolder = new SharedViewHolder();
					_convertView = m_inflater.inflate(R.layout.item_ticker_card_shared, _parent, false);
					shardViewHolder.ivDeleteEntry = (ImageView) _convertView.findViewById(R.id.ivTickerCardShortDeleteIcon);
					shardViewHolder.tvTickerCardTitle = (TextView) _convertView.findViewById(R.id.tvTickerCardTitle);
					shardViewHolder.tvTickerCardDate = (TextView) _convertView.findViewById(R.id.tvTickerCardDate);
					shardViewHolder.tvTickerCardMessage = (TextView) _convertView.findViewById(R.id.tvTickerCardMessage);
					shardViewHolder.ivTickerCardImage = (ImageView) _convertView.findViewById(R.id.ivTickerCardImage);
					shardViewHolder.rlTickerCardSharedOriginalPost = (RelativeLayout) _convertView.findViewById(R.id.rlTickerCardSharedOriginalPost);
					shardViewHolder.tvTickerCardSharedOriginalMessage = (TextView) _convertView.findViewById(R.id.tvTickerCardSharedOriginalMessage);
					
					// Store it for later usage
					_convertView.setTag(shardViewHolder);
				}
				else
				{
					// This cast holds because the list only hands back a recycled view made for
					// the same view type as this position.
					shardViewHolder = (SharedViewHolder) _convertView.getTag();
				}

				// When a caption exists it becomes the title and the message is shown unstyled;
				// when it does not, the title is hidden and the message gets the first-words
				// style.
				if (!TextUtils.isEmpty(caption))
				{
					shardViewHolder.tvTickerCardTitle.setVisibility(View.VISIBLE);
					shardViewHolder.tvTickerCardTitle.setText(caption);
					shardViewHolder.tvTickerCardTitle.setSelected(true);
					shardViewHolder.tvTickerCardMessage.setText(message);
				}
				else
				{
					shardViewHolder.tvTickerCardTitle.setVisibility(View.GONE);
					setFirstWordsStyle(shardViewHolder.tvTickerCardMessage, message);
				}
				
				// A non-empty description fills the shared original-post block; otherwise the
				// whole block is hidden, so recycled rows don't keep old text.
				if (!TextUtils.isEmpty(description))
				{
					shardViewHolder.rlTickerCardSharedOriginalPost.setVisibility(View.VISIBLE);
					shardViewHolder.tvTickerCardSharedOriginalMessage.setText(description);
				}
				else shardViewHolder.rlTickerCardSharedOriginalPost.setVisibility(View.GONE);

				shardViewHolder.tvTickerCardDate.setText(date);
				ImageLoader.getInstance().load(news, shardViewHolder.ivTickerCardImage);
				
				// Both branches set visibility because a recycled row may carry the previous
				// item's state; the News tag lets onClick know which entry to delete.
				if(shardViewHolder.ivDeleteEntry != null && m_bShowDeleteIcon)
				{
					shardViewHolder.ivDeleteEntry.setOnClickListener(this);
					shardViewHolder.ivDeleteEntry.setTag(news);
					shardViewHolder.ivDeleteEntry.setVisibility(View.VISIBLE);
				}
				else if(shardViewHolder.ivDeleteEntry != null)
				{
					shardViewHolder.ivDeleteEntry.setVisibility(View.GONE);
				}


				break;
			case 2: // event

				EventViewHolder eventViewHolder;

				// If we are lucky enough and this view's already created we use the existing one.
				if (_convertView == null)
				{
					eventViewHolder = new EventViewHolder();
					_convertView = m_inflater.inflate(R.layout.item_ticker_card_event, _parent, false);
					eventViewHolder.ivDeleteEntry = (ImageView) _convertView.findViewById(R.id.ivTickerCardShortDeleteIcon);
					eventViewHolder.tvTickerCardDate = (TextView) _convertView.findViewById(R.id.tvTickerCardDate);
					eventViewHolder.tvTickerCardTitle = (TextView) _convertView.findViewById(R.id.tvTickerCardTitle);
					eventViewHolder.tvTickerCardMessage = (TextView) _convertView.findViewById(R.id.tvTickerCardMessage);
					eventViewHolder.ivTickerCardImage = (ImageView) _convertView.findViewById(R.id.ivTickerCardImage);
					eventViewHolder.tvTickerCardEventDay = (TextView) _convertView.findViewById(R.id.tvTickerCardEventDay);
					eventViewHolder.tvTickerCardEventMonth = (TextView) _convertView.findViewById(R.id.tvTickerCardEventMonth);
					eventViewHolder.rlTickerCardEventETicketSpacerLayout = (RelativeLayout) _convertView.findViewById(R.id.rlTickerCardEventETicketSpacerLayout);
					
					// Store it for later usage
					_convertView.setTag(eventViewHolder);
				}
				else
				{
					eventViewHolder = (EventViewHolder) _convertView.getTag();
				}

				// Day and month come from the event start time, not from the formatted post date
				// shown below.
				eventViewHolder.tvTickerCardEventDay.setText(StaticMethods.getUTCDay(news.getEventStartTime()));
				eventViewHolder.tvTickerCardEventMonth.setText(StaticMethods.getUTCMonth(news.getEventStartTime()));
				eventViewHolder.tvTickerCardTitle.setText(name);
				eventViewHolder.tvTickerCardDate.setText(date);
				
				if(TextUtils.isEmpty(message)) eventViewHolder.tvTickerCardMessage.setVisibility(View.GONE);
				else
				{
					eventViewHolder.tvTickerCardMessage.setVisibility(View.VISIBLE);
					setFirstWordsStyle(eventViewHolder.tvTickerCardMessage, message);
				}
				
				// For item type -2 no image is loaded and the spacer layout is shown instead; an
				// empty message is still made visible, with blank text.
				if (news.getType() == -2)
				{
					if(TextUtils.isEmpty(message))
					{
						eventViewHolder.tvTickerCardMessage.setVisibility(View.VISIBLE);
						eventViewHolder.tvTickerCardMessage.setText("");
					}
					eventViewHolder.ivTickerCardImage.setVisibility(View.GONE);
					eventViewHolder.rlTickerCardEventETicketSpacerLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					eventViewHolder.rlTickerCardEventETicketSpacerLayout.setVisibility(View.GONE);
					ImageLoader.getInstance().load(news, eventViewHolder.ivTickerCardImage);
				}
				
				if(eventViewHolder.ivDeleteEntry != null && m_bShowDeleteIcon)
				{
					eventViewHolder.ivDeleteEntry.setOnClickListener(this);
					eventViewHolder.ivDeleteEntry.setTag(news);
					eventViewHolder.ivDeleteEntry.setVisibility(View.VISIBLE);
				}
				else if(eventViewHolder.ivDeleteEntry != null)
				{
					eventViewHolder.ivDeleteEntry.setVisibility(View.GONE);
				}

				break;
			case 3: // album

				AlbumViewHolder albumViewHolder;

				// If we are lucky enough and this view's already created we use the existing one.
				if (_convertView == null)
				{
					albumViewHolder = new AlbumViewHolder();
					_convertView = m_inflater.inflate(R.layout.item_ticker_card_album, _parent, false);
					albumViewHolder.ivDeleteEntry = (ImageView) _convertView.findViewById(R.id.ivTickerCardShortDeleteIcon);
					albumViewHolder.tvTickerCardDate = (TextView) _convertView.findViewById(R.id.tvTickerCardDate);
					albumViewHolder.tvTickerCardMessage = (TextView) _convertView.findViewById(R.id.tvTickerCardMessage);
					albumViewHolder.ivTickerCardImage = (ImageView) _convertView.findViewById(R.id.ivTickerCardImage);
					albumViewHolder.tvTickerCardTitle = (TextView) _convertView.findViewById(R.id.tvTickerCardTitle);

					// Store it for later usage
					_convertView.setTag(albumViewHolder);
				}
				else
				{
					albumViewHolder = (AlbumViewHolder) _convertView.getTag();
				}

				// Only the first image URL is used, wrapped with the album id, name and
				// description and loaded as an album image.
				if (news.getImageUrls() != null && !news.getImageUrls().isEmpty())
				{
					ImageLoader.getInstance().load(
							Album.getDummyAlbum(news.getAlbumID(), name, description, news.getImageUrls().get(0).getURL()),
							albumViewHolder.ivTickerCardImage, FileManager.eImageTypes.Album);
				}
				else
				{
					// Clearing the drawable keeps a recycled row from showing the previous album's
					// picture.
					albumViewHolder.ivTickerCardImage.setImageDrawable(null);
				}
				// Album cards show the description, not the message, in the message view.
				setFirstWordsStyle(albumViewHolder.tvTickerCardMessage, description);

				albumViewHolder.tvTickerCardTitle.setText(name);
				albumViewHolder.tvTickerCardDate.setText(date);
				
				if(albumViewHolder.ivDeleteEntry != null && m_bShowDeleteIcon)
				{
					albumViewHolder.ivDeleteEntry.setOnClickListener(this);
					albumViewHolder.ivDeleteEntry.setTag(news);
					albumViewHolder.ivDeleteEntry.setVisibility(View.VISIBLE);
				}
				else if(albumViewHolder.ivDeleteEntry != null)
				{
					albumViewHolder.ivDeleteEntry.setVisibility(View.GONE);
				}

				break;
			default:

				// If we are lucky enough and this view's already created we use the existing one.
				if (_convertView == null)
				{
					// Types 4 to 9 each have their own layout; type 9 is the placeholder row.
					switch(type)
					{
						case 4: // bottom
							_convertView = m_inflater.inflate(R.layout.item_ticker_card_bottom, _parent, false);
							break;
						case 5: // left
							_convertView = m_inflater.inflate(R.layout.item_ticker_card_left, _parent, false);
							break;
						case 6: // none
							_convertView = m_inflater.inflate(R.layout.item_ticker_card_none, _parent, false);
							break;
						case 7: // right
							_convertView = m_inflater.inflate(R.layout.item_ticker_card_right, _parent, false);
							break;
						case 8: // top
							_convertView = m_inflater.inflate(R.layout.item_ticker_card_top, _parent, false);
							break;
						case 9: // placeholder
							_convertView = m_inflater.inflate(R.layout.item_ticker_card_placeholder, _parent, false);
							break;
					}

					// New ViewHolder as default
					viewHolder = new MainViewHolder();

					// Initialize the view elements
					// We dont do this for the placeholder row, because there aren't any elements.
					if(!news.isPlaceholder())
					{
						// Placeholder rows keep a holder with all fields null, because the code
						// below skips them whenever the item is a placeholder.
						viewHolder.ivDeleteEntry = (ImageView) _convertView.findViewById(R.id.ivTickerCardShortDeleteIcon);
						viewHolder.tvTickerCardDate = (TextView) _convertView.findViewById(R.id.tvTickerCardDate);
						viewHolder.tvTickerCardMessage = (TextView) _convertView.findViewById(R.id.tvTickerCardMessage);
						viewHolder.tvTickerCardTitle = (TextView) _convertView.findViewById(R.id.tvTickerCardTitle);
	
						if (type != -5)
						{
							viewHolder.ivTickerCardImage = (ImageView) _convertView.findViewById(R.id.ivTickerCardImage);
							viewHolder.ivTickerCardVideo = (ImageView) _convertView.findViewById(R.id.ivTickerCardVideo);
						}
					}

					// Store it for later usage
					_convertView.setTag(viewHolder);
				}
				else
				{
					// Reused views in this branch always carry a MainViewHolder, since only this
					// branch tags rows with one.
					viewHolder = (MainViewHolder) _convertView.getTag();
				}

				// We do this, ONLY if the current row is NOT just a placeholder.
				if(!news.isPlaceholder())
				{
					// Clear the text so we avoid the recycling with old data.
					viewHolder.tvTickerCardTitle.setText("");
					viewHolder.tvTickerCardMessage.setText("");
	
					// show the video icon for YouTube entries, except in the layout without image
					if (news.getType() == 70 && type != 6)
					{
						// Type 6 is the layout with no image position, so its video view is left
						// untouched in either case.
						viewHolder.ivTickerCardVideo.setVisibility(View.VISIBLE);
					}
					else if (type != 6)
					{
						viewHolder.ivTickerCardVideo.setVisibility(View.GONE);
					}
	
					viewHolder.tvTickerCardDate.setText(date);
	
					if (!TextUtils.isEmpty(caption))
					{
						viewHolder.tvTickerCardTitle.setVisibility(View.VISIBLE);
						viewHolder.tvTickerCardTitle.setText(caption);
						viewHolder.tvTickerCardTitle.setSelected(true);
						viewHolder.tvTickerCardMessage.setText(message);
					}
					else
					{
						viewHolder.tvTickerCardTitle.setVisibility(View.GONE);
						setFirstWordsStyle(viewHolder.tvTickerCardMessage, message);
					}
	
					// Follows the flag set through setShowRSSDate.
					if (m_bShowRSSDate)
					{
						viewHolder.tvTickerCardDate.setVisibility(m_bShowRSSDate ? View.VISIBLE : View.GONE);
					}
					else
					{
						viewHolder.tvTickerCardDate.setVisibility(View.GONE);
					}
	
					// The type 6 layout has no image, so no load is started for it.
					if (type != 6)
					{
						ImageLoader.getInstance().load(news, viewHolder.ivTickerCardImage);
					}
					
					// Same delete-icon rule as the other branches: attach listener and item tag
					// when shown, otherwise hide so a recycled row loses the old icon.
					if(viewHolder.ivDeleteEntry != null && m_bShowDeleteIcon)
					{
						viewHolder.ivDeleteEntry.setOnClickListener(this);
						viewHolder.ivDeleteEntry.setTag(news);
						viewHolder.ivDeleteEntry.setVisibility(View.VISIBLE);
					}
					else if(viewHolder.ivDeleteEntry != null)
					{
						viewHolder.ivDeleteEntry.setVisibility(View.GONE);
					}
				}
				break;
		}

		// The flag is stored on the News item, so each item animates once, on its first bind;
		// scrolling back to it won't replay the animation.
		if (!news.isHasAnimated() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.ticker_list_item_anim_new);
			_convertView.startAnimation(anim);
			news.setHasAnimated(true);
		}

		return _convertView;

	}

	@Override
	public int getViewTypeCount()
	{
		// Ten types cover the values 0 to 9: 0 from the base default, 1 to 3 for shared, event and
		// album, 4 to 8 for image positions and 9 for placeholders.
		return 7 + 3;
	}

	@Override
	public int getItemViewType(int _position)
	{
		News news = getItem(_position);

		// Item type 60 is shared, 2 and -2 are events, 90 is an album; all others pick a layout
		// from the placeholder flag or image position.
		switch(news.getType())
		{
			case 60:
				return 1; // shared
			case 2:
			case -2:
				return 2; // event
			case 90:
				return 3; // album
			default:
				// The placeholder flag is checked only for items outside the three special types,
				// so a placeholder with type 60, 2, -2 or 90 still gets that card.
				if(news.isPlaceholder())
				{
					return 9;
				}
				// getImagePosition must be a valid ordinal of eImagePosition; any other value
				// throws ArrayIndexOutOfBoundsException here.
				switch(News.eImagePosition.values()[news.getImagePosition()])
				{
					case BOTTOM:
						return 4;
					case LEFT:
						return 5;
					case NONE:
						return 6;
					case RIGHT:
						return 7;
					case TOP:
						return 8;
					default:
						// The base adapter returns 0 here.
						return super.getItemViewType(_position);
				}
		}
	}

	// /
	// setter/getter
	// /
	public void setShowRSSDate(boolean _value)
	{
		// Takes effect on the next getView; rows already on screen change only once they are bound
		// again.
		m_bShowRSSDate = _value;
	}
	
	public void setShowDeleteIcon(boolean _deleteIcon)
	{
		// Like the date flag, this applies only to rows bound after the call.
		m_bShowDeleteIcon = _deleteIcon;
	}

	// /
	// private
	// /
	private void setFirstWordsStyle(TextView _view, String _text)
	{
		// Passing true allows one deferred retry when the view has not yet been laid out.
		setFirstWordsStyle(_view, _text, true);
	}

	private void setFirstWordsStyle(final TextView _view, final String _text, boolean _request)
	{
		// A null or empty text clears the view, so a recycled row shows nothing old.
		if(_view == null || _text == null || _text.length() <= 0)
		{
			if(_view != null)
				_view.setText("");
			return;
		}

		// The plain text is set first, so the line count and layout checked below reflect this
		// text.
		_view.setText(_text);
		
		if(!m_firstWordStyleEnabled)
		{
			return;
		}

		// The span ends at the first newline, or at the first space at index 20 or later, or at
		// the end of the text. For example, "Hi\nthere" gives 2, and a 40-character line whose
		// first space at or after index 20 is at 24 gives 24.
		int index = _text.length();
		for(int i = 0; i < _text.length(); i++)
		{
			char t = _text.charAt(i);

			if(i >= 20 && t == ' ')
			{
				index = i;
				break;
			}
			if(t == '\n')
			{
				index = i;
				break;
			}
		}
		
		// getMaxLines needs API 16, so older devices skip the retry and the truncation.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// Handles the Problem, that the TicketItemLayout is not yet properly layed out at this moment.
			// In that case the getLineCount of the message TextView always returns 0.
			if(_view.getLineCount() == 0 && _request)
			{
				// The retry passes false, so it can't schedule another one; this call still goes
				// on to apply the span now.
				_view.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						setFirstWordsStyle(_view, _text, false);
					}
				}, 2);
			}
			
			// Handles the problem, that the getLine() of the TextView does return more lines than it is actually allowed to display.
			if(_view.getLineCount() > _view.getMaxLines())
			{
				// lastCharShown is the end of the last allowed line. With a limit of 3 lines
				// ending at character 120, the text becomes its first 117 characters plus a single
				// ellipsis character.
				int lastCharShown = _view.getLayout().getLineVisibleEnd(_view.getMaxLines() - 1);
				String truncatedText = _view.getText().toString().substring(0, lastCharShown - "...".length()) + "\u2026";
	
				_view.setText(truncatedText);
			}
		}
		
		// Because we count characters as words up to a length of 20 we check that we don't try to access a character beyond the actual addressable end
		if(_view.getText().toString().length() < index)
			index = _view.getText().toString().length();
			
		SpannableString text = new SpannableString(_view.getText().toString());
		// The exclusive-exclusive flag keeps text inserted at either edge of the span from taking
		// on the title style.
		text.setSpan(new TextAppearanceSpan(getContext(), R.style.Title), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		_view.setText(text, TextView.BufferType.SPANNABLE);

	}

	// /
	// ViewHolder
	// /
	private class MainViewHolder extends BaseViewHolder
	{
	}
	
	/**
	 * Uses only the base fields; it exists so album rows carry their own tag type.
	 */
	private class AlbumViewHolder extends BaseViewHolder
	{
	}
	
	/**
	 * Adds the event day and month views and the spacer shown for type -2 events.
	 */
	private class EventViewHolder extends BaseViewHolder
	{
		public TextView tvTickerCardEventDay;
		public TextView tvTickerCardEventMonth;
		public RelativeLayout rlTickerCardEventETicketSpacerLayout;
	}
	
	/**
	 * Adds the block and text view for the shared original post.
	 */
	private class SharedViewHolder extends BaseViewHolder
	{
		public RelativeLayout rlTickerCardSharedOriginalPost;
		public TextView tvTickerCardSharedOriginalMessage;
	}

	@Override
	public void onClick(View _view)
	{
		News news = null;
		
		try
		{
			// The tag is the News item set in getView; a failed cast is printed and handled like a
			// missing tag.
			news = (News) _view.getTag();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	
	
		final News finalNews = news;
		
		if(finalNews == null)
		{
			return;
		}
		
		final long newsID = finalNews.getId();
		// Only the yes button has an action; it captures the entry id and item for the background
		// task.
		DialogManager.show(m_Activity,SlitteApp.getAppContext().getString(R.string.ticker_delete_entry_title),SlitteApp.getAppContext().getString(R.string.ticker_delete_entry_text),SlitteApp.getAppContext().getString(R.string.yes),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface _dialog, int _which)
			{
				// The network delete runs off the UI thread; both outcomes go back through
				// runOnUiThread before touching views or the adapter.
				TaskExecutor.executeAsynchronous(new Runnable(){
					@Override
					public void run()
					{
						SlitteDataConnector connector = new SlitteDataConnector();
						boolean result = connector.deleteTickerEntry(newsID);
						
						if(!result)
						{
							m_Activity.runOnUiThread(new Runnable(){
								@Override
								public void run()
								{
									DialogManager.showOkDialog(m_Activity, SlitteApp.getAppContext().getString(R.string.ticker_delete_entry_failure_text), null, false);
								}
							});
						}
						else
						{
							m_Activity.runOnUiThread(new Runnable(){
								@Override
								public void run()
								{
									// Removal happens only after the server reports success, and
									// on the UI thread because the adapter's list backs visible
									// rows.
									remove(finalNews);
									notifyDataSetChanged();
								}
							});
						}
					}
				});
			}
		
		},SlitteApp.getAppContext().getString(R.string.no),null,true);
	}
	
	/**
	 * Fields stay null when a layout lacks that view or for placeholder rows; getView checks the
	 * delete icon for null before use.
	 */
	protected class BaseViewHolder
	{
		protected TextView tvTickerCardDate;
		protected TextView tvTickerCardMessage;
		protected TextView tvTickerCardTitle;
		protected ImageView ivTickerCardImage;
		protected ImageView ivTickerCardVideo;
		protected ImageView ivDeleteEntry;
	}

}
