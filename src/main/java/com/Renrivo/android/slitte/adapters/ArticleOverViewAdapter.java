/*
 * Drives a two-level product list where each group is either a header row or a category of
 * articles, and each article row has a price button, a minus button with its basket count, and a
 * detail panel with valid tables, description and selectable options. The click listeners are
 * built once in the constructor and attached to rows in getRealChildView and createOptions; each
 * one reads its Article or ArticleOption back from the clicked view's tag. Adding an article runs
 * on a TaskExecutor thread, where it checks the balance, the mandatory options and the single-area
 * rule before a copy goes into the order map owned by the OrderArticleResManager singleton.
 * Removing takes the newest matching copy out of that map. Both paths post
 * OnUpdateArticleInBasketEvent, and every UI change made from the worker thread goes back through
 * runOnUiThread or View.postDelayed. The order map, the shared dialog field and the running
 * price-button width are the state these paths share.
 */
package com.Renrivo.android.slitte.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.interfaces.IArticleImageLongClickListener;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.UserActivity;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleGroup;
import com.Renrivo.android.slitte.data.model.ArticleImage;
import com.Renrivo.android.slitte.data.model.ArticleOption;
import com.Renrivo.android.slitte.data.model.ArticleOptionGroup;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.Settings;
import com.Renrivo.android.slitte.events.OnUpdateArticleInBasketEvent;
import com.Renrivo.android.slitte.fragments.OrderArticleOverviewFragment;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.AnimatedExpandableListView;
import com.Renrivo.android.slitte.widgets.TextStyleAnimTextView;
import com.Renrivo.android.utils.thread.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

/**
 * Listens to its own list for group clicks and collapses, registering both in the constructor, and
 * performs group expand and collapse itself with animation instead of the list's default toggling.
 */
public class ArticleOverViewAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener
{
	/**
	 * Used to inflate rows, read resources and colours, show dialogs and post work back to the UI
	 * thread.
	 */
	private Activity m_activity;
	/**
	 * Shallow copy of the caller's group list, so adding or removing groups in the caller's list
	 * later does not change this adapter's positions.
	 */
	private ArrayList<ArticleGroup> mGroups;
	/**
	 * Article lists keyed by ArticleGroup.getId(); header groups are never looked up here because
	 * getRealChildrenCount returns 0 for them.
	 */
	private HashMap<Long, ArrayList<Article>> mChildren;
	
	private AnimatedExpandableListView m_elvParentView = null;
	/**
	 * Holds whichever dialog this adapter showed last (no card, area change or low balance); the
	 * area and balance paths open a new one only when this is null or no longer showing, so they
	 * never stack.
	 */
	private Dialog m_dSlitteProNoCard = null;
	
	/**
	 * Shared by the title, image and pointer container of every row; it toggles that row's detail
	 * panel.
	 */
	private View.OnClickListener m_oclChildExpand = null;	
	private View.OnClickListener m_oclAddArticle = null;
	private View.OnClickListener m_oclDropArticle = null;
	/**
	 * Attached to every option row built by createOptions; the row's tag is its ArticleOption.
	 */
	private View.OnClickListener m_OptionOnClickListener = null;
	private View.OnClickListener m_oclAddLastOrder = null;
	private View.OnLongClickListener m_ArticleLongClickListener = null;
	private OrderArticleOverviewFragment m_ParentFragement;
	private IArticleImageLongClickListener m_ArticleLongClickCallback = null; 
	/**
	 * Group position seen by the last onGroupExpanded call; it decides whether an expand or
	 * collapse resets m_iPriceButtonWidth.
	 */
	private int m_iLastExpandedGroupPosition = 0;
	/**
	 * Widest price button measured since the last reset, in pixels; later rows are given at least
	 * this minimum width so the buttons line up.
	 */
	private int m_iPriceButtonWidth = 0;
	/**
	 * Bound to the main looper so the delayed reset of mIsAnimating runs on the UI thread.
	 */
	private Handler m_Handler = null;
	
