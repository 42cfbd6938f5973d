/*
 * Drives the checkout screen for three app modes (TKWY, delivery service and order location) by
 * swapping fragments inside one container and turning one action-bar button into a mode-dependent
 * "next", "ok" or send control. Order state lives in the OrderArticleResManager singleton and
 * network work goes through the PayBitSystemConnector singleton, mostly on background threads
 * started with TaskExecutor. Event-bus subscribers move the flow forward: after "next" the
 * activity waits for a delivery-address validation event before showing the time fragment. Back
 * navigation either returns to the mode's main fragment or cancels the pending order and finishes.
 * Recently used addresses are kept as a JSON array in preferences, newest last.
 */
package com.Renrivo.android.slitte;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.sdk.login.facebook.FacebookManager;
import com.Renrivo.android.slitte.adapters.OrderServiceAdapter;
import com.Renrivo.android.slitte.data.model.TKWYAddress;
import com.Renrivo.android.slitte.data.model.TKWYData;
import com.Renrivo.android.slitte.data.model.TKWYTime;
import com.Renrivo.android.slitte.events.OnAdressSelectedEvent;
import com.Renrivo.android.slitte.events.OnDeliveryAddressValidationEvent;
import com.Renrivo.android.slitte.events.OnOrderServiceStartSelectionEvent;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.events.OnStartTimerEvent;
import com.Renrivo.android.slitte.events.OnTKWYServiceSelectedEvent;
import com.Renrivo.android.slitte.fragments.Pro.ServiceListFragment;
import com.Renrivo.android.slitte.fragments.order.OrderDeliveryAddressFragment;
import com.Renrivo.android.slitte.fragments.order.OrderNormalAddressFragment;
import com.Renrivo.android.slitte.fragments.order.OrderNormalTimeFragment;
import com.Renrivo.android.slitte.fragments.order.OrderSaleDeliveryFragment;
import com.Renrivo.android.slitte.fragments.order.OrderSaleNormalFragment;
import com.Renrivo.android.slitte.fragments.order.OrderSaleTKWYFragment;
import com.Renrivo.android.slitte.fragments.order.OrderTKWYAddressFragment;
import com.Renrivo.android.slitte.fragments.order.OrderTimeFragment;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.facebook.UiLifecycleHelper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSaleActivity extends BaseFragmentActivity {

	/**
	 * Support fragment manager; every fragment swap in onCreate and setFragment commits through
	 * it.
	 */
	private FragmentManager m_fmManager = null;

	/**
	 * Timer from tkwyStartTimer that cancels the order when its block time runs out; onDestroy and
	 * onBackPressed stop it.
	 */
	private Timer m_TKWYTimer = null;

	/**
	 * Fragment currently in the container; back handling, menu setup and onActivityResult choose
	 * their branch by matching substrings of its class name.
	 */
	private Fragment m_activeFragment = null;
	private Intent m_returnIntent = null;

	public static final String INTENT_EXTRA_ARTICLEGROUP_DATA = "INTENT_EXTRA_ARTICLEGROUP_DATA";

	/**
	 * Null until onCreateOptionsMenu runs, so setFragment and the event handlers check it before
	 * touching it.
	 */
	private MenuItem m_miBtnOkOrderSend = null;

	private OrderServiceAdapter m_osaAdapter = null;

	/**
	 * Created only in delivery-service mode and shown once onDeliveryAddressValidation reports a
	 * valid address with times ready.
	 */
	private Fragment m_fOrderTimeFragmentForDelivery = null;

	private UiLifecycleHelper m_uiHelper = null;

	/**
	 * Set true only when "next" is pressed with an address that passes validation;
	 * onDeliveryAddressValidation acts only while it is true and resets it, so stray validation
	 * events do not move the flow.
	 */
	private boolean m_bIsReadyToSend = false;

	private PayBitSystemConnector m_pbscConnector = null;

	/**
	 * Last OK dialog opened from the send button; it is checked before a new one is shown so
	 * repeated taps never stack dialogs.
	 */
	private Dialog m_dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ordersale_container);

		// Clears order values an earlier checkout left in the shared singleton before any fragment
		// reads them.
		OrderArticleResManager.getInstance().setTKWYData(null);
		OrderArticleResManager.getInstance().setOrderType(null);
		OrderArticleResManager.getInstance().setTKWYAddress(null);

		m_pbscConnector = PayBitSystemConnector.getInstance();

		// The Facebook helper is given every lifecycle callback below (resume, pause, save,
		// destroy, activity result); a missing call would leave its session handling out of step.
		m_uiHelper = new UiLifecycleHelper(this, FacebookManager.DEFAULT_CALLBACK);
		m_uiHelper.onCreate(savedInstanceState);
		LoginManager.getInstance().getSession(this, savedInstanceState);

		m_fmManager = getSupportFragmentManager();

		m_returnIntent = new Intent();

		getSupportActionBar().setTitle(SlitteApp.getAppContext().getString(R.string.order_text));

		// The first fragment depends on the app mode; only delivery-service mode also prepares the
		// time fragment used later in the address-then-time flow.
		if (SlitteApp.isTKWY()) {
			m_activeFragment = Fragment.instantiate(this, OrderSaleTKWYFragment.class.getName(), null);
		} else if (SlitteApp.isDeliverService()) {
			m_activeFragment = Fragment.instantiate(this, OrderSaleDeliveryFragment.class.getName(), null);
			m_fOrderTimeFragmentForDelivery = Fragment.instantiate(this, OrderTimeFragment.class.getName(), null);
		} else {
			m_activeFragment = Fragment.instantiate(this, OrderSaleNormalFragment.class.getName(), null);
		}

		FragmentTransaction ftTransactionObject = m_fmManager.beginTransaction();
		ftTransactionObject.add(R.id.rlOrderSaleContainer, m_activeFragment);
		ftTransactionObject.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.enter();
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_order_okay_send, menu);

		// Kept as a field because almost every screen change rewrites this button's title,
		// visibility and enabled state.
		m_miBtnOkOrderSend = menu.findItem(R.id.menu_btn_ok_order_send);

		// In TKWY mode the button starts disabled; setFragment enables it only for the address or
		// time screens.
		if (SlitteApp.isTKWY()) {
			m_miBtnOkOrderSend.setEnabled(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean bHandled = false;

		Logger.enter();
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.menu_btn_ok_order_send && (SlitteApp.isTKWY() || SlitteApp.isDeliverService())) {
			Logger.enter();
			m_miBtnOkOrderSend.setEnabled(false);

			// setFragment gives the button an empty title on the time fragment; pressing it then
			// only hides it and returns early, skipping the super call at the end.
			if (TextUtils.isEmpty(m_miBtnOkOrderSend.getTitle())) {
				m_miBtnOkOrderSend.setVisible(false);
				return bHandled;
			} else {
				String strTKWYName = OrderArticleResManager.getInstance().getEditTextName();

				// A name is always required in delivery-service mode; in TKWY mode it is required
				// unless the order type is Pickup, which the next branch checks.
				if (TextUtils.isEmpty(strTKWYName) && !SlitteApp.isTKWY()) {

					OnClickListener oclOk = new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Logger.enter();
							m_miBtnOkOrderSend.setEnabled(true);
							dialog.dismiss();
						}
					};

					// A new dialog opens only when none is visible, so fast repeated taps show one
					// dialog.
					if (m_dialog == null || !m_dialog.isShowing()) {
						m_dialog = DialogManager.showOkDialog(this, getString(R.string.tkwy_no_name_text), oclOk, false);
					}
				} else if (TextUtils.isEmpty(strTKWYName) && OrderArticleResManager.getInstance().getTKWYOrderType() != Globals.eTKWYOrderTypes.Pickup && SlitteApp.isTKWY()) {
					// dialog to say, that name is missing!
					OnClickListener oclOk = new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Logger.enter();
							m_miBtnOkOrderSend.setEnabled(true);
							dialog.dismiss();
						}
					};

					if (m_dialog == null || !m_dialog.isShowing()) {
						m_dialog = DialogManager.showOkDialog(this, getString(R.string.tkwy_no_name_text), oclOk, false);
					}
				} else {

					if (SlitteApp.isTKWY() || SlitteApp.isDeliverService()) {

						// The "next" title is set by setFragment for the delivery address screen
						// outside order-location mode; any other title means the time screen is
						// confirming the order.
						if (item.getTitle().equals(SlitteApp.getAppContext().getString(R.string.next))) {

							// With a valid address the delivery address and pickup times are sent
							// in the background; the flow continues in
							// onDeliveryAddressValidation, which needs m_bIsReadyToSend set here.
							if (OrderArticleResManager.getInstance().addressValidation()) {

								m_bIsReadyToSend = true;

								TaskExecutor.executeAsynchronous(new Runnable() {

									@Override
									public void run() {
										Logger.enter();
										m_pbscConnector.tkwySetDeliveryAddress(OrderSaleActivity.this);

										m_pbscConnector.setDeliverserviceType(2);
										m_pbscConnector.addPickUpTimes(OrderSaleActivity.this);
									}
								});

							} else {

								m_bIsReadyToSend = false;

								// dialog to say, that address invalid!
								OnClickListener oclOk = new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Logger.enter();
										m_miBtnOkOrderSend.setEnabled(true);
										dialog.dismiss();
									}
								};

								if (m_dialog == null || !m_dialog.isShowing()) {
									m_dialog = DialogManager.showOkDialog(this, getString(R.string.tkwy_incomplete_address_text), oclOk, false);
								}
							}
						} else {

							// The preference defaults to true, so the very first order prompts a
							// confirmation dialog; its OK handler sets the flag to false and the
							// order then goes out.
							boolean bFirstOrder = Preferences.getPreference(SlitteApp.getAppContext(), "first_order", true);

							// Pro builds skip the first-order dialog and send at once through the
							// else branch.
							if (!SlitteApp.isSlittePro() && bFirstOrder) {

								OnClickListener oclOk = new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										Preferences.setPreference(SlitteApp.getAppContext(), "first_order", false);

										OrderArticleResManager.getInstance().saveTableNumber("0", true);

										// The pickup time comes from the checked radio button,
										// which carries its TKWYTime as the view tag; without a
										// checked button, or outside TKWY and deliver-service type
										// 1, the manager's selected time is used.
										if (SlitteApp.isTKWY() || m_pbscConnector.getDeliverserviceType() == 1) {
											
											View vCheckedRadioButton = OrderArticleResManager.getInstance().getRadioButton();
											if (vCheckedRadioButton != null) {
												m_pbscConnector.setTKWYTime((TKWYTime)vCheckedRadioButton.getTag());
											} else {
												m_pbscConnector.setTKWYTime(OrderArticleResManager.getInstance().getSelectedTime());
											}
										} else {
											m_pbscConnector.setTKWYTime(OrderArticleResManager.getInstance().getSelectedTime());
										}

										TaskExecutor.executeAsynchronous(new Runnable() {

											@Override
											public void run() {

												Logger.enter();
												m_pbscConnector.setTKWYUpdateGPSPosition(false);

												// On this first-order path the deliver-service type
												// is always set from the order type: Delivery gives
												// 2, anything else 1.
												if (OrderArticleResManager.getInstance().getDeliveryServiceOrderType() == Globals.eTKWYOrderTypes.Delivery) {
													m_pbscConnector.setDeliverserviceType(2);
												} else {
													m_pbscConnector.setDeliverserviceType(1);
												}

												// The second argument follows the order type: null
												// or Pickup sends 0, Service sends the selected
												// place ID, any other type sends -1 in TKWY mode and
												// the place ID in delivery-service mode.
												if (OrderArticleResManager.getInstance().getTKWYOrderType() == null) {
													m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, 0);
												} else if (OrderArticleResManager.getInstance().getTKWYOrderType() == Globals.eTKWYOrderTypes.Pickup) {
													m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, 0);
												} else if (OrderArticleResManager.getInstance().getTKWYOrderType() == Globals.eTKWYOrderTypes.Service) {
													m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, OrderArticleResManager.getInstance().getPlaceID());
												} else if (SlitteApp.isTKWY()) {
													m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, -1);
												} else if (SlitteApp.isDeliverService()) {
													m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, OrderArticleResManager.getInstance().getPlaceID());
												}

												// The success flag is read as soon as
												// sendOrderRequest returns on this same background
												// thread; it is reset so a later checkout does not
												// see a stale true.
												if (OrderArticleResManager.getInstance().getOrderSendOk()) {
													OrderArticleResManager.getInstance().setOrderSendOK(false);
													// The result is set and the activity finished before
													// the ticker refresh is scheduled, so the refresh
													// runs after the screen is gone.
													setResult(RESULT_OK);
													finish();
													// A one-shot Timer asks SlitteDataService for ticker
													// data two seconds (2000 ms) later; cancelling it
													// inside its own task lets the timer thread end
													// after that single run.
													Timer TickerRequestTimer = new Timer();
													TickerRequestTimer.schedule(new TimerTask() {
														@Override
														public void run() {
															Logger.enter();
															startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker));
															TickerRequestTimer.cancel();
														}
													}, 2000);
												}
											}
										});

										dialog.dismiss();

									}
								};

								// Declining the first-order dialog enables the button again; in
								// TKWY mode it also cancels the pending order with cancel type 1,
								// passing a new TKWYData built from the stored one, or null when
								// none is stored.
								OnClickListener oclCancel = new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										m_miBtnOkOrderSend.setEnabled(true);
										if (SlitteApp.isTKWY()) {
											m_pbscConnector.setTKWYCancelType(1);
											TaskExecutor.executeAsynchronous(new Runnable() {

												@Override
												public void run() {
													Logger.enter();
													if (OrderArticleResManager.getInstance().getTKWYData() != null) {
														m_pbscConnector.tkwyCancelOrder(false, new TKWYData(OrderArticleResManager.getInstance().getTKWYData()));
													} else {
														m_pbscConnector.tkwyCancelOrder(false, null);
													}

												}
											});
										}
									}
								};

								DialogManager.showFirstOrderDialog(this, oclOk, oclCancel);

							} else {
								// Without the first-order dialog the same steps run directly:
								// table number, pickup time, then the request in the background.
								OrderArticleResManager.getInstance().saveTableNumber("0", true);

								if (SlitteApp.isTKWY() || m_pbscConnector.getDeliverserviceType() == 1) {
									
									View vCheckedRadioButton = OrderArticleResManager.getInstance().getRadioButton();
									if (vCheckedRadioButton != null) {
										m_pbscConnector.setTKWYTime((TKWYTime)vCheckedRadioButton.getTag());
									} else {
										m_pbscConnector.setTKWYTime(OrderArticleResManager.getInstance().getSelectedTime());
									}
								} else {
									m_pbscConnector.setTKWYTime(OrderArticleResManager.getInstance().getSelectedTime());
								}

								TaskExecutor.executeAsynchronous(new Runnable() {

									@Override
									public void run() {

										Logger.enter();
										m_pbscConnector.setTKWYUpdateGPSPosition(false);

										// On this direct path the deliver-service type changes
										// only in delivery-service mode; in TKWY mode the value
										// already on the connector is used.
										if (SlitteApp.isDeliverService()) {
											if(OrderArticleResManager.getInstance().getDeliveryServiceOrderType() == Globals.eTKWYOrderTypes.Delivery) {
												m_pbscConnector.setDeliverserviceType(2);	
											}
											else {
												m_pbscConnector.setDeliverserviceType(1);
											}
										}
										
										if (OrderArticleResManager.getInstance().getTKWYOrderType() == null) {
											m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, 0);
										} else if (OrderArticleResManager.getInstance().getTKWYOrderType() == Globals.eTKWYOrderTypes.Pickup) {
											m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, 0);
										} else if (OrderArticleResManager.getInstance().getTKWYOrderType() == Globals.eTKWYOrderTypes.Service) {
											m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, OrderArticleResManager.getInstance().getPlaceID());
										} else if (SlitteApp.isTKWY()) {
											m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, -1);
										} else if (SlitteApp.isDeliverService()) {
											m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, OrderArticleResManager.getInstance().getPlaceID());
										}

										// Same success handling as the dialog path: reset the
										// flag, return RESULT_OK, finish and request ticker data
										// two seconds later.
										if (OrderArticleResManager.getInstance().getOrderSendOk()) {
											OrderArticleResManager.getInstance().setOrderSendOK(false);
											setResult(RESULT_OK);
											finish();
											Timer TickerRequestTimer = new Timer();
											TickerRequestTimer.schedule(new TimerTask() {
												@Override
												public void run() {
													Logger.enter();
													startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker));
													TickerRequestTimer.cancel();
												}
											}, 2000);
										}

									}
								});
							}
						}
					}
				}
			}
		} else if (item.getItemId() == R.id.menu_btn_ok_order_send && SlitteApp.isOrderLocation()) {

			m_miBtnOkOrderSend.setEnabled(false);

			if (SlitteApp.isOrderLocation()) {
				// Order-location mode hands the send button to handleNormalOrder, which validates
				// the address fragment before moving on.
				handleNormalOrder();
			} else {

				if (OrderArticleResManager.getInstance().getTKWYAddress() != null && !OrderArticleResManager.getInstance().getTKWYAddress().isNotComplete()) {

					boolean bFirstOrder = Preferences.getPreference(SlitteApp.getAppContext(), "first_order", true);

					if (!SlitteApp.isSlittePro() && bFirstOrder) {

						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								Logger.enter();

								OnClickListener oclOk = new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

										Preferences.setPreference(SlitteApp.getAppContext(), "first_order", false);

										dialog.dismiss();

										Preferences.setPreference(SlitteApp.getAppContext(), "first_order", false);

										if (OrderArticleResManager.getInstance().getTKWYOrderType() == null) {
											m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, 0);
										} else if (OrderArticleResManager.getInstance().getTKWYOrderType() == Globals.eTKWYOrderTypes.Pickup) {
											m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, 0);
										} else {
											m_pbscConnector.sendOrderRequest(OrderSaleActivity.this, -1);
										}

									}
								};

								OnClickListener oclCancel = new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										m_miBtnOkOrderSend.setEnabled(true);

									}
								};

								DialogManager.showFirstOrderDialog(OrderSaleActivity.this, oclOk, oclCancel);

							}
						});

					} else {

						addAdress(OrderArticleResManager.getInstance().getTKWYAddress());
						if (OrderArticleResManager.getInstance().getTKWYOrderType() == null) {
							m_pbscConnector.sendOrderRequest(this, 0);
						} else if (OrderArticleResManager.getInstance().getTKWYOrderType() == Globals.eTKWYOrderTypes.Pickup) {
							m_pbscConnector.sendOrderRequest(this, 0);
						} else {
							m_pbscConnector.sendOrderRequest(this, -1);
						}
					}
				} else {

					DialogManager.show(OrderSaleActivity.this, "", SlitteApp.getAppContext().getString(R.string.tkwy_incomplete_address_text), SlitteApp.getAppContext().getString(R.string.ok), new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
							m_miBtnOkOrderSend.setEnabled(true);
						}
					}, true);
				}
			}
		}

		// The super call runs for every item that gets here, including home and the send button.
		bHandled = super.onOptionsItemSelected(item);
		return bHandled;
	}

	@Override
	protected void onResume() {
		Logger.enter();
		super.onResume();

		m_uiHelper.onResume();
		// Both buses are registered here and unregistered in onPause, so the @Subscribe handlers
		// only receive events while the activity is in the foreground.
		EventBus.getInstance().register(this);
		EventBus.getNotificationInstance().register(this);

		if (m_miBtnOkOrderSend != null) {
		}

		SlitteApp.setIsActivityInForground(true);
	}

	@Override
	protected void onStop() {

		Logger.enter();
		super.onStop();
	}

	@Override
	protected void onStart() {
		Logger.enter();
		super.onStart();

		// Sends an analytics screen view each time the activity becomes visible.
		AnalyticsHelper.getTracker(SlitteApp.getAppContext()).sendView("Warenkorb\u00dcbersicht");
	}

	@Override
	protected void onPause() {
		Logger.enter();
		super.onPause();
		m_uiHelper.onPause();

		SlitteApp.setIsActivityInForground(false);
		EventBus.getInstance().unregister(this);
		EventBus.getNotificationInstance().unregister(this);
	}

	@Override
	protected void onDestroy() {
		Logger.enter();
		super.onDestroy();

		// Tear-down resets basket show mode in the shared manager, closes the connector's dialog
		// and stops the block timer so its cancel task cannot fire after destroy.
		OrderArticleResManager.getInstance().setBasketShowMode(false);
		m_pbscConnector.dismissDialog();
		StaticMethods.stopTimer(m_TKWYTimer);

		m_uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.enter();
		super.onSaveInstanceState(outState);
		m_uiHelper.onSaveInstanceState(outState);
	}

	@Subscribe
	public void onShowNotification(final OnShowNotificationEvent _event) {
		Logger.enter();
		// The crouton is shown through runOnUiThread so the handler does not depend on the thread
		// the event was posted from.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				NotificationManager.getInstace().showCrouton(OrderSaleActivity.this, _event.getMessage());
			}
		});
	}

	@Subscribe
	public void onStartTimer(final OnStartTimerEvent _event) {
		Logger.enter();

		tkwyStartTimer(_event.getBlockTime());
	}

	/**
	 * Replaces any running block timer. A positive blockTime schedules a cancel after that many
	 * seconds, so 30 becomes 30 * 1000 = 30000 ms; zero or a negative value only stops the old
	 * timer.
	 */
	private void tkwyStartTimer(int blockTime) {
		Logger.enter();

		StaticMethods.stopTimer(m_TKWYTimer);

		if (blockTime > 0) {

			m_TKWYTimer = new Timer();
			m_TKWYTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					// Cancel type 0 is set before the cancel call, the same pairing onBackPressed
					// uses when it leaves the screen.
					m_pbscConnector.setTKWYCancelType(0);

					// send cancel
					if (OrderArticleResManager.getInstance().getTKWYData() != null) {
						m_pbscConnector.tkwyCancelOrder(false, new TKWYData(OrderArticleResManager.getInstance().getTKWYData()));
					} else {
						m_pbscConnector.tkwyCancelOrder(false, null);
					}

					// finish runs on the Timer's thread, closing the screen once the pending order
					// is cancelled.
					finish();
				}
			}, blockTime * 1000);
		}
	}

	/**
	 * Returns the Intent created in onCreate; the same object is returned on every call.
	 */
	public Intent getResultIntent() {
		return m_returnIntent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.enter();

		super.onActivityResult(requestCode, resultCode, data);
		// Request code 128 goes to the TKWY address fragment only while it is active; every other
		// result goes to the Facebook helper.
		if (requestCode == 128 && m_activeFragment.getClass().getName().contains("OrderTKWYAddressFragment")) {
			((OrderTKWYAddressFragment) m_activeFragment).onActivityAddressResult(requestCode, resultCode, data);
		} else {
			m_uiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {

		Logger.enter();

		// getCurrentFocus can be null when no view has focus, so the keyboard call sits in a try
		// block and a failure is only logged.
		try {
			InputMethodManager imm = (InputMethodManager) SlitteApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}

		// From the main fragment, back sends a cancel with type 0, stops the block timer and
		// finishes; from the time, service list or address sub-screens it returns to the mode's
		// main fragment instead.
		if (!m_activeFragment.getClass().getName().contains("OrderTimeFragment") && !m_activeFragment.getClass().getName().contains("ServiceListFragment")
				&& !m_activeFragment.getClass().getName().contains("OrderTKWYAddressFragment") && !m_activeFragment.getClass().getName().contains("OrderDeliveryAddressFragment")) {
			m_pbscConnector.setTKWYCancelType(0);

			if (OrderArticleResManager.getInstance().getTKWYData() != null) {
				m_pbscConnector.tkwyCancelOrder(false, new TKWYData(OrderArticleResManager.getInstance().getTKWYData()));
			} else {
				m_pbscConnector.tkwyCancelOrder(false, null);
			}

			if (m_TKWYTimer != null) {
				m_TKWYTimer.cancel();
			}

			finish();
		} else {

			if (SlitteApp.isTKWY()) {
				String lastFragmentName = m_activeFragment.getClass().getName();
				setFragment(Fragment.instantiate(this, OrderSaleTKWYFragment.class.getName(), null));

				// Leaving the time or service list screen in TKWY mode cancels the pending order
				// with cancel type 1; leaving the address screen sends no cancel.
				if (!lastFragmentName.contains("OrderTKWYAddressFragment")) {
					m_pbscConnector.setTKWYCancelType(1);
					if (OrderArticleResManager.getInstance().getTKWYData() != null) {
						m_pbscConnector.tkwyCancelOrder(false, new TKWYData(OrderArticleResManager.getInstance().getTKWYData()));
					} else {
						m_pbscConnector.tkwyCancelOrder(false, null);
					}
				}

			} else if (SlitteApp.isDeliverService()) {
				setFragment(Fragment.instantiate(this, OrderSaleDeliveryFragment.class.getName(), null));
				// Delivery-service mode clears the stored address when stepping back so the
				// address screen starts empty next time.
				OrderArticleResManager.getInstance().setTKWYAddress(null);
			} else if (SlitteApp.isOrderLocation()) {
				setFragment(Fragment.instantiate(this, OrderSaleNormalFragment.class.getName(), null));
			}

			// The main fragments have no use for the button, so it is hidden and disabled on the
			// UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					Logger.enter();
					m_miBtnOkOrderSend.setVisible(false);
					m_miBtnOkOrderSend.setEnabled(false);
				}
			});
		}

		// The reference is cleared after dismissing, so the null check before the next OK dialog
		// lets a new one open.
		if (m_dialog != null) {
			if (m_dialog.isShowing()) {
				m_dialog.dismiss();
			}
			m_dialog = null;
		}
	}

	@Subscribe
	public void onAdressSelected(OnAdressSelectedEvent _event) {

		Logger.enter();

		if (m_activeFragment.getClass().getName().contains("OrderTKWYAddressFragment")) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					Logger.enter();
				}
			});
		}
	}

	@Subscribe
	public void onOrderServiceStartSelection(OnOrderServiceStartSelectionEvent _event) {

		Logger.enter();

		// The adapter is built from the event's places and stored in the shared manager before the
		// service list fragment is shown.
		m_osaAdapter = new OrderServiceAdapter(_event.getListPlaces());

		OrderArticleResManager.getInstance().setOrderServiceAdapter(m_osaAdapter);

		setFragment(Fragment.instantiate(this, ServiceListFragment.class.getName(), null));
	}

	@Subscribe
	public void onDeliveryAddressValidation(OnDeliveryAddressValidationEvent _event) {

		Logger.enter();

		if (m_miBtnOkOrderSend != null) {

			// Runs only when the button reads "next", the event reports a valid address and "next"
			// was pressed; it then sends deliver-service type 2 and loads pickup times in the
			// background.
			if (m_miBtnOkOrderSend.getTitle().equals(SlitteApp.getAppContext().getString(R.string.next)) && _event.isValidate() && m_bIsReadyToSend) {

				TaskExecutor.executeAsynchronous(new Runnable() {

					@Override
					public void run() {
						Logger.enter();

						m_pbscConnector.setDeliverserviceType(2);
						m_pbscConnector.addPickUpTimes(OrderSaleActivity.this);
					}
				});

				OrderArticleResManager.getInstance().setOrderType(Globals.eTKWYOrderTypes.Delivery);

				// The time fragment opens only when the address also passes the manager's
				// validation and the event says the times are ready; the flag resets so later
				// events do not switch again.
				if (OrderArticleResManager.getInstance().addressValidation() && _event.isTimesReady()) {
					OrderArticleResManager.getInstance().setDeliveryServiceOrderType(Globals.eTKWYOrderTypes.Delivery);
					m_bIsReadyToSend = false;
					setFragment(m_fOrderTimeFragmentForDelivery);

				}

			} else if (m_miBtnOkOrderSend.getTitle().equals(SlitteApp.getAppContext().getString(R.string.next)) && !_event.isValidate() && m_bIsReadyToSend) {

				// An invalid address after "next" switches the delivery-service order type to
				// Pickup and ends the wait.
				m_bIsReadyToSend = false;

				OrderArticleResManager.getInstance().setDeliveryServiceOrderType(Globals.eTKWYOrderTypes.Pickup);
			}

			// On the delivery address screen the fragment fills in its address fields and the
			// button is enabled again, whatever the validation result.
			if (m_activeFragment instanceof OrderDeliveryAddressFragment) {
				((OrderDeliveryAddressFragment) m_activeFragment).fillAdress();

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						m_miBtnOkOrderSend.setEnabled(true);
					}
				});
			}
		}
	}

	@Subscribe
	public void onTKWYServiceSelected(OnTKWYServiceSelectedEvent _event) {

		Logger.enter();

		// Returns to the TKWY fragment and keeps the selection event in the shared manager.
		setFragment(Fragment.instantiate(this, OrderSaleTKWYFragment.class.getName(), null));

		OrderArticleResManager.getInstance().setServiceSelectedEventStack(_event);
	}

	public void setFragment(final Fragment fragment) {

		Logger.enter();

		// Same guarded keyboard hiding as onBackPressed, since getCurrentFocus can be null.
		try {
			InputMethodManager imm = (InputMethodManager) SlitteApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage());
		}

		// Button set-up depends on the target fragment and is posted to the UI thread; the
		// container change itself is committed right after, not inside the posted runnable.
		if (fragment.getClass().getName().contains("OrderTimeFragment") || fragment.getClass().getName().contains("OrderDeliveryAddressFragment")) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					Logger.enter();
					if (m_miBtnOkOrderSend != null) {
						m_miBtnOkOrderSend.setVisible(true);
						m_miBtnOkOrderSend.setEnabled(true);

						// On the delivery address screen the title becomes "ok" in order-location
						// mode and "next" otherwise; onOptionsItemSelected uses the "next" title
						// to pick its validation branch.
						if (fragment.getClass().getName().contains("OrderDeliveryAddressFragment")) {
							if (SlitteApp.isOrderLocation()) {
								m_miBtnOkOrderSend.setTitle(SlitteApp.getAppContext().getString(R.string.ok));
							} else {
								m_miBtnOkOrderSend.setTitle(SlitteApp.getAppContext().getString(R.string.next));
							}
						} else {
							// For the time fragment the button ends hidden, disabled and with an
							// empty title, overriding the two lines above; an empty title is what
							// onOptionsItemSelected treats as nothing to do.
							m_miBtnOkOrderSend.setEnabled(false);
							m_miBtnOkOrderSend.setVisible(false);
							m_miBtnOkOrderSend.setTitle("");
						}
					}
				}
			});
		} else if (fragment.getClass().getName().contains("OrderNormalAddressFragment")) {

			// The normal address screen shows an enabled "next" button, which handleNormalOrder
			// processes.
			if (m_miBtnOkOrderSend != null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						Logger.enter();
						m_miBtnOkOrderSend.setTitle(SlitteApp.getAppContext().getString(R.string.next));
						m_miBtnOkOrderSend.setVisible(true);
						m_miBtnOkOrderSend.setEnabled(true);
					}
				});
			}
		} else {
			// Any other fragment hides and disables the button.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					Logger.enter();
					if (m_miBtnOkOrderSend != null) {
						m_miBtnOkOrderSend.setVisible(false);
						m_miBtnOkOrderSend.setEnabled(false);
					}
				}
			});
		}

		// The field is updated before the replace so the class-name checks elsewhere match the
		// fragment being shown.
		m_activeFragment = fragment;

		FragmentTransaction ftTransactionObject = m_fmManager.beginTransaction();
		ftTransactionObject.replace(R.id.rlOrderSaleContainer, m_activeFragment);
		ftTransactionObject.commit();
	}

	private void handleNormalOrder() {

		// Only the normal address fragment is handled; its invalid-field list and the stored
		// address decide whether the order moves to the time step.
		if (m_activeFragment instanceof OrderNormalAddressFragment) {

			OrderNormalAddressFragment fragment = (OrderNormalAddressFragment) m_activeFragment;

			// The address must exist, be complete and have no invalid fields; it is then saved as
			// JSON under PREF_ORDER_ADDRESS and the normal time fragment is shown.
			if (OrderArticleResManager.getInstance().getTKWYAddress() != null && !OrderArticleResManager.getInstance().getTKWYAddress().isNotComplete()
					&& (fragment.getInvalidFields() == null || TextUtils.isEmpty(fragment.getInvalidFields()))) {
				Preferences.setPreference(SlitteApp.getAppContext(), "PREF_ORDER_ADDRESS", OrderArticleResManager.getInstance().getTKWYAddress().toJSON().toString());
				setFragment(Fragment.instantiate(this, OrderNormalTimeFragment.class.getName(), null));
			} else {
				String invalidvalues = fragment.getInvalidFields();

				// A null or empty field list becomes "" so the format argument of the message
				// string is never null.
				if (invalidvalues == null || TextUtils.isEmpty(invalidvalues)) {
					invalidvalues = "";
				}

				DialogManager.show(OrderSaleActivity.this, "", SlitteApp.getAppContext().getString(R.string.normal_order_address_text, invalidvalues), SlitteApp.getAppContext().getString(R.string.ok),
						new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();
								m_miBtnOkOrderSend.setEnabled(true);
							}
						}, true);
			}
		}
	}

	// address handling
	public TKWYAddress getLastAdress() {

		// Returns the last entry of the stored address array, which addAdress always appends at
		// the end, so it is the newest address; null when nothing is stored or the JSON cannot be
		// parsed.
		TKWYAddress retval = null;

		String strAddresses = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_USERADDRESSES", null);

		if (strAddresses != null && strAddresses.length() > 0) {

			JSONArray jsonAddresses = null;

			try {
				jsonAddresses = new JSONArray(strAddresses);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (jsonAddresses != null && jsonAddresses.length() > 0) {
				JSONObject jsonLastAdress = null;

				try {
					jsonLastAdress = jsonAddresses.getJSONObject(jsonAddresses.length() - 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (jsonLastAdress != null) {
					retval = new TKWYAddress(jsonLastAdress);
				}
			}
		}

		return retval;
	}

	/**
	 * Parses every stored address and reverses the list so the newest comes first; entries that
	 * fail to parse are skipped, and it returns null rather than an empty list when nothing is
	 * stored.
	 */
	public ArrayList<TKWYAddress> getLastAdresses() {

		ArrayList<TKWYAddress> retval = null;

		String strAddresses = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_USERADDRESSES", null);

		if (strAddresses != null && strAddresses.length() > 0) {

			JSONArray jsonAddresses = null;

			try {
				jsonAddresses = new JSONArray(strAddresses);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (jsonAddresses != null && jsonAddresses.length() > 0) {

				retval = new ArrayList<TKWYAddress>();
				for (int i = 0; i < jsonAddresses.length(); i++) {

					JSONObject jsonLastAdress = null;

					try {
						jsonLastAdress = jsonAddresses.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (jsonLastAdress != null) {
						retval.add(new TKWYAddress(jsonLastAdress));
					}
				}
				Collections.reverse(retval);
			}
		}

		return retval;
	}

	/**
	 * Appends the address as the newest entry and keeps at most five: any stored entry with the
	 * same address, name and city (case-insensitive) is removed, as is every entry older than the
	 * last four. With six stored, indices 0 and 1 go, 2 to 5 stay unless they match, and the new
	 * one makes five.
	 */
	public void addAdress(TKWYAddress _adress) {

		if (_adress != null) {

			JSONObject jsonNewTKWYAdress = _adress.toJSON();

			String strAddresses = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_USERADDRESSES", null);

			JSONArray jsonAddresses = null;

			if (strAddresses != null && strAddresses.length() > 0) {
				try {
					jsonAddresses = new JSONArray(strAddresses);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// A missing or unparsable stored value starts a fresh array, so the new address is
			// still saved.
			if (jsonAddresses == null) {
				jsonAddresses = new JSONArray();
			}

			try {

				ArrayList<Integer> toRemove = new ArrayList<Integer>();

				for (int i = 0; i < jsonAddresses.length(); i++) {
					JSONObject jsonAdress = jsonAddresses.getJSONObject(i);
					TKWYAddress tempAddress = new TKWYAddress(jsonAdress);

					// && binds tighter than ||, so an entry is removed if it matches all three
					// fields or if its index is below length - 4.
					if (tempAddress.getAddress().equalsIgnoreCase(_adress.getAddress()) && tempAddress.getName().equalsIgnoreCase(_adress.getName())
							&& tempAddress.getCity().equalsIgnoreCase(_adress.getCity()) || i < jsonAddresses.length() - 4) {
						toRemove.add(i);
					}
				}

				// Indices in toRemove ascend and each removal shifts later entries down by one, so
				// the i-th removal subtracts i; for [0, 1, 3] the calls are remove(0), remove(0),
				// remove(1).
				for (int i = 0; i < toRemove.size(); i++) {
					jsonAddresses.remove(toRemove.get(i) - i);
				}

				jsonAddresses.put(jsonAddresses.length(), jsonNewTKWYAdress);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The array is written back even after a JSONException, so entries removed before the
			// failure stay removed.
			Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_USERADDRESSES", jsonAddresses.toString());
		}
	}
}
