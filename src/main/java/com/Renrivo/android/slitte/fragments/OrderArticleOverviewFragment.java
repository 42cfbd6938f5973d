/*
 * Builds the order screen from the article database: a background task collects areas, their
 * article groups and each group's articles, then the UI thread hands them to a new
 * ArticleOverViewAdapter on the expandable list. Each area with groups becomes a header row with a
 * negated ID, groups without an area follow, and an end-of-list marker closes any non-empty list.
 * The fragment listens on the event bus only between onResume and onPause. A long click on an
 * article image shows it in an overlay that a tap or the back key closes, and a registered card
 * dialog is dismissed when a card event arrives with person data set.
 */
package com.Renrivo.android.slitte.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.interfaces.IArticleImageLongClickListener;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.ArticleOverViewAdapter;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleGroup;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnUpdateArticleInBasketEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.fragments.base.BaseFragment;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.AnimatedExpandableListView;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Bestell-Tapp: Artikelbereiche (als Kopfzeilen) mit ihren Artikelgruppen, die Artikel klappen darunter auf.
 * Im Kiosk-Modus nur die dort gewaehlten Standardbereiche. Ein langer Klick auf ein Artikelbild zeigt es gross.
 */
public class OrderArticleOverviewFragment extends BaseFragment implements IArticleImageLongClickListener {

	/**
	 * Null until onCreateView; showArticles returns early while it is null.
	 */
	private AnimatedExpandableListView m_elvArticles = null;
	private TextView m_tvEmpty = null;
	private View m_vImageOverlay = null;
	private ImageView m_ivImageBig = null;
	/**
	 * Replaced by a new adapter on every load and null until the first load finishes, so the
	 * notify calls check it first.
	 */
	private ArticleOverViewAdapter m_adapter = null;
	/**
	 * Set through setSlitteProNoCardForCancel; onProCard clears it after dismissing.
	 */
	private Dialog m_dSlitteProNoCard = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.enter();
		View vRoot = inflater.inflate(R.layout.fragment_order_article_overview, container, false);

		m_elvArticles = (AnimatedExpandableListView) vRoot.findViewById(R.id.elvOrderArticleOverview);
		m_tvEmpty = (TextView) vRoot.findViewById(R.id.tvOrderArticleEmpty);
		m_vImageOverlay = vRoot.findViewById(R.id.rlOrderArticleImageOverlay);
		m_ivImageBig = (ImageView) vRoot.findViewById(R.id.ivOrderArticleImageBig);

