package com.Renrivo.android.slitte;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.Renrivo.android.barcode.activities.CameraActivity;
import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.ShortcutBuilder;
import com.Renrivo.android.interfaces.IClientVersionChecker;
import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.adapters.TabListAdapter;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.dialog.DialogKioskModePassword;
import com.Renrivo.android.slitte.events.OnSelectAlbumEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.fragments.OrderArticleOverviewFragment;
import com.Renrivo.android.slitte.manager.AccountManager;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.FixedViewPager;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.squareup.otto.Subscribe;

public class SlitteActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, IClientVersionChecker, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	private DrawerLayout				m_DrawerLayout					= null;
	/** Toggle linking the action bar home button with the navigation drawer. */
	private ActionBarDrawerToggle		m_DrawerToggle					= null;
	/** Adapter supplying the pages of the main view pager. */
	private SectionPagerAdapter			m_spaViewPagerAdapter			= null;
	private ListView					m_lvLeftMenu					= null;
	private TabListAdapter				m_tlaListedTabs					= null;
	private boolean						m_bHasClickedBack				= false;
	private Toast						m_toast							= null;
	private MenuItem					m_miProMoney					= null;
	private MenuItem					m_miRemoveCard					= null;
	private MenuItem					m_miUnchardCard					= null;
	private MenuItem					m_miBookings					= null;
	private MenuItem					m_miPlayStream					= null;
	private MenuItem					m_miOrderBasket					= null;
	private Handler						m_handler						= null;
	private FixedViewPager				m_vpMainViewPager				= null;
	private int							m_iLastSelectedPage				= 0;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.enter();
		Logger.e("Item ID: " + item.getItemId());
		if (!m_DrawerToggle.onOptionsItemSelected(item)) {
			if (item.getItemId() == R.id.menu_item_order_basket) {
				m_miOrderBasket.setEnabled(false);
				m_handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						m_miOrderBasket.setEnabled(true);
					}
				}, 1500);
				if (!OrderArticleResManager.getInstance().getBasketShowMode()) {
					OrderArticleResManager.getInstance().setBasketShowMode(true);
					Intent intent = new Intent(this, OrderSaleActivity.class);
					intent.putExtra("INTENT_EXTRA_ARTICLEGROUP_DATA", 0);
					startActivityForResult(intent, 1);
				}

			} else if (item.getItemId() == R.id.menu_slitte_play_audio) {
				if (!SlitteApp.isPlayStream()) {
					if (m_miPlayStream.getActionView() != null) {
						Logger.e("PlayStream Button!");
						ImageView ivIcon = (ImageView) m_miPlayStream.getActionView().findViewById(R.id.ivPlayButton);
						ivIcon.setVisibility(View.GONE);

						ProgressBar pbWaitCursor = (ProgressBar) m_miPlayStream.getActionView().findViewById(R.id.pgWaitCursor);
						pbWaitCursor.setVisibility(View.VISIBLE);
					}
				}

				handleAudioStream();
			} else if (item.getItemId() == R.id.menu_item_web_button) {
				ActionBarWebButtonManager.getInstance().getItem(m_vpMainViewPager.getCurrentItem()).loadJSMethod();
			} else if (item.getItemId() == R.id.menu_item_slittepro_removecard) {
				PayBitSystemConnector.getInstance().slitteProRemoveCard();
				m_miProMoney.setVisible(false);
				m_miRemoveCard.setVisible(false);
				m_miBookings.setVisible(false);
				m_miUnchardCard.setVisible(false);
			} else if (item.getItemId() == R.id.menu_item_slittepro_uncharge_card) {
				AccountManager.getInstance().showUnloadDialog(this);
			} else if (item.getItemId() == R.id.menu_slitte_pro_money_text || item.getItemId() == R.id.menu_item_slittepro_bookings) {
				Intent intent = new Intent(this, OpenCardBookingsActivity.class);
				startActivity(intent);
			} else if (item.getItemId() == R.id.menu_item_settings) {
				if (SlitteApp.isKioskMode()) {
					final String strKioskPassword = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_PASSWORD", "");
					final Dialog dialog = new Dialog(this, R.style.DialogStyle);
					dialog.setContentView(R.layout.dialog_tobit_card);
					final TextView tvText = (TextView) dialog.findViewById(R.id.tvText);
					final EditText etEnterPassword = (EditText) dialog.findViewById(R.id.etEnterAccountDataLoginName);
					final EditText etRepeatPassword = (EditText) dialog.findViewById(R.id.etEnterAccountDataPassword);
					tvText.setText(SlitteApp.getAppContext().getString(R.string.type_password));
					etEnterPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					etRepeatPassword.setVisibility(View.GONE);
					etEnterPassword.setHint(SlitteApp.getAppContext().getString(R.string.kiosk_mode_password));

					tvText.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							Logger.enter();
							new DialogKioskModePassword(SlitteActivity.this).show(new Runnable() {

								@Override
								public void run() {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											SlitteApp.setIsKioskMode(false);
											Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_ACTIVE", SlitteApp.isKioskMode());
											dialog.dismiss();
											reinit(null);
										}

									});

								}
							});

							return false;
						}
					});
					Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
					btnOk.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (etEnterPassword.getText().length() > 0) {
								if (TextUtils.equals(etEnterPassword.getText().toString(), strKioskPassword)) {
									SlitteApp.setIsKioskMode(false);
									Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_IS_ACTIVE", SlitteApp.isKioskMode());
									dialog.dismiss();
									reinit(null);
								} else {
									Toast.makeText(SlitteActivity.this, SlitteApp.getAppContext().getString(R.string.wrong_password), Toast.LENGTH_LONG).show();
								}

							} else {
								Toast.makeText(SlitteActivity.this, SlitteApp.getAppContext().getString(R.string.type_password_again), Toast.LENGTH_LONG).show();
							}
						}
					});
					Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else {
					startActivity(new Intent(this, SlittePreferenceActivity.class));
				}
			} else if (item.getItemId() == R.id.menu_item_promodus_logout) {
				staffLogout();
				staffLogin();
			} else if (item.getItemId() == R.id.menu_slitte_fb_login) {
				LoginManager.getInstance().login(this, false);
			} else if (item.getItemId() == R.id.menu_slitte_qrcode_take_picture) {
				Intent camera = new Intent(this, CameraActivity.class);
				startActivityForResult(camera, CameraActivity.REQUEST_IMAGE_CAPTURE);
			} else if (item.getItemId() == R.id.menu_item_create_shortcut && m_spaViewPagerAdapter != null) {
				ShortcutBuilder.createShortcut(m_spaViewPagerAdapter.getItem(m_iLastSelectedPage).getArguments().<Tab> getParcelable("TAB_ARGS_PARCEL"));
			}

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Swaps fragments in the main content view.
	 */
	@Override
	public void onItemClick(AdapterView<?> _parent, View _view, int _iPosition, long _lId) {
		Logger.enter();
		if (_iPosition >= m_lvLeftMenu.getHeaderViewsCount()) {
			m_DrawerLayout.closeDrawers();
			m_iLastSelectedPage = _iPosition - m_lvLeftMenu.getHeaderViewsCount();
			Logger.e("selectListItemAndMarkIt2 " + m_iLastSelectedPage);
			m_vpMainViewPager.setCurrentItem(m_iLastSelectedPage, true);
			if (m_spaViewPagerAdapter.getCount() > m_iLastSelectedPage && m_spaViewPagerAdapter.getItem(m_iLastSelectedPage) instanceof NewURLFragment && m_tlaListedTabs.getItem(_iPosition - m_lvLeftMenu.getHeaderViewsCount()).isNotURLRoot() && ((NewURLFragment) m_spaViewPagerAdapter.getItem(m_iLastSelectedPage)).getWebView() != null) {
				((NewURLFragment) m_spaViewPagerAdapter.getItem(m_iLastSelectedPage)).getWebView().reload(true);
			}
			m_tlaListedTabs.selectListItemAndMarkIt(_iPosition - m_lvLeftMenu.getHeaderViewsCount());
		}
	}

	/**
	 * Selects an album
	 * 
	 * @param _event
	 */
	@Subscribe
	public void selectAlbumEvent(OnSelectAlbumEvent _event) {
		Logger.enter();
		String strAlbum;
		strAlbum = _event.getSelectedAlbum();
		Intent intent;
		intent = new Intent(this, PhotoAlbumImagesActivity.class);
		final Album album;
		if (strAlbum.matches("\\d+")) {
			album = DBAlbumsManager.getInstance().getAlbum(Long.parseLong(strAlbum));
		} else {
			album = DBAlbumsManager.getInstance().getAlbum(strAlbum);
		}

		if (album != null) {
			intent.putExtra("INTENT_EXTRA_ALBUM_DATA", album);
			startActivity(intent);
		}
	}

	/**
	 * Selects a tab
	 * 
	 * @param _event
	 */
	@Subscribe
	public void onSelectTabEvent(final OnSelectTapEvent _event) {
		Logger.enter();
		final String strTab;
		strTab = _event.getSelectedTabString();
		int iIndex = 0;
		boolean bIsIndex = false;
		if (!_event.isSelectByTappID()) {
			try {
				iIndex = Integer.parseInt(strTab);
				bIsIndex = true;
			} catch (NumberFormatException e) {
			}
		}
		if (bIsIndex) {
			if (iIndex < m_spaViewPagerAdapter.getCount()) {
				final int ti = iIndex;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (_event != null && _event.isForceClose())
							m_DrawerLayout.closeDrawers();
						m_iLastSelectedPage = ti;
						Logger.e("selectListItemAndMarkIt4 " + m_iLastSelectedPage);
						m_vpMainViewPager.setCurrentItem(m_iLastSelectedPage);
						m_tlaListedTabs.selectListItemAndMarkIt(m_iLastSelectedPage);
					}
				});

			}
		} else {
			if(!strTab.equalsIgnoreCase("einstellungen")){
			boolean bFound = false;
			for (int i = 0; i < m_spaViewPagerAdapter.getTabs().size(); i++) {
				if (m_spaViewPagerAdapter.getTabs().get(i).getName().equalsIgnoreCase(strTab)) {
					if (m_spaViewPagerAdapter.getCount() > i && !TextUtils.isEmpty(_event.getUrlParams()) && m_spaViewPagerAdapter.getItem(i) instanceof NewURLFragment && ((NewURLFragment) m_spaViewPagerAdapter.getItem(i)).getWebView() != null) {
						((NewURLFragment) m_spaViewPagerAdapter.getItem(i)).getWebView().setAdditionalParams(_event.getUrlParams());
						((NewURLFragment) m_spaViewPagerAdapter.getItem(i)).getWebView().setForceReloadOnNextLoad(true);
					}
					m_iLastSelectedPage = i;
					bFound = true;
					break;
				}
			}
			if (!bFound) {
				for (int i = 0; i < m_spaViewPagerAdapter.getTabs().size(); i++) {
					if (m_spaViewPagerAdapter.getTabs().get(i).getText().equalsIgnoreCase(strTab)) {
						if (m_spaViewPagerAdapter.getCount() > i && !TextUtils.isEmpty(_event.getUrlParams()) && m_spaViewPagerAdapter.getItem(i) instanceof NewURLFragment && ((NewURLFragment) m_spaViewPagerAdapter.getItem(i)).getWebView() != null) {

							((NewURLFragment) m_spaViewPagerAdapter.getItem(i)).getWebView().setAdditionalParams(_event.getUrlParams());
						}
						m_iLastSelectedPage = i;
						bFound = true;
						break;
					}
				}
			}
			if (!bFound && _event.isSelectByTappID()) {
				for (int i = 0; i < m_spaViewPagerAdapter.getTabs().size(); i++) {
					if (m_spaViewPagerAdapter.getTabs().get(i).getTappID() == _event.getTappID()) {
						if (m_spaViewPagerAdapter.getCount() > i && !TextUtils.isEmpty(_event.getUrlParams()) && m_spaViewPagerAdapter.getItem(i) instanceof NewURLFragment && ((NewURLFragment) m_spaViewPagerAdapter.getItem(i)).getWebView() != null) {
							((NewURLFragment) m_spaViewPagerAdapter.getItem(i)).getWebView().setAdditionalParams(_event.getUrlParams());
						}
						m_iLastSelectedPage = i;
						bFound = true;
						break;
					}
				}
			}
			final int index;
			if (bFound)
				index = m_iLastSelectedPage;
			else
				index = 0;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (_event != null && _event.isForceClose())
							m_DrawerLayout.closeDrawers();
						m_iLastSelectedPage = index;
						if (m_spaViewPagerAdapter.getItem(m_iLastSelectedPage) instanceof NewURLFragment) {
							NewURLFragment fragment = (NewURLFragment) m_spaViewPagerAdapter.getItem(m_iLastSelectedPage);
							fragment.forceLoad();
						}
						m_vpMainViewPager.setCurrentItem(m_iLastSelectedPage);
						m_tlaListedTabs.selectListItemAndMarkIt(m_iLastSelectedPage);
					} catch (Exception e) {
					}
				}
			});
		}else {
			Intent intent = new Intent(this, SlittePreferenceActivity.class);
			startActivity(intent);
		}
		}
	}

	/**
	 * Called when the activity has detected the user's press of the back
	 * key. It shows a Toast with a Info that if he presses twice the App closes
	 * 
	 * 
	 */
	@Override
	public void onBackPressed() {
		Logger.enter();
		if (m_DrawerLayout != null && m_DrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			m_DrawerLayout.closeDrawers();
		} else {
			Fragment f = m_spaViewPagerAdapter.getItem(m_vpMainViewPager.getCurrentItem());
			if (f instanceof OrderArticleOverviewFragment) {
				boolean b = ((OrderArticleOverviewFragment) f).checkBackIsPresed();
				if (b) {
					Logger.e("BackImage: " + b);
					return;
				}
			}
			if (f instanceof NewURLFragment && ((NewURLFragment) f).getWebView() != null && ((NewURLFragment) f).getWebView().canGoBack()) {
				((NewURLFragment) f).getWebView().goBack();
				if (!((NewURLFragment) f).getWebView().canGoBack()) {
					markTapp(false);
				}
			} else {
				exit();
			}
		}
	}

	/**
	 * Handles the double back press that sends the app to the background
	 */
	private void exit() {
		Logger.enter();
		if (m_toast == null) {
			m_toast = Toast.makeText(this, R.string.exit_toast_text, Toast.LENGTH_SHORT);
		}

		if (m_bHasClickedBack) {
			m_toast.cancel();
			// stop running data transfers
			EventBus.getInstance().post(new OnStopDataTransferEvent());
			Preferences.setPreference(SlitteApp.getAppContext(), "PREF_KILLED_APP_TEST", true);
			// moves the task to the background
			moveTaskToBack(true);
			SlitteApp.setAppFromBackground(true);

			if (SlitteApp.isPlayStream()) {
				Intent intentStopService = new Intent(this, AudioStreamService.class);
				intentStopService.setAction("com.Renrivo.android.slitte.STOP_STREAM");
				intentStopService.putExtra("INTENT_EXTRA_STREAM_URL", "stop");
				startService(intentStopService);

			}

		} else {

			m_toast.show();
			m_bHasClickedBack = true;
			m_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Logger.enter();
					m_bHasClickedBack = false;
				}
			}, 500L);
		}
	}	

}
