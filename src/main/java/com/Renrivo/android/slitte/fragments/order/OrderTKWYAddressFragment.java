/*
 * Fragment for entering or picking a delivery address: a name and a street are typed in, and the
 * city field is disabled and filled from its fixed hint. An address can also come from a phone
 * contact, an OnAddressFoundEvent, or the list of earlier addresses kept by OrderSaleActivity.
 * Every source overwrites the single working object m_address, setAddressValues copies it into the
 * fields, and checkAddress enables the OK menu item only when name, city and street are all
 * non-empty. On OK the address is stored in OrderArticleResManager and added to the activity's
 * list, an OnAdressSelectedEvent is posted, and the delivery address is sent on a background task
 * before the screen is left.
 */
package com.Renrivo.android.slitte.fragments.order;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.OrderSaleActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.TKWYAddress;
import com.Renrivo.android.slitte.events.OnAddressFoundEvent;
import com.Renrivo.android.slitte.events.OnAdressSelectedEvent;
import com.Renrivo.android.slitte.fragments.base.BaseFragment;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.ViewUtils;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class OrderTKWYAddressFragment extends BaseFragment {
    /**
     * Request code for the contact picker; onActivityAddressResult acts only on this code.
     */
    private final int PICK_CONTACT			= 128;

    private EditText m_etAddressName;
    private EditText m_etAddressCity;
    private EditText m_etAddressStreet;
    private ImageButton m_ibAddressSelectContacts;
    private ImageButton m_ibAddressSelectGPS;
    private RelativeLayout m_rlAddressSelectLastContainer;
    private MenuItem m_menuItemOK;

    /**
     * Working address shared by the text watchers, the pick handlers, checkAddress and the OK
     * action; it is replaced as a whole whenever a contact, event or saved entry is chosen.
     */
    private TKWYAddress m_address;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.enter();

        super.onCreate(savedInstanceState);

        // Keeping the instance across configuration changes keeps m_address and the registered
        // listeners with it.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vOrderTKWYAddressFragment = inflater.inflate(R.layout.fragment_tkwy_address_selection, null);

        m_etAddressName = (EditText) vOrderTKWYAddressFragment.findViewById(R.id.etAddressName);
        m_etAddressCity = (EditText) vOrderTKWYAddressFragment.findViewById(R.id.etAddressCity);
        m_etAddressCity.setHint("Ahaus");
        // The user cannot edit the city, so its value always comes from the hint or from the
        // address object that is loaded.
        m_etAddressCity.setEnabled(false);
        m_etAddressStreet = (EditText) vOrderTKWYAddressFragment.findViewById(R.id.etAddressStreet);
        m_ibAddressSelectContacts = (ImageButton) vOrderTKWYAddressFragment.findViewById(R.id.ibAddressSelectContacts);
        m_ibAddressSelectGPS = (ImageButton) vOrderTKWYAddressFragment.findViewById(R.id.ibAddressSelectGPS);
        m_rlAddressSelectLastContainer = (RelativeLayout) vOrderTKWYAddressFragment.findViewById(R.id.rlAddressSelectLastContainer);

        // Any edit, including setText calls from setAddressValues, writes the name straight into
        // m_address and re-runs the OK check.
        m_etAddressName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(m_address == null) {
                    m_address = new TKWYAddress();
                }
                m_address.setName(s.toString());
                checkAddress();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        m_etAddressStreet.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if(m_address == null) {
                    m_address = new TKWYAddress();
                }
                // the field holds street and house number together
                m_address.setAddress(s.toString());
                // Because the street field holds both parts, the separate house number is cleared.
                // For example, an address "Main St" with house number "5" is shown as "Main St 5",
                // and this watcher then stores "Main St 5" as the address with no house number.
                m_address.setHouseNumber(null);
                checkAddress();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        m_ibAddressSelectContacts.setColorFilter(getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);
        m_ibAddressSelectGPS.setColorFilter(getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);

        // The activity's last used address is the starting value, so a value passed earlier
        // through setStartAddress is replaced here. If there is none, an empty address is used.
        m_address = ((OrderSaleActivity)getActivity()).getLastAdress();
        if(m_address == null) {
            m_address = new TKWYAddress();
        }
        // The city is taken from the hint text before the fields are filled, so the OK check sees
        // a non-empty city even on a fresh address.
        m_address.setCity(""+m_etAddressCity.getHint());
        // The watchers are already attached, so setting the fields here fires them and rewrites
        // m_address from the shown text.
        setAddressValues();

        fillSavedAdressList();

        return vOrderTKWYAddressFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.enter();

        super.onActivityCreated(savedInstanceState);

        // Listeners are attached here rather than in onCreateView, once the host activity exists.
        m_ibAddressSelectGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes sure the manager holds an address object before GPS updating is switched
                // on and a new location is requested.
                TKWYAddress address = OrderArticleResManager.getInstance().getTKWYAddress();
                if(address == null) {
                    address = new TKWYAddress();
                    OrderArticleResManager.getInstance().setTKWYAddress(address);
                }
                PayBitSystemConnector.getInstance().setTKWYGPSUpdateOn(true);

                SlitteApp.getGPSManager().updateUserLocation();
            }
        });


        m_ibAddressSelectContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent msgPickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // The pick is started on the activity, so the result comes to the activity, not to
                // this fragment's onActivityResult; onActivityAddressResult takes the request
                // code, result code and intent.
                getActivity().startActivityForResult(msgPickContact, PICK_CONTACT);
            }
        });

        EventBus.getInstance().register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_tkwy_address, menu);

        m_menuItemOK = menu.findItem(R.id.menu_item_tkwy_ok);
        // The enabled state set here is only a first guess; checkAddress below applies the full
        // rule now that the menu item exists. Calls made before this point skip the item because
        // it was still null.
        m_menuItemOK.setEnabled(m_address != null);

        super.onCreateOptionsMenu(menu, inflater);

        checkAddress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;

        switch(item.getItemId()) {
            case R.id.menu_item_tkwy_ok:
                // With no working address the event is still posted and the screen is closed, but
                // nothing is stored.
                if(m_address == null) {
                    EventBus.getInstance().post(new OnAdressSelectedEvent());
                }
                else {
                    TKWYAddress tkwyAddress = OrderArticleResManager.getInstance().getTKWYAddress();
                    if(tkwyAddress == null) {
                        tkwyAddress = new TKWYAddress();
                    }
                    tkwyAddress.setAddress(m_address.getAddress());

                    // The manager is given the working object itself, and the same object is then
                    // read back and added to the activity's list of addresses.
                    OrderArticleResManager.getInstance().setTKWYAddress(m_address);

                    ((OrderSaleActivity) getActivity()).addAdress(OrderArticleResManager.getInstance().getTKWYAddress());

                    EventBus.getInstance().post(new OnAdressSelectedEvent());

                    // The activity is captured before the task starts because the runnable runs
                    // off the main thread, after this method has returned.
                    final OrderSaleActivity activity = (OrderSaleActivity) getActivity();
                    TaskExecutor.executeAsynchronous(new Runnable() {

                        @Override
                        public void run() {
                            // Both GPS flags are cleared before the delivery address is sent, so a
                            // later location update is not treated as the chosen address.
                            PayBitSystemConnector.getInstance().setTKWYGPSUpdateOn(false);
                            PayBitSystemConnector.getInstance().setTKWYAddressFromGPS(false);

                            PayBitSystemConnector.getInstance().tkwySetDeliveryAddress(activity);
                        }
                    });
                }
                // The screen closes in both branches once OK has been handled.
                getActivity().onBackPressed();

                bHandled = true;
                break;
            default:
                bHandled = super.onOptionsItemSelected(item);
                break;
        }

        return bHandled;
    }

    /**
     * Handles only a successful contact pick. The first query reads the contact's _ID from the
     * returned URI. The second query selects that contact's structured postal rows from the Data
     * table. Only the first postal row is used.
     */
    public void onActivityAddressResult(int reqCode, int resultCode, Intent data) {
        switch(reqCode){
            case PICK_CONTACT:
                if(resultCode==Activity.RESULT_OK){
                    Uri contactData=data.getData();
                    Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);
                    if(c.moveToFirst()){
                        long id=c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));
                        c.close();
                        c = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                            new String[] {
                                ContactsContract.Contacts.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE
                            },
                            ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE +
                                    "=?", new String[] { String.valueOf(id),
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE }, null);

                        // All three postal columns must be present in the result before any value
                        // is read; the display name is optional and stays null if its column is
                        // missing.
                        if ((c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)!=-1)&&
                                (c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)!=-1)&&
                                (c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)!=-1)) {
                            if (c.moveToFirst()) {
                                try {
                                    String strName=null;
                                    if (c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)!=-1) {
                                        strName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                    }
                                    String strStreet=c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                                    String strPostcode=c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                                    String strCity=c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));

                                    // A new object is built, so values from the previous working
                                    // address, such as the house number, are not carried over.
                                    TKWYAddress address = new TKWYAddress();
                                    address.setName(strName);
                                    address.setAddress(strStreet);
                                    address.setCity(strCity);
                                    address.setZipCode(strPostcode);

                                    OrderArticleResManager.getInstance().setTKWYAddress(address);
                                    m_address = address;
                                    // Field updates are posted to the UI thread; the fields are
                                    // refreshed from the new address, except the disabled city
                                    // field, which setAddressValues never touches.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setAddressValues();
                                        }
                                    });
                                }catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    // Closes whichever cursor is open last: the postal query, or the first query
                    // if it returned no row.
                    c.close();
                }
                break;
        }
    }

    @Subscribe
    public void onAddressFoundEvent(final OnAddressFoundEvent _event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_address = _event.getAddress();
                setAddressValues();
            }
        });

    }

    /**
     * Only sets the working address. The fields are not refreshed, and onCreateView later replaces
     * this value with the activity's last address.
     */
    public void setStartAddress(TKWYAddress _address) {
        Logger.enter();

        m_address = _address;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receives bus events only while the fragment is started; onStop unregisters it.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(this);
    }

    /**
     * Copies non-empty name and street into the fields and leaves empty values as they are, so a
     * blank field in the new address does not clear text already typed. A non-null house number is
     * appended after a space.
     */
    private void setAddressValues() {
        if(m_address != null) {
            if(m_address.getName() != null && m_address.getName().length() > 0) {
                m_etAddressName.setText(m_address.getName());
            }
            if(m_address.getAddress() != null && m_address.getAddress().length() > 0) {
                m_etAddressStreet.setText(m_address.getAddress()+(m_address.getHouseNumber() != null ? " "+m_address.getHouseNumber() : ""));
            }

            checkAddress();
        }
    }

    /**
     * Disables OK first, then enables it only if name, city and address are all non-empty. For
     * example, a name with the hint city but an empty street leaves it disabled. Before the menu
     * exists, nothing happens.
     */
    private void checkAddress() {
        if(m_menuItemOK != null) {
            m_menuItemOK.setEnabled(false);
        }

        if(m_address != null && m_menuItemOK != null) {
            if(m_address.getName() != null && m_address.getName().length() > 0) {
                if(m_address.getCity() != null && m_address.getCity().length() > 0) {
                    if(m_address.getAddress() != null && m_address.getAddress().length() > 0) {
                        m_menuItemOK.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Builds the fold-out list of earlier addresses under a header that expands and collapses it.
     */
    private void fillSavedAdressList() {

        final View rlHeader = m_rlAddressSelectLastContainer.findViewById(R.id.rlHeader);
        final TextView tvFoldOutHeader = (TextView)m_rlAddressSelectLastContainer.findViewById(R.id.tvFoldOutHeader);
        final LinearLayout llLastAdressesContainer = (LinearLayout)m_rlAddressSelectLastContainer.findViewById(R.id.llLastAdressesContainer);
        final ImageView ivThinOrder_Pfeil = (ImageView)m_rlAddressSelectLastContainer.findViewById(R.id.ivThinOrder_Pfeil);
        ivThinOrder_Pfeil.setColorFilter(getResources().getColor(R.color.Percent100), PorterDuff.Mode.SRC_ATOP);

        rlHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container's visibility decides the direction. Collapsing turns the arrow
                // from 90 back to 0 degrees, reverses the header background transition, and makes
                // the title normal weight; expanding does the opposite, also over 500 ms.
                if(llLastAdressesContainer.getVisibility()== View.VISIBLE) {
                    Logger.e("QR Collapse");
                    ViewUtils.collapse(llLastAdressesContainer);

                    RotateAnimation ra = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    ra.setDuration(500);
                    // The fill flags keep the arrow at its final angle after the animation ends,
                    // instead of snapping back.
                    ra.setFillEnabled(true);
                    ra.setFillAfter(true);
                    ivThinOrder_Pfeil.startAnimation(ra);
                    TransitionDrawable transition = (TransitionDrawable) rlHeader.getBackground();
                    transition.reverseTransition(500);
                    tvFoldOutHeader.setTypeface(null, Typeface.NORMAL);
                } else {
                    Logger.e("QR Expand");
                    ViewUtils.expand(llLastAdressesContainer);

                    RotateAnimation ra = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    ra.setDuration(500);
                    ra.setFillEnabled(true);
                    ra.setFillAfter(true);
                    ivThinOrder_Pfeil.startAnimation(ra);
                    TransitionDrawable transition = (TransitionDrawable) rlHeader.getBackground();
                    transition.startTransition(500);
                    tvFoldOutHeader.setTypeface(null, Typeface.BOLD);
                }
            }
        });

        ArrayList<TKWYAddress> addresses = ((OrderSaleActivity)getActivity()).getLastAdresses();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view;
        if(addresses != null && addresses.size() > 0) {
            for (int i = 0; i < addresses.size(); i++) {
                view = inflater.inflate(R.layout.item_select_adress_last, llLastAdressesContainer, false);
                // Each row carries its own address as a tag, so the click handler does not need
                // the loop index.
                view.setTag(addresses.get(i));

                // The first row hides its divider so that no line appears above the list.
                if(i==0) {
                    view.findViewById(R.id.vDivider).setVisibility(View.GONE);
                }

                TextView tvLastAddressName = (TextView)view.findViewById(R.id.tvLastAddressName);
                TextView tvLastAddressCity = (TextView)view.findViewById(R.id.tvLastAddressCity);
                TextView tvLastAddressStreet = (TextView)view.findViewById(R.id.tvLastAddressStreet);
                tvLastAddressName.setText(addresses.get(i).getName());
                // The city line shows the zip code and a space before the city only when a zip
                // code is set. For example, "12345" and "Ahaus" give "12345 Ahaus", and a null zip
                // code gives "Ahaus".
                tvLastAddressCity.setText((addresses.get(i).getZipCode() != null ? addresses.get(i).getZipCode()+" " : "")+addresses.get(i).getCity());
                tvLastAddressStreet.setText(addresses.get(i).getAddress());

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picking a row makes the stored object itself the working address, so
                        // later edits in the fields change that same object.
                        m_address = (TKWYAddress)v.getTag();
                        setAddressValues();
                    }
                });
                llLastAdressesContainer.addView(view);
            }
        } else {
            // Default Entry
            view = inflater.inflate(R.layout.item_select_adress_last, llLastAdressesContainer, false);
            // With a null or empty list, one placeholder row shows the no-entry text and has no
            // click handler.
            view.findViewById(R.id.vDivider).setVisibility(View.GONE);
            TextView tvLastAddressName = (TextView)view.findViewById(R.id.tvLastAddressName);
            TextView tvLastAddressCity = (TextView)view.findViewById(R.id.tvLastAddressCity);
            TextView tvLastAddressStreet = (TextView)view.findViewById(R.id.tvLastAddressStreet);
            tvLastAddressName.setText(R.string.STR_AddressSelection_NoEntry);
            tvLastAddressCity.setVisibility(View.GONE);
            tvLastAddressStreet.setVisibility(View.GONE);
            llLastAdressesContainer.addView(view);
        }
    }
}
