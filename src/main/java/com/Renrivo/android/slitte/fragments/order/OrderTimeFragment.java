/*
 * Shows the pickup or delivery times held by OrderArticleResManager as a radio group, keeps the
 * chosen time and its button in that shared manager, and sends the order. onCreateView binds the
 * views and wires the send button, and onActivityCreated then fills the group from the manager's
 * time list. sendOrder may first ask for confirmation in a first-order dialog. It then hands over
 * to executeSend, which configures PayBitSystemConnector on a background task, picks a place ID
 * from the order type and sends the request. On success it finishes the activity with RESULT_OK
 * and requests fresh ticker data 2000 ms later.
 */
package com.Renrivo.android.slitte.fragments.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.OrderSaleActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.TKWYTime;
import com.Renrivo.android.slitte.fragments.base.BaseFragment;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.utils.thread.TaskExecutor;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Auswahl der Abhol-/Lieferzeit (Zeiten aus dem OrderArticleResManager) und Absenden der Bestellung.
 */
public class OrderTimeFragment extends BaseFragment {

	protected RadioGroup m_rgTimes = null;
	protected TextView m_tvEmpty = null;
	protected ProgressBar m_pbLoading = null;
	protected Button m_btnSend = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.enter();
		View vRoot = inflater.inflate(R.layout.fragment_order_time, container, false);

		m_rgTimes = (RadioGroup) vRoot.findViewById(R.id.rgOrderTimes);
		m_tvEmpty = (TextView) vRoot.findViewById(R.id.tvOrderTimeEmpty);
		m_pbLoading = (ProgressBar) vRoot.findViewById(R.id.pbOrderTime);
		m_btnSend = (Button) vRoot.findViewById(R.id.btnOrderTimeSend);

