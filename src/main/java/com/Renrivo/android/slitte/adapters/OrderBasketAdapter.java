/*
 * Shows an order basket in a ListView where each row is one group of identical articles, taken
 * from the map's values, and displays the first article's name, image, unit price and checked
 * options plus a count button. Tapping the price button copies the group's first article into the
 * same group on a background thread. Before that copy, an optional balance check compares the
 * person's available amount with the basket total. Tapping the count button removes the group's
 * last copy and drops the row once it is empty. After each change updatePrice sums all articles
 * and hands a formatted euro string to the IOrderUpdate callback, and notifyDataSetChanged redraws
 * the rows.
 */
package com.Renrivo.android.slitte.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.interfaces.IOrderUpdate;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.UserActivity;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleOption;
import com.Renrivo.android.slitte.data.model.ArticleOptionGroup;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.events.OnPaymentViewUpdateEvent;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class OrderBasketAdapter extends ArrayAdapter<ArrayList<Article>> {

    /**
     * Receives the formatted basket total from updatePrice; when null, total updates are silently
     * skipped.
     */
    private IOrderUpdate m_callback = null;
    private Activity m_activity = null;
    private View.OnClickListener m_oclAddArticle = null;
    private View.OnClickListener m_oclDropArticle = null;
    private View.OnClickListener m_oclAddLastOrder = null;
    /**
     * Last insufficient-amount dialog shown, kept so a second one is only opened when this one is
     * no longer showing.
     */
    private Dialog m_dialog = null;

    /**
     * The row list is a new ArrayList holding references to the map's inner lists, so rows can be
     * added or removed without touching the map, while copies added to a group also appear in the
     * map's list for that key.
     */
    public OrderBasketAdapter(ListView _lvOrders, Activity _activity, LinkedHashMap<String, ArrayList<Article>> _lhmArticles, IOrderUpdate _callback) {
        super(_activity,R.layout.item_order_article,new ArrayList<ArrayList<Article>>(_lhmArticles.values()));

        Logger.enter();

        m_activity = _activity;
        m_callback = _callback;

        // Both click listeners read the row position from the button tag that getView sets, so a
        // tag is required for anything to happen.
        m_oclAddArticle = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag()!=null) {
                    final int iIndex = (Integer) v.getTag();
                    // The balance check may call PayBitSystemConnector.updatePersonData, so the
                    // work runs through TaskExecutor and every view change is posted back with
                    // runOnUiThread.
                    TaskExecutor.executeAsynchronous(new Runnable() {

                        @Override
                        public void run() {
                            int iSkipAccountCheck;

                            // Without settings the skip flag is treated as 1, which turns the
                            // balance check off.
                            if (SlitteApp.getSettings() == null) {
                                iSkipAccountCheck = 1;
                            } else {
                                iSkipAccountCheck = SlitteApp.getSettings().getSkipAccountCheck();
                            }

                            boolean bNetPaymentActivated = Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated", false);

                            // The balance check runs only when the skip flag is 0, the app is not
                            // Slitte Pro and the net payment preference is true (default false).
                            if ((iSkipAccountCheck == 0) && (!SlitteApp.isSlittePro()) && (bNetPaymentActivated) ) {

                                // Stays -1 when there is no person data or the group is empty,
                                // which counts as insufficient and blocks the add.
                                int iSum = -1;
                                PersonData personData = SlitteApp.getPersonData();
                                if (personData == null)                                                     //<- erstmal neue Daten abholen
                                {
                                    PayBitSystemConnector.getInstance().updatePersonData();
                                    personData = SlitteApp.getPersonData();
                                }

                                if (personData != null) {                                                   //<- es gibt Daten
                                    ArrayList<Article> articles = getItem(iIndex);
                                    if (articles != null && articles.size() > 0) {
                                        Article article = articles.get(0);
                                        // Available amount minus the new copy's price plus the
                                        // current basket total, all in cents; e.g. 1000 available,
                                        // a 350 article and an 800 basket give 1000 - 1150 = -150.
                                        iSum = personData.getAmountAvailable() + 0
                                                            - (article.getTotalPrice(false) + updatePrice2());
                                    }
                                }

                                if (iSum < 0)                                                               //<- neue tax negativ
                                {
                                    // A negative result with stale person data triggers one forced
                                    // refetch and one recalculation before the user is warned.
                                    if (personData != null && personData.isTimeStampDeprecated())          //<- sind sie veraltet?
                                    {
                                        SlitteApp.setPersonData(null);                                      //<- ja, dann holen wir neue
                                        PayBitSystemConnector.getInstance().updatePersonData();
                                        personData = SlitteApp.getPersonData();

                                        ArrayList<Article> articles = getItem(iIndex);                      //<- noch einmal Summe berechnen
                                        if (personData != null && articles != null && articles.size() > 0) {
                                            Article article = articles.get(0);
                                            iSum = personData.getAmountAvailable() + 0
                                                                -(article.getTotalPrice(false) +  updatePrice2());
                                        }

                                    }

                                    if (iSum < 0)                                                             //<- wenn es immer noch negativ ist dann user warnen
                                    {
                                        final int tmpSum = iSum;
                                        m_activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The shortfall is shown as a positive amount in the
                                                // default locale with a non-breaking space before
                                                // the euro sign; e.g. -150 becomes "1.50 €" (or
                                                // "1,50 €").
                                                String strAmount = String.format("%1.2f",-1*tmpSum/100f)+"\u00a0\u20ac";

                                                // Prepaid setups open UserActivity instead of
                                                // showing the dialog; either way nothing opens while
                                                // an earlier dialog is still showing.
                                                if(m_dialog==null) {
                                                    if (SlitteApp.getSettings() != null && SlitteApp.getSettings().isPrePaid()) {
                                                        m_activity.startActivity(new Intent(m_activity, UserActivity.class));
                                                    } else {
                                                        m_dialog = DialogManager.showOkDialog(m_activity, SlitteApp.getAppContext().getString(R.string.slitte_pro_insufficient_amount_available, strAmount),null, true);
                                                    }
                                                }
                                                else if(!m_dialog.isShowing())
                                                {
                                                    if (SlitteApp.getSettings() != null && SlitteApp.getSettings().isPrePaid()) {
                                                        m_activity.startActivity(new Intent(m_activity, UserActivity.class));
                                                    } else {
                                                        m_dialog = DialogManager.showOkDialog(m_activity, SlitteApp.getAppContext().getString(R.string.slitte_pro_insufficient_amount_available, strAmount),null, true);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    // Any negative result ends here, so the article is not copied
                                    // whether or not a warning appeared.
                                    return;
                                }
                            }

                            ArrayList<Article> alArticles = getItem(iIndex);
                            // The group's first article is the template for every added copy.
                            Article article = getItem(iIndex).get(0);

                            if (article.getArticleNo() != null && (article.getArticleNo().equalsIgnoreCase("52101") ||
                                    article.getArticleNo().equalsIgnoreCase("52102") ||
                                    article.getArticleNo().equalsIgnoreCase("52103"))
                                    && SlitteApp.isSlittePro()) {
                                // these article numbers are not added again in Slitte Pro
                            } else {
                                // The copy is created unselected and appended to the shared group
                                // list; only the UI refresh below is posted to the UI thread.
                                Article newOrderArticle = new Article(article);
                                newOrderArticle.setSelected(false);

                                alArticles.add(newOrderArticle);

                                m_activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        updatePrice();

                                        // In TKWY or delivery-service mode the payment view is
                                        // told to refresh, since the total changed.
                                        if (SlitteApp.isTKWY() || SlitteApp.isDeliverService())
                                            EventBus.getInstance().post(new OnPaymentViewUpdateEvent(0));

                                        notifyDataSetChanged();

                                    }
                                });
                            }
                        }
                    });
                }
            }

        };

        m_oclDropArticle = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(v.getTag()!=null) {
                    int iIndex = (Integer) v.getTag();

                    ArrayList<Article> alArticles = getItem(iIndex);
                    // Guards against an empty adapter before reading the row's first article.
                    Article article = isEmpty() ? null : getItem(iIndex).get(0);
                    if (article != null && alArticles != null) {
                        if (!alArticles.isEmpty()) {
                            // Removes the most recently added copy, so the group's first article,
                            // which drives the row display, stays until the group is empty.
                            alArticles.remove(alArticles.size() - 1);

                        }

                        // An emptied group is taken out of the adapter as a whole row, and
                        // OrderArticleResManager cleans up the order.
                        if (alArticles.isEmpty()) {
                            remove(alArticles);
                            OrderArticleResManager.getInstance().cleanUpOrder();
                        }

                        updatePrice();

                        // When the last row is gone the screen is left and the order cleared with
                        // -1L; the early return skips the payment event and the redraw.
                        if (isEmpty()) {
                            m_activity.onBackPressed();
                            OrderArticleResManager.getInstance().clearOrder(-1L);
                            return;
                        }

                        if (SlitteApp.isTKWY() || SlitteApp.isDeliverService())
                            EventBus.getInstance().post(new OnPaymentViewUpdateEvent(0));
                    }
                    notifyDataSetChanged();
                }
            }

        };

        // Publishes the initial total so the callback shows a price before any click.
        updatePrice();

    }

    @Override
    public View getView(int _iPosition, View convertView, ViewGroup _parent) {

        // Every row is drawn from its group's first article; the group size only appears as the
        // count on the minus button.
        Article article = getItem(_iPosition).get(0);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; recycled views are reused as they are, so every branch
            // below sets visibility or colour explicitly to clear state from the previous row.
            convertView = infalInflater.inflate(R.layout.item_article_order_basket, null);
        }

        // Title
        TextView item = (TextView) convertView.findViewById(R.id.tvTitleArticle);
        item.setText(article.getArticleName());
        item.setTag(article);

        ImageView img = (ImageView) convertView.findViewById(R.id.ivArticleImage);
        if(img!=null) {
            img.setVisibility(View.VISIBLE);
            img.setTag(article);
            ImageLoader.getInstance().load(article, img);
        }

        Button btnAdd = (Button) convertView.findViewById(R.id.btnAdd);
        // Shows one article's price, not the group's; e.g. 450 cents becomes "4.50 €".
        btnAdd.setText(String.format("%1.2f", article.getTotalPrice(false) / 100f) + " \u20ac");
        btnAdd.setTag(_iPosition);

        // LASTORDER articles get m_oclAddLastOrder instead of the normal add listener.
        if(article.getSpecialArticle()!= Article.SpecialArticle.LASTORDER) {
               btnAdd.setOnClickListener(m_oclAddArticle);
        }else {
            btnAdd.setOnClickListener(m_oclAddLastOrder);
        }

        // The count shows the number of copies in the group, e.g. three copies read "3x".
        if( getItem(_iPosition).size()>0) {
            Button btnMin = (Button) convertView.findViewById(R.id.btnMin);
            btnMin.setOnClickListener(m_oclDropArticle);
            btnMin.setVisibility(View.VISIBLE);
            btnMin.setText(getItem(_iPosition).size()+"x");
            btnMin.setTag(_iPosition);
        }else {
            Button btnMin = (Button) convertView.findViewById(R.id.btnMin);
            btnMin.setVisibility(View.GONE);
        }


        // A table check of 2 greys out the row and both inner layouts; any other value paints all
        // three white.
        if (article.getTableCheck() == 2) {
            convertView.setBackgroundResource(R.color.article_grey_invalid_table);

            View bg = convertView.findViewById(R.id.rlChildMainView);
            bg.setBackgroundResource(R.color.article_grey_invalid_table);

            View bgoption = convertView.findViewById(R.id.rlChildOption);
            bgoption.setBackgroundResource(R.color.article_grey_invalid_table);
        } else {
            convertView.setBackgroundColor(Color.WHITE);

            View bg = convertView.findViewById(R.id.rlChildMainView);
            bg.setBackgroundColor(Color.WHITE);

            View bgoption = convertView.findViewById(R.id.rlChildOption);
            bgoption.setBackgroundColor(Color.WHITE);
        }

        // Checked options from all groups are joined one per line, with no leading newline before
        // the first.
        TextView tvOptions = (TextView) convertView.findViewById(R.id.tvOptions);
        String strOptions="";
        if(article.getArticleOptionGroups()!=null) {
            for(ArticleOptionGroup articleGroup : article.getArticleOptionGroups() ) {
                if(articleGroup.getOptions()!=null) {
                    for(ArticleOption articleOption : articleGroup.getOptions() ) {
                        if(articleOption.isChecked() ) {
                            if(strOptions.length()>0) strOptions+="\n";
                            strOptions += articleOption.getArticleOptionName();
                    }
                }
            }
        }
        }
        if(tvOptions!=null && strOptions.length()>0) {
            tvOptions.setText(strOptions);
            tvOptions.setVisibility(View.VISIBLE);
        }else {
            tvOptions.setVisibility(View.GONE);
        }

        TextView tvPersonId = (TextView) convertView.findViewById(R.id.tvPersonID);

        if (article.getPersonId() != null) {
            tvPersonId.setText(article.getPersonId());
            tvPersonId.setVisibility(View.VISIBLE);
        } else {
            tvPersonId.setVisibility(View.GONE);
        }


        return convertView;
    }

    /**
     * Sums totals in cents for one person, or for everyone when the id is null, skipping articles
     * whose table check is 2; e.g. articles of 300 and 200 for "A" and 500 for "B" give 500 for
     * "A" and 1000 for null.
     */
    public int getOrderPrice(String _strPersonId) {
        Logger.enter();
        int iPriceTotal = 0;
        for(int i=0;i<getCount();i++) {
            ArrayList<Article> alArticles = getItem(i);
            for(Article article : alArticles) {
                if(article.getTableCheck()==2) continue;

                if(_strPersonId==null ||(article.getPersonId()!=null && article.getPersonId().equals(_strPersonId)))
                    iPriceTotal+=article.getTotalPrice(false);
            }
        }
        return iPriceTotal;
    }


    /**
     * Unlike getOrderPrice, this total counts every article, including those with table check 2.
     */
    private void updatePrice() {
        Logger.enter();
        int iPriceTotal = 0;
        for(int i=0;i<getCount();i++) {
            ArrayList<Article> alArticles = getItem(i);
            for(Article article : alArticles) {
                iPriceTotal+=article.getTotalPrice(false);
            }
        }

        if(m_callback!=null)
            m_callback.updateTotalPrice(String.format("%1.2f", iPriceTotal / 100f) + "\u00a0\u20ac");
    }


    public void setSelectedID(int articleID) {
    }

    /**
     * Measures the view's natural height, starts it at 0 and grows it linearly over 180 ms,
     * switching to WRAP_CONTENT on the last frame; e.g. a 200 px target is 100 px halfway.
     */
    public static void expand(final View v) {
        v.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int targtetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int)(targtetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(180);
        v.startAnimation(a);
    }




    /**
     * Shrinks the view from its last measured height to 0 over 180 ms, then sets it GONE on the
     * final frame instead of applying a zero height.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(180);
        v.startAnimation(a);
    }

    /**
     * Same sum as updatePrice but returns the cents instead of calling the callback; the balance
     * check adds it to the new article's price.
     */
    private int updatePrice2() {
        Logger.enter();
        int iPriceTotal = 0;
        for(int i=0;i<getCount();i++) {
            ArrayList<Article> alArticles = getItem(i);
            for(Article article : alArticles) {
                iPriceTotal+=article.getTotalPrice(false);
            }
        }
        return iPriceTotal;
    }

}
