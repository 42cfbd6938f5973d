/*
 * Renders News items as short ticker cards and lets permitted users delete an entry. getView
 * reuses rows through ViewHolder, binds caption, time and the delete icon, and plays a one-time
 * entry animation. Each delete icon carries its News as a tag, which onClick reads to open a
 * yes/no dialog. On yes, the deletion runs on a background thread, and the result comes back to
 * the UI thread to either remove the item or show a failure dialog.
 */
package com.Renrivo.android.slitte.adapters.Ticker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.utils.thread.TaskExecutor;

import java.util.List;

public class TickerListAdapterShort extends ArrayAdapter<News> implements android.view.View.OnClickListener
{
	/**
	 * Read on every bind, so a change through setShowRSSDate only affects rows bound after the
	 * call.
	 */
	private boolean m_bShowRSSDate = true;
	/**
	 * Needed for dialogs and runOnUiThread; the constructor casts the context, so a non-Activity
	 * context throws ClassCastException.
	 */
	private Activity m_Activity = null;
	/**
	 * Evaluated once in the constructor, so this adapter instance keeps that decision for its
	 * whole lifetime.
	 */
	private boolean m_bShowDeleteIcon = false;

	/**
	 * Caches the child views on the row's tag so that recycled rows skip the findViewById lookups.
	 */
	protected static class ViewHolder
	{
		public final TextView	tvTitle;
		public final TextView	tvDate;
		public final ImageView	ivIcon;
		public final ImageView	ivDeleteEntry;

		public ViewHolder( final TextView _title, final TextView _date, final ImageView _icon, final ImageView _deleteEntry )
		{
			this.tvTitle = _title;
			this.tvDate = _date;
			this.ivIcon = _icon;
			this.ivDeleteEntry = _deleteEntry;
		}
	}

	public TickerListAdapterShort( final Context _context, final List<News> _newsList )
	{
		super( _context, R.id.tvTickerCardDate, _newsList );
		m_Activity = (Activity) _context;
		Logger.enter();
		m_bShowDeleteIcon = SlitteApp.isInUACGroup( 1, true );
	}

	@Override
	public View getView( final int _iPosition, View _vConvertView, final ViewGroup _vgParent )
	{
		Logger.enter();
		final News news = this.getItem( _iPosition );

		ViewHolder holder;
		if( _vConvertView == null )
		{
			_vConvertView = (LayoutInflater.from( this.getContext() )).inflate( R.layout.item_ticker_card_short, _vgParent, false );

			TextView tvTitle = (TextView) _vConvertView.findViewById( R.id.tvTickerCardShortTitle );
			TextView tvDate = (TextView) _vConvertView.findViewById( R.id.tvTickerCardShortDate );
			ImageView ivIcon = (ImageView) _vConvertView.findViewById( R.id.ivTickerCardShortIcon );
			ImageView ivDeleteEntry = (ImageView) _vConvertView.findViewById( R.id.ivTickerCardShortDeleteIcon );

			ivDeleteEntry.setOnClickListener( this );
			ivDeleteEntry.setTag( news );

			holder = new ViewHolder( tvTitle, tvDate, ivIcon, ivDeleteEntry );
			_vConvertView.setTag( holder );
		}
		else
		{
			holder = (ViewHolder) _vConvertView.getTag();
		}

		// The tag is set again on every bind because a recycled row may have been inflated for
		// another item, and the delete click would otherwise target that item.
		if( m_bShowDeleteIcon )
		{
			holder.ivDeleteEntry.setOnClickListener( this );
			holder.ivDeleteEntry.setTag( news );
			holder.ivDeleteEntry.setVisibility( View.VISIBLE );
		}
		else
		{
			holder.ivDeleteEntry.setVisibility( View.GONE );
		}

		holder.tvTitle.setText( news.getCaption() );
		if( m_bShowRSSDate )
		{
			holder.tvDate.setText( news.getFormatedTime() );
		}
		else
		{
			holder.tvDate.setVisibility( View.GONE );
			holder.ivIcon.setVisibility( View.GONE );
		}

		// Animation einfuegen
		if( !news.isHasAnimated() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			Animation anim1 = AnimationUtils.loadAnimation( getContext(), R.anim.ticker_list_item_anim_new );
			_vConvertView.startAnimation( anim1 );
			news.setHasAnimated( true );
		}

		return _vConvertView;
	}

	public void setShowRSSDate( boolean _value )
	{
		this.m_bShowRSSDate = _value;
	}

	@Override
	public void onClick( View _view )
	{
		News news = null;
		try
		{
			// A tag that is not a News is caught here and leaves news null, so the click does
			// nothing.
			news = (News) _view.getTag();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		final News finalNews = news;
		if( finalNews != null )
		{
			// The id is captured now so the background task does not need to read finalNews to
			// make the delete call.
			final long newsID = finalNews.getId();

			// The "no" button has a null listener, so declining only closes the dialog.
			DialogManager.show( m_Activity, SlitteApp.getAppContext().getString( R.string.ticker_delete_entry_title ),
					SlitteApp.getAppContext().getString( R.string.ticker_delete_entry_text ),
					SlitteApp.getAppContext().getString( R.string.yes ), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface _dialog, int _buttonID )
						{
							// The delete call runs off the UI thread, so both outcomes must be
							// posted back with runOnUiThread before touching views or the adapter.
							TaskExecutor.executeAsynchronous( new Runnable()
							{
								public void run()
								{
									final SlitteDataConnector dataConnector = new SlitteDataConnector();
									final boolean result = dataConnector.deleteTickerEntry( newsID );
									if( !result )
									{
										m_Activity.runOnUiThread( new Runnable()
										{
											@Override
											public void run()
											{
												DialogManager.showOkDialog( m_Activity,
														SlitteApp.getAppContext().getString(
																R.string.ticker_delete_entry_failure_text ), null, false );
											}
										} );

									}
									else
									{
										m_Activity.runOnUiThread( new Runnable()
										{
											@Override
											public void run()
											{
												// Removing finalNews and notifying the list runs on
												// the UI thread, so the row disappears only after
												// the delete call reported success.
												remove( finalNews );
												notifyDataSetChanged();
											}
										} );
									}
								}
							} );
						}
					}, SlitteApp.getAppContext().getString( R.string.no ), null, true );
		}
	}
}