		m_btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View _view) {
				// The cast assumes the hosting activity is an OrderSaleActivity. When the fragment
				// is detached, getActivity() returns null and sendOrder returns without doing
				// anything.
				sendOrder((OrderSaleActivity) getActivity(), getSelectedTime());
			}
		});
		return vRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.enter();
		super.onActivityCreated(savedInstanceState);
		// The time list is read from the manager once each time the hosting activity is created.
		showTimes(OrderArticleResManager.getInstance().getTKWYTimes());
	}

	/** eine RadioButton-Zeile je Zeit (Tag: TKWYTime); die gewaehlte merkt sich der OrderArticleResManager */
	protected void showTimes(ArrayList<TKWYTime> _alTimes) {
		// Old rows are removed first, so calling showTimes again replaces the list instead of
		// appending to it.
		m_rgTimes.removeAllViews();
		m_pbLoading.setVisibility(View.GONE);

		// A null list and an empty list are treated alike: the empty text is shown and sending is
		// disabled.
		boolean bEmpty = _alTimes == null || _alTimes.isEmpty();
		m_tvEmpty.setVisibility(bEmpty ? View.VISIBLE : View.GONE);
		m_btnSend.setEnabled(!bEmpty);
		if (bEmpty) {
			return;
		}

		// When nothing has been chosen yet, the manager returns the first offered time. For times
		// [A, B] with no choice, row A is pre-checked.
		TKWYTime selected = OrderArticleResManager.getInstance().getSelectedTime();
		for (TKWYTime time : _alTimes) {
			final RadioButton rbTime = new RadioButton(getActivity());
			rbTime.setText(time.getText());
			rbTime.setTag(time);
			m_rgTimes.addView(rbTime);
			// The comparison is by reference, so only the exact object from the list matches. The
			// checked button is also stored so that getSelectedTime can read the time back from
			// its tag.
			if (time == selected) {
				rbTime.setChecked(true);
				OrderArticleResManager.getInstance().setRadioButton(rbTime);
			}
		}

		// The listener is attached only after the loop, so the pre-check above does not call
		// setSelectedTime. The manager's stored choice stays null and relies on its first-time
		// fallback.
		m_rgTimes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup _group, int _iCheckedId) {
				// The view is looked up by the checked id. When the check is cleared the id is -1,
				// no view is found, and the stored state is left unchanged.
				View vChecked = _group.findViewById(_iCheckedId);
				if (vChecked != null) {
					OrderArticleResManager.getInstance().setRadioButton(vChecked);
					OrderArticleResManager.getInstance().setSelectedTime((TKWYTime) vChecked.getTag());
				}
			}
		});
	}

	protected TKWYTime getSelectedTime() {
		// The tag of the remembered button takes priority. Otherwise the manager's choice is used,
		// which may be its first-time default or null when there are no times.
		View vChecked = OrderArticleResManager.getInstance().getRadioButton();
		if (vChecked != null && vChecked.getTag() instanceof TKWYTime) {
			return (TKWYTime) vChecked.getTag();
		}
		return OrderArticleResManager.getInstance().getSelectedTime();
	}

	/**
	 * Sendet die Bestellung (vor der ersten Bestellung mit Hinweis-Dialog). Bei Erfolg endet die OrderSaleActivity
	 * mit RESULT_OK und der Ticker wird 2 s spaeter neu geladen.
	 * @param _time gewaehlte Abhol-/Lieferzeit oder null
	 */
	static void sendOrder(final OrderSaleActivity _activity, final TKWYTime _time) {
		Logger.enter();
		if (_activity == null) {
			return;
		}

		// The dialog appears only in non-Pro builds while the "first_order" preference is still
		// true, which is its default. The positive button clears the flag and sends. The negative
		// button only dismisses, so nothing is sent and the dialog appears again next time.
		if (!SlitteApp.isSlittePro() && Preferences.getPreference(SlitteApp.getAppContext(), "first_order", true)) {
			DialogManager.showFirstOrderDialog(_activity, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface _dialog, int _iWhich) {
					_dialog.dismiss();
					Preferences.setPreference(SlitteApp.getAppContext(), "first_order", false);
					executeSend(_activity, _time);
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface _dialog, int _iWhich) {
					_dialog.dismiss();
				}
			});
		} else {
			executeSend(_activity, _time);
		}
	}

	private static void executeSend(final OrderSaleActivity _activity, final TKWYTime _time) {
		// Every step below runs inside the Runnable handed to TaskExecutor.executeAsynchronous, in
		// the order written.
		TaskExecutor.executeAsynchronous(new Runnable() {

			@Override
			public void run() {
				Logger.enter();
				OrderArticleResManager manager = OrderArticleResManager.getInstance();
				PayBitSystemConnector connector = PayBitSystemConnector.getInstance();

				// The time may be null when no times were offered.
				connector.setTKWYTime(_time);
				connector.setTKWYUpdateGPSPosition(false);
				if (SlitteApp.isDeliverService()) {
					// Delivery maps to 2. Any other value, including null, maps to 1.
					connector.setDeliverserviceType(manager.getDeliveryServiceOrderType() == Globals.eTKWYOrderTypes.Delivery ? 2 : 1);
				}

				int iPlaceID;
				Globals.eTKWYOrderTypes eType = manager.getTKWYOrderType();
				// Null or Pickup gives place 0. Service gives the selected place, or 0 without a
				// selection. Any other type gives -1 in TKWY builds and the selected place
				// otherwise; for example, Delivery in a TKWY build sends -1.
				if (eType == null || eType == Globals.eTKWYOrderTypes.Pickup) {
					iPlaceID = 0;
				} else if (eType == Globals.eTKWYOrderTypes.Service) {
					iPlaceID = manager.getPlaceID();
				} else if (SlitteApp.isTKWY()) {
					iPlaceID = -1;
				} else {
					iPlaceID = manager.getPlaceID();
				}

				connector.sendOrderRequest(_activity, iPlaceID);

				// Success is read back from the manager after the send. Resetting it to false only
				// clears the flag (the basket is not copied again), so a later send cannot see a
				// stale success.
				if (manager.getOrderSendOk()) {
					manager.setOrderSendOK(false);
					_activity.setResult(Activity.RESULT_OK);
					_activity.finish();
					// This is a one-shot timer. Cancelling it inside run ends its thread once the
					// ticker request has been started.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							SlitteApp.getAppContext().startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Ticker));
							timer.cancel();
						}
					}, 2000);
				}
			}
		});
	}
}