	public ArticleOverViewAdapter(Activity context, ArrayList<ArticleGroup> groups, HashMap<Long, 
			ArrayList<Article>> children, AnimatedExpandableListView _Parent, OrderArticleOverviewFragment _callback)
	{
		m_activity = context;
		mGroups = new ArrayList<ArticleGroup>(groups);
		mChildren = new HashMap<Long, ArrayList<Article>>(children);		
		m_ArticleLongClickCallback = _callback;
		m_elvParentView = _Parent;
		m_ParentFragement = _callback;		

		// The Handler needs a Looper; taking the activity's main looper ties it to the UI thread
		// whatever thread builds the adapter.
		m_Handler = new Handler(m_activity.getMainLooper());		
		m_elvParentView.setOnGroupClickListener(this);
		m_elvParentView.setOnGroupCollapseListener(this);
		
		// Returns true only when a callback is set, which consumes the long press; with no
		// callback it returns false and the view's normal long-click handling goes on.
		m_ArticleLongClickListener = new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View _view)
			{
				Logger.enter();
				boolean bRet = false;
				if(m_ArticleLongClickCallback != null)
				{
					m_ArticleLongClickCallback.onArticleImageLongClick(_view);
					bRet = true;
				}
				
				return bRet;
			}
		};
		
		// The "last order" special row adds the stored previous order as a whole, then posts the
		// event so the basket and the counts refresh.
		m_oclAddLastOrder = new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				OrderArticleResManager.getInstance().addLastOrderToOrder(false);

				EventBus.getInstance().post(new OnUpdateArticleInBasketEvent());
			}
		};
		
		// Toggles the option's checkbox; in a combobox group it also unchecks every other option
		// once one becomes checked, so that group behaves as a single choice.
		m_OptionOnClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View _vOption)
			{				
				ArticleOption clickedArticleOption = (ArticleOption)_vOption.getTag();
				
				ArticleOptionGroup articleOptionGroup = clickedArticleOption.getArticleOptionGroup();
				
				// An option that has no group is left untouched.
				if(articleOptionGroup != null)
				{
					clickedArticleOption.setChecked(!clickedArticleOption.isChecked());
					_vOption.findViewById(R.id.optionCheck).setBackgroundResource(clickedArticleOption.isChecked() ? R.drawable.checkbox_checked: R.drawable.checkbox_normal);				
					
					if(articleOptionGroup.getOptionGroupType() == ArticleOptionGroup.OptionGroupType.OptionGroupTypeCombobox && clickedArticleOption.isChecked())
					{						
						ArrayList<ArticleOption> alArticleOptions = clickedArticleOption.getArticleOptionGroup().getOptions();
						// The other options' rows are found by the option's index in its group's
						// list, taken as a child index of the clicked row's parent layout.
						ViewGroup vgParent = (ViewGroup)_vOption.getParent();
						
						for(int i = 0; i < alArticleOptions.size(); i++)
						{
							final ArticleOption articleOption = alArticleOptions.get(i);
							
							if(articleOption.getArticleOptionId() != clickedArticleOption.getArticleOptionId())
							{
								articleOption.setChecked(false);
								vgParent.getChildAt(i).findViewById(R.id.optionCheck).setBackgroundResource(R.drawable.checkbox_normal);
							}						
						}						
						// The checked flags live in the model, so a rebind redraws every open
						// panel from the new flags.
						notifyDataSetChanged();
					}	
				}				
			}
		};
		
		// Opens or closes an article's detail panel. The listener sits on views at different
		// depths, so the panel is looked for two levels up first and, if not found there, three
		// levels up.
		m_oclChildExpand = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Article article = (Article)v.getTag();
				
				// Articles that report canExpand() false ignore the click.
				if(article.canExpand())
				{
					RelativeLayout rlArticleChild = (RelativeLayout)(((View)(((View)v.getParent())).getParent()).findViewById(R.id.rlArticleChild));
					
					if(rlArticleChild == null)
					{
						rlArticleChild = (RelativeLayout)((View)(((View)(((View)v.getParent())).getParent()).getParent())).findViewById(R.id.rlArticleChild);
					}
					
					ImageView ivOptionPointer = (ImageView)((View)v.getParent()).findViewById(R.id.ivOptionPointer);
					ImageView ivOptionPointerOpen = (ImageView)((View)v.getParent()).findViewById(R.id.ivOptionPointerOpen);
					
					ivOptionPointer.setColorFilter(m_activity.getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);				
					ivOptionPointerOpen.setColorFilter(m_activity.getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);				
					
					if(rlArticleChild.getVisibility() == View.GONE)
					{			
						// Marking the article selected makes getRealChildView rebuild this row
						// with the panel already open if the list rebinds it.
						article.setSelected(true);
						rlArticleChild.setVisibility(View.VISIBLE);
						
						TextView tvTables = (TextView)rlArticleChild.findViewById(R.id.tvTables);
						TextView tvText = (TextView)rlArticleChild.findViewById(R.id.tvText);
						
						LinearLayout llOptions = (LinearLayout)rlArticleChild.findViewById(R.id.llOptions);
						
						String strTablenumbers = article.getTables();
						final Settings settings = SlitteApp.getSettings();
						
						// Tables are hidden when the string is empty or when the settings' order
						// mode id is 2.
						if(TextUtils.isEmpty(strTablenumbers) || (settings != null && settings.getOrderModeId() == 2))
						{
							tvTables.setVisibility(View.GONE);
						}
						else
						{
							// The separators get spaces for display, for example "1,2;3" becomes
							// "1, 2, 3".
							strTablenumbers = strTablenumbers.replace(",", ", ").replace(";", ", ");
							tvTables.setText(SlitteApp.getAppContext().getString(R.string.valid_tables_text) + strTablenumbers);					
							tvTables.setVisibility(View.VISIBLE);
						}
						
						if(TextUtils.isEmpty(article.getDescription()))
						{
							tvText.setVisibility(View.GONE);
						}
						else
						{
							tvText.setText(article.getDescription());
							tvText.setVisibility(View.VISIBLE);
						}
						
						createOptions(llOptions, article);					
						
						expand(rlArticleChild);
						
						// Turns the pointer 90 degrees about its centre in 180 ms, the same length
						// as expand(); fill-after keeps the arrow at its end angle.
						RotateAnimation anim = new RotateAnimation(0f, 90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						anim.setInterpolator(new LinearInterpolator());
						anim.setDuration(180);
						anim.setFillEnabled(true);
						anim.setFillAfter(true);
						
						
						ivOptionPointer.setVisibility(View.VISIBLE);
						ivOptionPointerOpen.setVisibility(View.GONE);
						ivOptionPointer.startAnimation(anim);
						
					}
					else
					{
						ivOptionPointer.setVisibility(View.VISIBLE);
						ivOptionPointerOpen.setVisibility(View.GONE);
						
						RotateAnimation anim = new RotateAnimation(90f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						anim.setInterpolator(new LinearInterpolator());
						anim.setDuration(180);
						anim.setFillEnabled(true);
						anim.setFillAfter(true);
						
						ivOptionPointer.startAnimation(anim);
						collapse(rlArticleChild);
						
						final View finalView = rlArticleChild;
						
						// Waits 300 ms, longer than the 180 ms collapse, so the model flag and the
						// final GONE are set only after the animation has finished.
						m_elvParentView.postDelayed(new Runnable()
						{
							public void run()
							{
								article.setSelected(false);
								finalView.setVisibility(View.GONE);
							}
						}, 300);				
					}
				}
			}
		};
		
		// Adds the tagged article. The callback runs on the worker thread inside
		// addArticleToOrderlist, so it updates the minus button through postDelayed, which posts
		// the change to the UI thread.
		m_oclAddArticle = new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v)
			{
				final Article article = (Article)v.getTag();
				final RelativeLayout rlChildMainView = (RelativeLayout)((View)v.getParent()).findViewById(R.id.rlChildMainView);		
				ICallback callback = new ICallback()
				{
					@Override
					public void callback()
					{
						 // The count covers every basket entry with this article id, for example
						 // two option variants with 2 and 1 copies give "3x".
						 final int iCountArticle = countArticleInBaskett(article);
						 
						 if(iCountArticle > 0)
						 {						
							 rlChildMainView.postDelayed(new Runnable()
								 {
									@Override
									public void run() 
									{
										Button btnMin = (Button)rlChildMainView.findViewById(R.id.btnMin);
										btnMin.setOnClickListener(m_oclDropArticle);
										btnMin.setVisibility(View.VISIBLE);
										btnMin.setText(iCountArticle + "x");
										btnMin.setTag(article);
									}									 
								 }, 50);						
						 }
					}				
				};
				
				// In pro mode these three article numbers take a price typed in by the user, and
				// the article may be in the basket only once; if any order entry already has that
				// number, the click does nothing.
				if(article.getArticleNo() != null && (article.getArticleNo().equalsIgnoreCase("52101") || article.getArticleNo().equalsIgnoreCase("52102") || article.getArticleNo().equalsIgnoreCase("52103")) && SlitteApp.isSlittePro())
				{
					if(OrderArticleResManager.getInstance().getOrderList() != null)
					{
						for(Map.Entry<String, ArrayList<Article>> articles : OrderArticleResManager.getInstance().getOrderList().entrySet())
						{
							if(articles.getValue() != null)
							{
								for(Article orderArticle : articles.getValue())
								{
									if(orderArticle.getArticleNo() != null && orderArticle.getArticleNo().equalsIgnoreCase(article.getArticleNo()))
									{
										return;
									}
								}
							}
						}
					}
					
					// Only a positive value is used; it replaces the article's gross price and
					// then the normal add path runs. Zero or a negative value adds nothing.
					DialogManager.showInputDialog(m_activity, R.string.article_variable_dialog_message, new IValueCallback<Integer>()
					{
						@Override
						public void callback(Integer Value)
						{
							if(Value > 0)
							{
								article.setPriceBrutto(Value); 
								addArticleToOrderlist(article, callback, ((TextView)rlChildMainView.findViewById(R.id.tvTitleArticle)));		
								m_elvParentView.invalidateViews();
							}
						}
					});			
				}
				else
				{
					addArticleToOrderlist(article, callback, ((TextView)rlChildMainView.findViewById(R.id.tvTitleArticle)));		
					m_elvParentView.invalidateViews();
				}
			}
		};
		
		// Removes one copy of the tagged article. For the three user-priced numbers the price is
		// then reset to the database value, so the next add asks for a fresh price.
		m_oclDropArticle = new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v)
			{				
				Article article = (Article)v.getTag();

				// Removal comes first, and the minus button is refreshed inside it from the
				// remaining count.
				removeArticleFromOrderlist(article, v);
				
				if(article.getArticleNo() != null && (article.getArticleNo().equalsIgnoreCase("52101") || article.getArticleNo().equalsIgnoreCase("52102") || article.getArticleNo().equalsIgnoreCase("52103")) && SlitteApp.isSlittePro())
				{
					Article dbArticle = DBArticleManager.getInstance().getArticle(article.getArticleId());
					
					if(dbArticle != null)
					{
						article.setPriceBrutto(dbArticle.getPriceBrutto());
					}
				}						

				m_elvParentView.invalidateViews();
			}
		};
	}

	/**
	 * Resets the price-button width so the expanded group's rows are measured afresh, and flags
	 * the arrow to rotate in getGroupView.
	 */
	@Override
	public void onGroupExpand(int groupPosition)
	{
		Logger.enter();
		m_iPriceButtonWidth = 0;		
		getGroup(groupPosition).setIsExpandAnimated(true);
	}

	/**
	 * Blocks further group clicks until 500 ms after a toggle, which covers the group animations
	 * started by that click.
	 */
	private boolean mIsAnimating = false;
	/**
	 * Acts as an accordion: toggles the clicked group with animation and collapses every other
	 * expanded group. It always returns true, which stops ExpandableListView from doing its own
	 * toggle; a click that arrives while mIsAnimating is set is swallowed.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id)
	{		
		Logger.enter();

		if(!mIsAnimating)
		{
			mIsAnimating = true;
			
			if (parent.isGroupExpanded(groupPosition))
			{
				// The flag is set before the animation starts so getGroupView draws the rotating
				// arrow; the completion callback clears it again.
				getGroup(groupPosition).setIsCollapseAnimated(true);					
				m_elvParentView.collapseGroupWithAnimation(groupPosition, new ICallback()
				{			
					@Override
					public void callback()
					{					
						getGroup(groupPosition).setIsCollapseAnimated(false);
					}
				});
			}
			else
			{
				getGroup(groupPosition).setIsExpandAnimated(true);
				
				m_elvParentView.expandGroupWithAnimation(groupPosition, new ICallback()
				{			
					@Override
					public void callback()
					{					
						getGroup(groupPosition).setIsExpandAnimated(false);
					}
				});
			}
			
			// Every other expanded group is collapsed in the same way, so at most one group is
			// left open after the click.
			for(int i = 0; i <  getGroupCount(); i++)
			{
				if(m_elvParentView.isGroupExpanded(i) && i != groupPosition)
				{
					final int ti = i;
					getGroup(ti).setIsCollapseAnimated(true);					
					m_elvParentView.collapseGroupWithAnimation(i, new ICallback()
					{			
						@Override
						public void callback()
						{					
							getGroup(ti).setIsCollapseAnimated(false);
						}
					});
				}
			}
			
			m_Handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					mIsAnimating = false;					
				}
				
			}, 500);
		}
		
		return true;
	}	
	
	/**
	 * Returns null when the group has no list in the map or childPosition is past its end, for
	 * example position 3 in a list of 3.
	 */
	public Article getChild(int groupPosition, int childPosition)
	{	
		Article retval = null;
		
		ArticleGroup group = mGroups.get(groupPosition);
	
		if(group != null)
		{
			ArrayList<Article> childGroup = mChildren.get(group.getId());		
			if((childGroup != null) && (childGroup.size() > childPosition))
			{
				retval = childGroup.get(childPosition);
			}
		}
		
		return retval;
	}

	/**
	 * The id is the child's index within its group.
	 */
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	/**
	 * Inflates a new row on every call without reusing convertView, so every listener, text and
	 * visibility is set here from the article's current state and the basket. The panel open state
	 * comes from article.isSelected().
	 */
	@SuppressLint("CutPasteId")
	public View getRealChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent)
	{
		Logger.enter();
		
		final Article article = getChild(groupPosition, childPosition);
		LayoutInflater infalInflater = (LayoutInflater)m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = infalInflater.inflate(R.layout.item_expandable_child, null);
	
		TextView item = (TextView)view.findViewById(R.id.tvTitleArticle);
		item.setText(article.getArticleName());
		item.setTag(article);
		item.setOnClickListener(m_oclChildExpand);
		
		ImageView img = (ImageView)view.findViewById(R.id.ivArticleImage);
		img.setImageDrawable(null);
		
		if(img != null)
		{
			img.setVisibility(View.VISIBLE);
			img.setTag(article);
			img.setOnLongClickListener(m_ArticleLongClickListener);
			ImageLoader.getInstance().load(article, img);
		}
		
		img.setOnClickListener(m_oclChildExpand);
		
		final Button btnAdd = ((Button)view.findViewById(R.id.btnAdd));		
		// The price is held in cents and formatted with the default locale, for example 350 gives
		// "3.50 €", or "3,50 €" under a comma locale.
		String strPriceText = String.format("%1.2f", article.getPriceBrutto() / 100.0F) + " \u20ac";
		btnAdd.setText(strPriceText);		
		btnAdd.setTag(article);	
		
		// The LASTORDER special article re-adds the previous order instead of adding itself.
		if(article.getSpecialArticle() != Article.SpecialArticle.LASTORDER)
		{
			btnAdd.setOnClickListener(m_oclAddArticle);			
		}
		else
		{
			btnAdd.setOnClickListener(m_oclAddLastOrder);
		}		
		
		// measure(0, 0) means UNSPECIFIED in both directions, which yields the button's natural
		// width.
		btnAdd.measure(0, 0);
		
		// A wider button raises the running maximum; a narrower one is given that maximum as its
		// minimum width. For example, widths 120 then 100 leave the second button 120 wide. A row
		// measured before a wider one is not widened later.
		if(btnAdd.getMeasuredWidth() > m_iPriceButtonWidth)
		{			
			m_iPriceButtonWidth = btnAdd.getMeasuredWidth();
		}
		else
		{
			btnAdd.setMinimumWidth(m_iPriceButtonWidth);
		}
		
		ImageView ivOptionPointer = (ImageView)view.findViewById(R.id.ivOptionPointer);
		RelativeLayout rlOptionPointerContainer = (RelativeLayout)view.findViewById(R.id.rlOptionPointerContainer);
		ImageView ivOptionPointerOpen = (ImageView)view.findViewById(R.id.ivOptionPointerOpen);
		
		ivOptionPointer.setColorFilter(m_activity.getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);				
		ivOptionPointerOpen.setColorFilter(m_activity.getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);
		ivOptionPointerOpen.setVisibility(View.GONE);
		
		// The pointer that opens the panel appears only when there is something to show: option
		// groups, a description or table numbers.
		if(((article.getArticleOptionGroups() != null && article.getArticleOptionGroups().size() > 0) || (article.getDescription() != null && !TextUtils.isEmpty(article.getDescription())) || (article.getTables() != null && !TextUtils.isEmpty(article.getTables()))))
		{				
			rlOptionPointerContainer.setVisibility(View.VISIBLE);
			rlOptionPointerContainer.setTag(article);
			rlOptionPointerContainer.setOnClickListener(m_oclChildExpand);
		}
			
		// A selected article is drawn with its panel open and without animation, because the row
		// was just inflated.
		if(article.isSelected())
		{		
			View expand = view.findViewById(R.id.rlArticleChild);
	    	expand.setVisibility(View.VISIBLE);		
	    	ivOptionPointer.setVisibility(View.GONE);
			ivOptionPointerOpen.setVisibility(View.VISIBLE);
	    	
			TextView tvTables = (TextView)view.findViewById(R.id.tvTables);
			TextView tvText = (TextView)view.findViewById(R.id.tvText);
			
			LinearLayout llOptions = (LinearLayout)view.findViewById(R.id.llOptions);
			
			String strTablenumbers = article.getTables();
			final Settings settings = SlitteApp.getSettings();
			
			if(TextUtils.isEmpty(strTablenumbers) || (settings != null && settings.getOrderModeId() == 2))
			{
				tvTables.setVisibility(View.GONE);
			}
			else
			{
				strTablenumbers = strTablenumbers.replace(",", ", ").replace(";", ", ");
				tvTables.setText(SlitteApp.getAppContext().getString(R.string.valid_tables_text) + strTablenumbers);					
				tvTables.setVisibility(View.VISIBLE);
			}
			
			if(TextUtils.isEmpty(article.getDescription()))
			{
				tvText.setVisibility(View.GONE);
			}
			else
			{
				tvText.setText(article.getDescription());
				tvText.setVisibility(View.VISIBLE);
			}
			
			createOptions(llOptions, article);
	    	llOptions.setVisibility(View.VISIBLE);
	    	llOptions.requestLayout();
		}
    	else
		{    	    
    	    View expand = view.findViewById(R.id.rlArticleChild);		
    	    item.setTypeface(null, Typeface.NORMAL);

    	    if(expand!=null)
    	    {
		    	expand.setVisibility(View.GONE);
    	    }
		}
		
		// style differently according to position in parent
		if(isLastChild&& ((getGroupCount() - 1) >= (groupPosition + 1)) && getGroup(groupPosition + 1).isHeader())
		{
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.llChildMainView);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				ll.setBackgroundColor(m_activity.getResources().getColor(R.color.card_background));
			}
			
		}
		else
		{
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.llChildMainView);
			ll.setBackgroundColor(Color.WHITE);
		}
		
		// The minus button stays hidden unless the basket holds the article. While it is shown,
		// the panel pointer is hidden so the two do not overlap.
		Button btnMin = (Button)view.findViewById(R.id.btnMin);
		btnMin.setVisibility(View.GONE);
		
		int iCountArticle = countArticleInBaskett(article);
		 
		 if(iCountArticle > 0)
		 {
			btnMin.setOnClickListener(m_oclDropArticle);
			btnMin.setVisibility(View.VISIBLE);
			btnMin.setText(iCountArticle + "x");
			btnMin.setTag(article);	
			
			rlOptionPointerContainer.setVisibility(View.GONE);			
		 }
		
		return view;
	}
	
	/**
	 * Rebuilds the options panel from scratch, one row per option across all of the article's
	 * groups, in group order. Each row is tagged with its option and given the shared option
	 * listener. With no option groups the panel is hidden; with groups present it is shown even if
	 * no row was added.
	 */
	private void createOptions(LinearLayout _optionsView, Article _article)
	{
		_optionsView.removeAllViews();
		
		if(_article.getArticleOptionGroups() != null)
		{
			LayoutInflater infalInflater = (LayoutInflater)m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			for(ArticleOptionGroup articleGroup : _article.getArticleOptionGroups())
			{
				if(articleGroup.getOptions() != null)
				{
					for(ArticleOption articleOption : articleGroup.getOptions())
					{
						LinearLayout llOption = (LinearLayout)infalInflater.inflate(R.layout.item_option, null);
						TextView tvOptionText = (TextView)llOption.findViewById(R.id.optionText);
						ImageView ivOptionCheck = (ImageView)llOption.findViewById(R.id.optionCheck);
						View vOptionGap = llOption.findViewById(R.id.optionGap);
						
						llOption.setTag(articleOption);
						llOption.setOnClickListener(m_OptionOnClickListener);
						
						int iPriceBrutto = articleOption.getPriceBrutto();

						String strOptionText;
						
						// Surcharges are in cents and shown in brackets, for example 50 becomes
						// "Name (+0.50 €)"; options without a surcharge show their name only.
						if(iPriceBrutto > 0)
						{
							strOptionText = articleOption.getArticleOptionName() + " (+" + String.format("%1.2f", iPriceBrutto / 100.0F) + " \u20ac)";
						}
						else
						{
							strOptionText = articleOption.getArticleOptionName();
						}
						
						tvOptionText.setText(strOptionText);
						
						// For text longer than 80 characters the checkbox gets a fixed-size layout
						// with an ALIGN_TOP rule instead of the inflated one.
						if(strOptionText.length() > 80)
						{
						   RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)m_activity.getResources().getDimension(R.dimen.article_option_image_size), (int)m_activity.getResources().getDimension(R.dimen.article_option_image_size));
						   params.addRule(RelativeLayout.ALIGN_TOP);
						   ivOptionCheck.setLayoutParams(params);
						}	
						
						ivOptionCheck.setBackgroundResource(articleOption.isChecked() ? R.drawable.checkbox_checked: R.drawable.checkbox_normal);
						
						int iListViewBackground = articleOption.getListViewBackgroundId();
						
						// The gap view appears only under options whose background id is bg_bottom
						// or bg_full.
						if(iListViewBackground == R.drawable.bg_bottom || iListViewBackground == R.drawable.bg_full)
						{
							vOptionGap.setVisibility(View.VISIBLE);
						}
						else
						{
							vOptionGap.setVisibility(View.GONE);
						}
						
						_optionsView.addView(llOption);
					}
				}
			}
			_optionsView.setVisibility(View.VISIBLE);
		}
		else
		{
			_optionsView.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Header groups have no children, and a group with no list in the map counts as empty.
	 */
	public int getRealChildrenCount(int groupPosition)
	{
		int retval = 0;
		
		if (!mGroups.get(groupPosition).isHeader())
		{
			if(mChildren.get(mGroups.get(groupPosition).getId())!=null)
				retval = mChildren.get(mGroups.get(groupPosition).getId()).size();
		}
		
		return retval;
	}

	@Override
	public ArticleGroup getGroup(int groupPosition)
	{
		return mGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount()
	{	
		return mGroups.size();
	}

	/**
	 * Uses the group's own id, which is also the key into mChildren.
	 */
	public long getGroupId(int groupPosition)
	{
		return mGroups.get(groupPosition).getId();
	}

	/**
	 * Reuses convertView through GroupViewHolder. The holder is attached as the view's tag at the
	 * end of this method, which is what the reuse branch reads back.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		Logger.enter();
		
		GroupViewHolder viewholder;
		
		ArticleGroup item = getGroup(groupPosition);

		if (convertView == null)
		{
			LayoutInflater infalInflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.item_expandable_parent, null);

			viewholder = new GroupViewHolder();			
			viewholder.llGroupParentChild = (LinearLayout) convertView.findViewById(R.id.llGroupParentChild);
			viewholder.vGroupParentChildDivider = convertView.findViewById(R.id.vGroupParentChildDivider);
			viewholder.llAreas = (LinearLayout) convertView.findViewById(R.id.llAreas);
			viewholder.llAreasEnd = (LinearLayout) convertView.findViewById(R.id.llAreasEnd);
			viewholder.tvCountArticle = (TextView) convertView.findViewById(R.id.tvCountArticle);
			viewholder.tvHeader = (TextView) convertView.findViewById(R.id.tvHeader);
			viewholder.tvTitleGroup = (TextStyleAnimTextView) convertView.findViewById(R.id.tvTitleGroup);
			viewholder.ivParentArrowAnimate = (ImageView) convertView.findViewById(R.id.ivParentArrowAnimate);
			viewholder.ivParentArrowNormal = (ImageView) convertView.findViewById(R.id.ivParentArrowNormal);
			viewholder.ivParentArrowExpanded = (ImageView) convertView.findViewById(R.id.ivParentArrowExpanded);
		}
		else
		{
			viewholder = (GroupViewHolder) convertView.getTag();
		}

		// Header rows hide the category part. An ENDOFLIST header makes the end block INVISIBLE,
		// so it still takes up space without drawing; any other header shows the area title.
		if (item.isHeader())
		{
			viewholder.llGroupParentChild.setVisibility(View.GONE);
			viewholder.llAreas.setVisibility(View.GONE);
			viewholder.llAreasEnd.setVisibility(View.GONE);
			
			if(item.getSpecialType() == ArticleGroup.SpecialType.ENDOFLIST)
			{	
				viewholder.llAreasEnd.setVisibility(View.INVISIBLE);
			}
			else
			{
				viewholder.llAreas.setVisibility(View.VISIBLE);
				viewholder.tvHeader.setText(item.getName());
			}
		}
		else
		{
			// Hide Seperator if previous group is an Header
			if(groupPosition>0)
			{
				if (getGroup(groupPosition-1).isHeader())
				{					
					viewholder.vGroupParentChildDivider.setVisibility(View.GONE);	
				}
				else
				{
					viewholder.vGroupParentChildDivider.setVisibility(View.VISIBLE);	
				}
			}
			
			viewholder.llGroupParentChild.setVisibility(View.VISIBLE);
			viewholder.llAreas.setVisibility(View.GONE);
			viewholder.llAreasEnd.setVisibility(View.GONE);
			viewholder.tvTitleGroup.setText(item.getName());
			viewholder.tvCountArticle.setVisibility(View.GONE);
			
			// The badge sums the basket counts of all children and appears only while the group is
			// collapsed and has a count above 0. Favorites and last-order groups never show it.
			if(!item.isFavorites() && !item.isLastOrder())
			{
				int iTotalArticle = 0;
				
				for(int i = 0; i < getChildrenCount(groupPosition); i++)
				{
					iTotalArticle += countArticleInBaskett(getChild(groupPosition, i));
				}
				
				if(!isExpanded)
				{
					if(iTotalArticle > 0)
					{
						viewholder.tvCountArticle.setVisibility(View.VISIBLE);
						viewholder.tvCountArticle.setText(iTotalArticle + "");
					}
					else
					{
						viewholder.tvCountArticle.setVisibility(View.GONE);
					}
				}
			}
			
			// Arrow state priority: an expand animation first, then a collapse animation, then the
			// static expanded or collapsed arrow. The animated arrow turns 90 degrees in 500 ms.
			if(item.isExpandAnimated())
			{
				viewholder.ivParentArrowNormal.setVisibility(View.GONE);
				viewholder.ivParentArrowAnimate.setVisibility(View.VISIBLE);
				viewholder.ivParentArrowExpanded.setVisibility(View.GONE);
				
				viewholder.tvTitleGroup.setTypeface(null, Typeface.BOLD, true);
							
				RotateAnimation ra = new RotateAnimation(0f, 90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				ra.setDuration(500);
				ra.setFillEnabled(true);
				ra.setFillAfter(true);
				
				viewholder.ivParentArrowAnimate.startAnimation(ra);				
			}
			else if(item.isCollapseAnimated())
			{
				viewholder.ivParentArrowNormal.setVisibility(View.GONE);
				viewholder.ivParentArrowAnimate.setVisibility(View.VISIBLE);				
				viewholder.ivParentArrowExpanded.setVisibility(View.GONE);
				
				viewholder.tvTitleGroup.setTypeface(null, Typeface.NORMAL, true);
				
				RotateAnimation ra = new RotateAnimation(90f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				ra.setDuration(500);
				ra.setFillEnabled(true);
				ra.setFillAfter(true);
				
				viewholder.ivParentArrowAnimate.startAnimation(ra);				
			}
			else if(isExpanded)
			{				
				viewholder.ivParentArrowNormal.setVisibility(View.GONE);
				viewholder.ivParentArrowAnimate.setVisibility(View.GONE);
				viewholder.ivParentArrowExpanded.setVisibility(View.VISIBLE);
				
				viewholder.tvTitleGroup.setTypeface(null, Typeface.BOLD, false);
			}
			else if(!isExpanded)
			{
				viewholder.ivParentArrowAnimate.setVisibility(View.GONE);
				viewholder.ivParentArrowNormal.setVisibility(View.VISIBLE);
				viewholder.ivParentArrowExpanded.setVisibility(View.GONE);
				
				viewholder.tvTitleGroup.setTypeface(null, Typeface.NORMAL, false);
			}
		}
		
		viewholder.ivParentArrowAnimate.setColorFilter(m_activity.getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);
		viewholder.ivParentArrowExpanded.setColorFilter(m_activity.getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);
		viewholder.ivParentArrowNormal.setColorFilter(m_activity.getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);
			
		// Hands the current row view to the group model.
		item.setConvertedView(convertView);
		convertView.setTag(viewholder);
		
		return convertView;
	}

	/**
	 * Ids are reported stable: group ids come from the model and child ids are positions.
	 */
	public boolean hasStableIds()
	{
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	/**
	 * Resets the price-button width only when the same group is expanded twice in a row; otherwise
	 * it just records the position.
	 */
	@Override
	public void onGroupExpanded(int iGroupPosition)
	{		
		super.onGroupCollapsed(iGroupPosition);

		if(m_iLastExpandedGroupPosition == iGroupPosition)
		{
			m_iPriceButtonWidth = 0;
		}
		
		m_iLastExpandedGroupPosition = iGroupPosition;		
	}	
	
	/**
	 * Adds one copy of the article to the basket, or shows why it cannot be added. The callback
	 * runs on the worker thread only after a successful add. Without person data in pro mode, no
	 * add is tried; a no-card dialog is shown instead.
	 */
	public void addArticleToOrderlist(final Article article, final ICallback _callback, final TextView vForExpandArticle)
	{
		Logger.enter();
		
		if(article != null)
		{
			final PersonData personData = SlitteApp.getPersonData();
			
			// The cash-payment button is offered only when the preference is true, which is also
			// its default; choosing it starts initNewCard off the UI thread.
			if(SlitteApp.isSlittePro() && personData == null)
			{
				DialogInterface.OnClickListener oclCashPayment = new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						
						m_dSlitteProNoCard = null;							
						TaskExecutor.executeAsynchronous(new Runnable()
						{
							@Override
							public void run()
							{
								m_ParentFragement.initNewCard("DUMMY_BARVK123", m_dSlitteProNoCard);
							}
						});
					}
				};

				if(!Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KISOK_MODE_CASH_PAYMENT_ACTIVE", true))
				{
					m_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							m_dSlitteProNoCard = DialogManager.show(m_activity, null, SlitteApp.getAppContext().getString(R.string.slitte_pro_no_card), SlitteApp.getAppContext().getString(R.string.cancel), null, true);
						}
					});
				}
				else
				{
					m_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							m_dSlitteProNoCard = DialogManager.show(m_activity, null, SlitteApp.getAppContext().getString(R.string.slitte_pro_no_card), SlitteApp.getAppContext().getString(R.string.cash_payment), oclCashPayment, SlitteApp.getAppContext().getString(R.string.cancel), null, true);
						}
					});
				}

				m_ParentFragement.setSlitteProNoCardForCancel(m_dSlitteProNoCard);
			}
			else
			{
				// Everything past this point runs on a background thread; dialogs and view changes
				// are posted back to the UI thread.
				TaskExecutor.executeAsynchronous(new Runnable()
				{			
					@Override
					public void run()
					{					
						Logger.enter();
						
						if(availableAmountOk(personData, article))
						{						
							// With a mandatory choice missing, the first click opens the panel so
							// the user can pick one; if the panel is already open, an explanation
							// dialog is shown instead.
							if(!optionsOk(article))
							{
								RelativeLayout rlArticleChild = (RelativeLayout)((View)((View)(vForExpandArticle.getParent())).getParent()).findViewById(R.id.rlArticleChild);
								
								m_activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										if(rlArticleChild.getVisibility() == View.GONE)
										{			
											article.setSelected(true);
											rlArticleChild.setVisibility(View.VISIBLE);
											
											TextView tvTables = (TextView)rlArticleChild.findViewById(R.id.tvTables);
											TextView tvText = (TextView)rlArticleChild.findViewById(R.id.tvText);
											
											LinearLayout llOptions = (LinearLayout)rlArticleChild.findViewById(R.id.llOptions);
											
											String strTablenumbers = article.getTables();
											final Settings settings = SlitteApp.getSettings();
											
											if(TextUtils.isEmpty(strTablenumbers) || (settings != null && settings.getOrderModeId() == 2))
											{
												tvTables.setVisibility(View.GONE);
											}
											else
											{
												strTablenumbers = strTablenumbers.replace(",", ", ").replace(";", ", ");
												tvTables.setText(SlitteApp.getAppContext().getString(R.string.valid_tables_text) + strTablenumbers);
												tvTables.setVisibility(View.VISIBLE);
											}
											
											if(TextUtils.isEmpty(article.getDescription()))
											{
												tvText.setVisibility(View.GONE);
											}
											else
											{
												tvText.setText(article.getDescription());
												tvText.setVisibility(View.VISIBLE);
											}
											
											createOptions(llOptions, article);
											
											
											expand(rlArticleChild);
										}
										else
										{
											DialogManager.showOkDialog(m_activity, m_activity.getResources().getString(R.string.not_all_options_selected), null, true);
										}

										notifyDataSetChanged();
									}
								});
							}
							else
							{
								if(OrderArticleResManager.getInstance().getOrderList() != null)
								{
									final long lArticleAreaId = article.getArticleAreaId();

									// an order may only hold articles of one area
									if(!OrderArticleResManager.getInstance().getOrderList().isEmpty() && (lArticleAreaId > 0))
									{
										for (final ArrayList<Article> alArticles : OrderArticleResManager.getInstance().getOrderList().values())
										{
											if(alArticles != null && !alArticles.isEmpty())
											{
												Article orderlistArticle = alArticles.get(0);

												if(orderlistArticle != null && orderlistArticle.getArticleAreaId() > 0)
												{
													if(orderlistArticle.getArticleAreaId() != lArticleAreaId)
													{
														// Confirming clears the order for the new area and
														// runs this method again, which adds the article now
														// that the areas match.
														DialogInterface.OnClickListener oclYes = new DialogInterface.OnClickListener()
														{
															@Override
															public void onClick(DialogInterface dialog, int which)
															{
																dialog.dismiss();

																OrderArticleResManager.getInstance().clearOrder(lArticleAreaId);
																addArticleToOrderlist(article, _callback, vForExpandArticle);
																notifyDataSetChanged();
															}
														};

														m_activity.runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
																Logger.enter();

																if (m_dSlitteProNoCard == null)
																{
																	m_dSlitteProNoCard = DialogManager.showYesNoDialog(m_activity, -1, SlitteApp.getAppContext().getString(R.string.area_text), oclYes, null, true);
																}
																else if (!m_dSlitteProNoCard.isShowing())
																{
																	m_dSlitteProNoCard = DialogManager.showYesNoDialog(m_activity, -1, SlitteApp.getAppContext().getString(R.string.area_text), oclYes, null, true);
																}
															}
														});

														// The article is not added while the area question
														// is open.
														return;
													}

													break;
												}
											}
										}

									}
								
									// The basket stores a copy with the selected flag cleared, so
									// panel state does not leak into orders. Nothing is added when
									// the settings are missing or the order mode id is 2.
									Article orderArticle = new Article(article);
									orderArticle.setSelected(false);
									
									if(SlitteApp.getSettings() != null && SlitteApp.getSettings().getOrderModeId() != 2)
									{
										if(SlitteApp.isSlittePro() && personData != null)
										{
											String strPersonId = personData.getPersonId();
											orderArticle.setPersonId(strPersonId);
										}
										
										// The key is the copy's JSON, so identical copies (same
										// options and person) share one list. For example, adding
										// the same plain article twice gives one key whose list
										// has size 2.
										String strKey = orderArticle.toJSON().toString();
										
										if (!OrderArticleResManager.getInstance().getOrderList().containsKey(strKey))
										{
											ArrayList<Article> alArticles = new ArrayList<Article>();
											alArticles.add(orderArticle);
											OrderArticleResManager.getInstance().getOrderList().put(strKey, alArticles);
										}
										else
										{
											ArrayList<Article> alArticles = OrderArticleResManager.getInstance().getOrderList().get(strKey);
											alArticles.add(orderArticle);
										}
			
										EventBus.getInstance().post(new OnUpdateArticleInBasketEvent());
										
										// Any change made by hand clears the last-order marker.
										if(OrderArticleResManager.getInstance().getLastOrderKey() != -1)
										{
											OrderArticleResManager.getInstance().setLastOrderKey(-1);
										}
										
										if(_callback != null)
										{
											_callback.callback();
										}	
									}
								}
							}						
						}
					}
				});			
			}
		}
	}

	/**
	 * Returns false, and shows a notice or opens UserActivity, when the balance cannot cover the
	 * current basket plus this article. The check runs only when skipAccountCheck is 0 (missing
	 * settings count as 1), the app is not in pro mode, and net payment is switched on.
	 */
	private boolean availableAmountOk(final PersonData _personData, final Article _article)
	{
		Logger.enter();
		
		boolean retval = true;

	    final Settings settings = SlitteApp.getSettings();
		int skipAccountCheck = 1;
	    
	    if(settings != null)
	    {
			skipAccountCheck = settings.getSkipAccountCheck();
	    }
		
		boolean bNetPaymentActivated = Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated", false);
		
		if(skipAccountCheck == 0 && !(SlitteApp.isSlittePro()) && bNetPaymentActivated)
		{
			PersonData personData = SlitteApp.getPersonData();
			
			if(personData == null)
			{
				// With no cached person data, an update is requested first and the result is read
				// back from SlitteApp.
				PayBitSystemConnector.getInstance().updatePersonData();
				personData = SlitteApp.getPersonData();
			}
			
			if(personData != null)
			{
				// For example, 1000 available, a 600 basket and a 450 article leave -50, which is
				// shown as "0.50 €" still needed.
				int remainingAmount = personData.getAmountAvailable() - (_article.getTotalPrice(false) + updatePrice());
	
				if(remainingAmount < 0)
				{
					// If the cached data is stale, it is cleared and the check runs again; the new
					// call finds no data and fetches it fresh.
					if(personData.isTimeStampDeprecated())
					{
						SlitteApp.setPersonData(null);
						retval = availableAmountOk(personData, _article);	
					}
					else
					{
						final String strAmount = String.format("%1.2f", remainingAmount * -1 / 100.0f) + "\u00A0\u20AC";
						
						m_activity.runOnUiThread(new Runnable()
						{		
							@Override
							public void run()
							{
								if(m_dSlitteProNoCard == null)
								{
									// Prepaid setups open the user screen instead of showing the
									// amount dialog.
									if(SlitteApp.getSettings() != null && SlitteApp.getSettings().isPrePaid())
									{
										m_activity.startActivity(new Intent(m_activity, UserActivity.class));
									}
									else
									{
										m_dSlitteProNoCard = DialogManager.showOkDialog(m_activity, SlitteApp.getAppContext().getString(R.string.slitte_pro_insufficient_amount_available, strAmount), null, true);								
									}
								}
								else if(!m_dSlitteProNoCard.isShowing())
								{
									if(SlitteApp.getSettings() != null && SlitteApp.getSettings().isPrePaid())
									{
										m_activity.startActivity(new Intent(m_activity, UserActivity.class));
									}
									else
									{									
										m_dSlitteProNoCard = DialogManager.showOkDialog(m_activity, SlitteApp.getAppContext().getString(R.string.slitte_pro_insufficient_amount_available, strAmount), null, true);
									}
								}
							}
						});		
						
						retval = false;
					}
				}
			}
		}	
		
		return retval;
	}
	
	/**
	 * Sums getTotalPrice(false) over every copy in the basket, in cents; an empty basket gives 0.
	 */
	private int updatePrice() 
	{
		Logger.enter();

		int iPriceTotal = 0;

		if(!OrderArticleResManager.getInstance().getOrderList().isEmpty())
		{			
			for (ArrayList<Article> alArticles : OrderArticleResManager.getInstance().getOrderList().values())
			{
				for (Article article : alArticles)
				{
					iPriceTotal += article.getTotalPrice(false);
				}
			}
		}
		
		return iPriceTotal;
	}
	
	/**
	 * Returns true when no option group is mandatory. A mandatory group that has options but none
	 * checked ends the scan with false.
	 */
	private boolean optionsOk(Article _article)
	{
		Logger.enter();
		
		boolean retval = false;		
		boolean mandatoryOptions = false;			
		
		if(_article.getArticleOptionGroups() != null)
		{
			for(ArticleOptionGroup aog : _article.getArticleOptionGroups())
			{
				if(aog.getMandatoryFlag())
				{
					mandatoryOptions = true;
					
					for(ArticleOption ao : aog.getOptions())
					{
						if(ao.isChecked())
						{
							retval = true;
							
							break;
						}
						
						retval = false;
					}
					
					// jede Pflichtgruppe braucht eine gewaehlte Option
					if(!retval)
					{
						break;
					}
				}
			}
		}
		
		// Reached with retval still false and no mandatory group seen, so there was nothing to
		// enforce.
		if(!mandatoryOptions && !retval)
		{	
			retval = true;
		}
		
		return retval;
	}

	/**
	 * Walks a snapshot of the basket entries from the end, in the map's iteration order, and
	 * removes the last copy from the first list whose last article has the same id. The break
	 * limits each call to one removal. Empty lists are dropped so that no key remains without
	 * articles.
	 */
	private void removeArticleFromOrderlist(final Article article, final View _vRemove)
	{
		Logger.enter();

		if(article != null)
		{
			Map.Entry<String, ArrayList<Article>> entry=null;
 
			// Working on a copied entry list keeps the loop valid while the map entry is removed
			// inside it.
			ListIterator<Map.Entry<String, ArrayList<Article>>> i = new ArrayList<Map.Entry<String, ArrayList<Article>>>(OrderArticleResManager.getInstance().getOrderList().entrySet()).listIterator(OrderArticleResManager.getInstance().getOrderList().size());
			
			while(i.hasPrevious()) 
			{
				entry = i.previous();
				ArrayList<Article> alArticles = entry.getValue();
				Article listArticle = null;
				
				if(!alArticles.isEmpty())
				{
					listArticle = alArticles.get(alArticles.size()-1);
				}
				
				if(listArticle != null && listArticle.getArticleId() == article.getArticleId())
				{
					alArticles.remove(alArticles.size() - 1);
					
					if(alArticles.isEmpty())
					{
						OrderArticleResManager.getInstance().getOrderList().remove(entry.getKey());
					}
					
					EventBus.getInstance().post(new OnUpdateArticleInBasketEvent());					
					
					if(OrderArticleResManager.getInstance().getLastOrderKey() != -1)
					{
						OrderArticleResManager.getInstance().setLastOrderKey(-1);
					}
					
					if(_vRemove != null)
					{
						// The button's grandparent holds the row's main view, whose minus button
						// is then updated.
						final RelativeLayout rlChildMainView = (RelativeLayout)((View)((View)_vRemove.getParent()).getParent()).findViewById(R.id.rlChildMainView);
						int iCountArticle = countArticleInBaskett(article);
						
						if(iCountArticle > 0)
						{
							final int iCountArticleFinal = iCountArticle;
							
							// A remaining count updates the button through a post, 50 ms later; a
							// count of 0 hides it at once.
							rlChildMainView.postDelayed(new Runnable()
							{
								@Override
								public void run() 
								{
									Button btnMin = (Button)rlChildMainView.findViewById(R.id.btnMin);
									btnMin.setOnClickListener(m_oclDropArticle);
									btnMin.setVisibility(View.VISIBLE);
									btnMin.setText(iCountArticleFinal + "x");
									btnMin.setTag(article);
								}									 
							 }, 50);					 
						}
						else
						{
							Button btnMin = (Button)rlChildMainView.findViewById(R.id.btnMin);
							btnMin.setVisibility(View.GONE);
						}
					}
					
					break;
				}
			}			
		}		
	}
	
	/**
	 * Grows the view from height 0 to its measured height over 180 ms. For example, with a target
	 * of 200 px it is 100 px at halfway. At the end the height becomes WRAP_CONTENT, so later
	 * content changes can still resize it.
	 */
	public static void expand(final View v) 
	{
		Logger.enter();
		
		v.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final int targtetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);

		Animation animation = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation transformation)
			{
				v.getLayoutParams().height = interpolatedTime == 1 ? LinearLayout.LayoutParams.WRAP_CONTENT
						: (int) (targtetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};

		animation.setDuration(180);
		v.startAnimation(animation);
	}

	/**
	 * Shrinks the view from its current measured height to 0 over 180 ms and sets it GONE at the
	 * end. For example, 200 px becomes 150 px after a quarter of the time.
	 */
	public static void collapse(final View v)
	{
		Logger.enter();
		final int initialHeight = v.getMeasuredHeight();

		Animation animation = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation transformation)
			{
				if (interpolatedTime == 1)
				{
					v.setVisibility(View.GONE);
				}	
				else
				{
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds()
			{
				return true;
			}
		};

		animation.setDuration(180);
		v.startAnimation(animation);
	}
	
	/**
	 * Counts every copy of the article in the basket by adding the sizes of all lists whose first
	 * article has the same id, whatever options they hold; a null article counts 0.
	 */
	private int countArticleInBaskett(Article _article)
	{
		int iCount = 0;

		if(_article != null)
		{
			for (ArrayList<Article> alItem : OrderArticleResManager.getInstance().getOrderList().values())
			{
				if(!alItem.isEmpty())
				{
					Article article = alItem.get(0);
					
					if(article.getArticleId() == _article.getArticleId())
					{
						iCount += alItem.size();
					}
				}
			}
		}

		return iCount;
	}
	
	/**
	 * Collapsing any group other than the last expanded one resets the price-button width.
	 */
	@Override
	public void onGroupCollapse(int groupPosition)
	{
        if(m_iLastExpandedGroupPosition != groupPosition)
		{
			m_iPriceButtonWidth = 0;
		}        
	}
	
	/**
	 * Drops the cached bitmaps of the collapsed group's article images before the base class
	 * handles the collapse.
	 */
	@Override
	public void onGroupCollapsed(int groupPosition)
	{		
		Logger.enter();

		ArrayList<Article> child = mChildren.get(getGroupId(groupPosition));

		if(child != null && child.size() > 0)
		{
			for(int i = 0; i < child.size(); i++)
			{
				ArticleImage image = child.get(i).getImage();
				
				if(image != null)
				{
					ImageLoader.getInstance().removeBitmapFromCache(image.getServerImagePath());
				}
			}
		}
		
		super.onGroupCollapsed(groupPosition);
	}
	
	/**
	 * Caches the group row's child views so getGroupView does not repeat the findViewById lookups
	 * when a row is reused.
	 */
	private class GroupViewHolder
	{
		protected LinearLayout llGroupParentChild;
		protected LinearLayout llAreas;
		protected LinearLayout llAreasEnd;
		protected TextView tvCountArticle;
		protected TextView tvHeader;
		protected TextStyleAnimTextView tvTitleGroup;
		protected ImageView ivParentArrowAnimate;
		protected ImageView ivParentArrowNormal;
		protected ImageView ivParentArrowExpanded;
		protected View vGroupParentChildDivider;
	}
}