		// A tap anywhere on the overlay hides the enlarged image again.
		m_vImageOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View _view) {
				m_vImageOverlay.setVisibility(View.GONE);
			}
		});
		return vRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.enter();
		super.onActivityCreated(savedInstanceState);
		// Loading starts once the activity exists; results arrive asynchronously through
		// showArticles.
		loadArticles();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onPause, so bus events reach the fragment
		// only while it is resumed and events posted meanwhile are not received.
		EventBus.getInstance().register(this);
		// Redraws with the existing data so that basket counts changed while unregistered are
		// shown.
		if (m_adapter != null) {
			m_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getInstance().unregister(this);
	}

	@Subscribe
	public void onUpdateComplete(OnUpdateCompleteEvent _event) {
		// Only article or full updates reload, and a reload rebuilds the whole list from the
		// database.
		if (_event.getDataType() == Globals.eDataTypes.Articles || _event.getDataType() == Globals.eDataTypes.All) {
			loadArticles();
		}
	}

	@Subscribe
	public void onUpdateArticleInBasket(OnUpdateArticleInBasketEvent _event) {
		// Anzahl im Warenkorb an den Gruppen aktualisieren
		if (m_adapter != null) {
			m_adapter.notifyDataSetChanged();
		}
	}

	@Subscribe
	public void onProCard(OnProCardEvent _event) {
		// Karte aufgelegt: der Hinweis "Bitte Karte auflegen" ist erledigt
		if (m_dSlitteProNoCard != null && m_dSlitteProNoCard.isShowing() && SlitteApp.getPersonData() != null) {
			// Reached only when person data is set, so a card event without resolved person data
			// leaves the dialog open; clearing the field prevents a second dismiss.
			m_dSlitteProNoCard.dismiss();
			m_dSlitteProNoCard = null;
		}
	}

	/** liest Bereiche, Gruppen und Artikel aus der Datenbank (im Hintergrund) und zeigt sie an */
	private void loadArticles() {
		Logger.enter();
		// Database reads run off the UI thread; the results are handed back through runOnUiThread.
		TaskExecutor.executeAsynchronous(new Runnable() {

			@Override
			public void run() {
				final ArrayList<ArticleGroup> alGroups = new ArrayList<ArticleGroup>();
				final HashMap<Long, ArrayList<Article>> hmChildren = new HashMap<Long, ArrayList<Article>>();

				List<String> alKioskAreas = null;
				// Kiosk areas are a semicolon-separated list of area IDs, used only in kiosk mode
				// and when non-empty; otherwise alKioskAreas stays null and every area is shown.
				// Example: "3;7" keeps areas 3 and 7.
				String strKioskAreas = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_AREA", null);
				if (SlitteApp.isKioskMode() && !TextUtils.isEmpty(strKioskAreas)) {
					alKioskAreas = Arrays.asList(strKioskAreas.split(";"));
				}

				DBArticleManager dbManager = DBArticleManager.getInstance();
				LongSparseArray<String> lsaAreas = dbManager.getArticleAreas();
				for (int i = 0; i < lsaAreas.size(); i++) {
					long lAreaId = lsaAreas.keyAt(i);
					// An entry "0" turns the filter off: for "0;3" contains("0") is true, so no
					// area is skipped.
					if (alKioskAreas != null && !alKioskAreas.contains("0") && !alKioskAreas.contains(String.valueOf(lAreaId))) {
						continue;
					}
					ArrayList<ArticleGroup> alAreaGroups = dbManager.getArticleGroups(lAreaId, false);
					// Areas with no groups get no header row.
					if (alAreaGroups != null && !alAreaGroups.isEmpty()) {
						// Header IDs are the negated area ID, for example area 5 gives header ID
						// -5.
						ArticleGroup header = new ArticleGroup(-lAreaId);
						header.setName(lsaAreas.valueAt(i));
						header.setIsHeader(true);
						alGroups.add(header);
						addGroups(dbManager, alAreaGroups, alGroups, hmChildren);
					}
				}

				// Gruppen ohne Bereich
				ArrayList<ArticleGroup> alFreeGroups = dbManager.getArticleGroups(0, false);
				// Area 0 holds the groups without an area; they are appended after all area
				// sections with no header, and the kiosk filter does not apply to them.
				if (alFreeGroups != null) {
					addGroups(dbManager, alFreeGroups, alGroups, hmChildren);
				}

				if (!alGroups.isEmpty()) {
					// The end marker is added only when something was collected, so an empty
					// result stays empty and the empty text shows.
					ArticleGroup end = new ArticleGroup(Long.MIN_VALUE);
					end.setIsHeader(true);
					end.setSpecialType(ArticleGroup.SpecialType.ENDOFLIST);
					alGroups.add(end);
				}

				// The fragment may have been detached while the task ran; then the results are
				// dropped.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showArticles(alGroups, hmChildren);
						}
					});
				}
			}
		});
	}

	private static void addGroups(DBArticleManager _dbManager, ArrayList<ArticleGroup> _alSource, ArrayList<ArticleGroup> _alGroups, HashMap<Long, ArrayList<Article>> _hmChildren) {
		// Only groups with at least one article are kept; the map keys each kept group's ID to its
		// articles, which go to the adapter as child rows.
		for (ArticleGroup group : _alSource) {
			ArrayList<Article> alArticles = _dbManager.getArticles(group, 0);
			if (alArticles != null && !alArticles.isEmpty()) {
				_alGroups.add(group);
				_hmChildren.put(group.getId(), alArticles);
			}
		}
	}

	private void showArticles(ArrayList<ArticleGroup> _alGroups, HashMap<Long, ArrayList<Article>> _hmChildren) {
		// Guards against a detach or a missing view between the background load and this UI-thread
		// call.
		if (getActivity() == null || m_elvArticles == null) {
			return;
		}
		// A fresh adapter replaces any previous one; this fragment is passed as the image
		// long-click listener and the adapter also receives group-expand callbacks.
		m_adapter = new ArticleOverViewAdapter(getActivity(), _alGroups, _hmChildren, m_elvArticles, this);
		m_elvArticles.setOnGroupExpandListener(m_adapter);
		m_elvArticles.setAdapter(m_adapter);
		// The empty text shows exactly when no header or group was collected.
		m_tvEmpty.setVisibility(_alGroups.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onArticleImageLongClick(View _view) {
		Logger.enter();
		// Only image views that currently have a drawable are enlarged; the overlay shows that
		// same drawable object.
		if (_view instanceof ImageView && ((ImageView) _view).getDrawable() != null) {
			m_ivImageBig.setImageDrawable(((ImageView) _view).getDrawable());
			m_vImageOverlay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zurueck-Taste: schliesst das gross angezeigte Artikelbild.
	 * @return true, wenn die Taste damit verbraucht ist
	 */
	public boolean checkBackIsPresed() {
		// Before onCreateView the overlay is null and the key is not consumed.
		if (m_vImageOverlay != null && m_vImageOverlay.getVisibility() == View.VISIBLE) {
			m_vImageOverlay.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/**
	 * Liest die Karte (RFID oder die Barzahlungs-Karte) ein; schliesst danach den Hinweis-Dialog.
	 * Wird im Hintergrund-Thread aufgerufen.
	 */
	public void initNewCard(String _strRFId, final Dialog _dSlitteProNoCard) {
		Logger.enter();
		// Without terminal profile data nothing is read and the dialog stays open.
		if (SlitteApp.getTerminalProfileData() == null) {
			Logger.e("TerminalProfileData == null");
			return;
		}
		// A null RFID does nothing; otherwise person data is fetched through PayBitSystemConnector
		// and set globally before the event is posted, so onProCard subscribers already see it.
		if (_strRFId != null) {
			PersonData personData = PayBitSystemConnector.getInstance().getPersonData(_strRFId, true);
			SlitteApp.setPersonData(personData);
			EventBus.getInstance().post(new OnProCardEvent(_strRFId));

			// Dismisses the passed dialog whatever the lookup returned, unlike onProCard, which
			// also needs person data.
			if (_dSlitteProNoCard != null && _dSlitteProNoCard.isShowing()) {
				_dSlitteProNoCard.dismiss();
			}
		}
	}

	/**
	 * Merkt sich den Dialog "Bitte Karte auflegen", damit er beim Auflegen einer Karte geschlossen wird.
	 */
	public void setSlitteProNoCardForCancel(Dialog _dSlitteProNoCard) {
		// Only stored here; onProCard dismisses and clears it.
		m_dSlitteProNoCard = _dSlitteProNoCard;
	}
}
