package com.Renrivo.android.slitte;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.Renrivo.android.barcode.activities.CameraActivity;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.QRCodeValueGenerator;
import com.Renrivo.android.interfaces.IClientVersionChecker;
import com.Renrivo.android.slitte.adapters.SectionPagerAdapter;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.BeaconHandler;
import com.Renrivo.android.slitte.manager.TimeManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.FixedViewPager;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class SlitteActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, IClientVersionChecker, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	//region Member
	public static int INTENT_BLUETOOTH_ACTIVATED = 15;
	
	//ViewPager PageAdapter where all Fragments are saved
	private SectionPagerAdapter m_spaViewPagerAdapter = null;
	private ListView m_lvLeftMenu = null;
	
	//MenuItems
	private MenuItem m_miProMoney = null;
	private MenuItem m_miRemoveCard = null;
	private MenuItem m_miUnchardCard = null;
	private MenuItem m_miBookings = null;
	private MenuItem m_miWebButton = null;
	private MenuItem m_miAccountMoney = null;
	private MenuItem m_miPlayStream = null;
	private MenuItem m_miFBLogin = null;
	private MenuItem m_miOrderBasket = null;
	private MenuItem m_miFBName = null;
	private MenuItem m_miQRCode = null;
	private MenuItem m_miCreateShortcut = null; 
	
	
	private Handler m_handler = null;
	private FixedViewPager m_vpMainViewPager = null;
	private ValueCallback<Uri> m_uploadMessage = null;
	private Uri m_uploadImageUri = null;
	private int m_takeASelfieEventFired = 0;
	
	//Index of the last selected page of the view pager
	private int m_iLastSelectedPage = 0;
	private UiLifecycleHelper m_uiHelper = null;
	private String m_fbMenuItemValue = null;
	private Globals.eUserModes m_userMode = Globals.eUserModes.User;
	//endregion
	
	//region Override Methods 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		Logger.enter();
		m_uiHelper.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 8247) {
			TaskExecutor.executeAsynchronous(new Runnable() {
				
				@Override
				public void run() {
					String filePath = null;
	
					try {
						if (data != null && data.getData() != null) {
							Uri selectedImage = data.getData();
							String[] filePathColumn = { "_data", "_display_name" };
				
	
							//Lets check the uri
							Cursor cursor = SlitteActivity.this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	
							if (selectedImage.toString().startsWith("content://com.android.gallery3d.provider") ||
									selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {
								selectedImage = Uri.parse(selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
							}
	
				
							if (cursor != null) {
								cursor.moveToFirst();
								int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								//if selected from google photos we have to save url bitmap to internal storage
								if (selectedImage.toString().startsWith("content://com.google.android.gallery3d") || selectedImage.toString().startsWith("content://com.google.android.apps.photos.content")) {
                                    if(cursor.getColumnIndex(filePathColumn[1]) != -1) {

                                        Uri uriurl = selectedImage;
                                        filePath = getBitmap(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture, "cache.png"), uriurl);
                                    }
                                }else {
									filePath = cursor.getString(columnIndex);
									cursor.close();
								}
	
							} else {
								if (selectedImage != null && selectedImage.toString().length() > 0) {
									Uri uriurl = selectedImage;
									filePath = getBitmap(FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture, "cache.png"), uriurl);
								}
	
							}
						} else {
							filePath = FileManager.getImagePath(SlitteApp.getAppContext(), FileManager.eImageTypes.CameraPicture,"cache.jpg");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
	
					SlitteDataConnector sdcDataConnector = new SlitteDataConnector();
					sdcDataConnector.sendTakenPicture(filePath);
				}
			});
			
			
		}
		
		if (requestCode == 4) {
			
			
			if (m_uploadMessage != null) {
				Uri result = null;
				if(data == null) {
					result = m_uploadImageUri;
				}else {
					result = data.getData();
				}


				result = resultCode == RESULT_OK ? result : null;

				m_uploadMessage.onReceiveValue(result);
				m_uploadMessage = null;
			}
		} else {

			if (m_uploadMessage != null) {
				m_uploadMessage.onReceiveValue(null);
				m_uploadMessage = null;
			}
			
			if(requestCode == INTENT_BLUETOOTH_ACTIVATED) {
				if (SlitteApp.isBluetoothOn()) {
					BeaconHandler.getInstance().updateBeacons();
				}
			}
			
			if(requestCode == 16) {
				EventBus.getInstance().post(new OnBluetoothEnabledCallback());
			}
			
			if(requestCode == CameraActivity.REQUEST_IMAGE_CAPTURE) {
				//Check if is Promode activated
				if(SlitteApp.isSlittePro()) {
					if(data != null && data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT)) {
						final QRCodeValueGenerator generator = new QRCodeValueGenerator();
						QRCodeValueGenerator.DESERILAZIONSTATE m_ds = generator.decodeForAccount(data.getExtras().getString(CameraActivity.INTENT_QR_CODE_RESULT));
						if(m_ds == QRCodeValueGenerator.DESERILAZIONSTATE.OK) {
							TaskExecutor.executeAsyncTask(new AsyncTask<String, Void, Long>() {

								@Override
								protected Long doInBackground(String... params) {
									return TimeManager.getInstance().getUTCTime();
								}

								@Override
								protected void onPostExecute(final Long _value) {
									long currentTimestamp = _value;
									if(generator.Tan > 0){
										TaskExecutor.executeAsynchronous(new Runnable() {
											
											@Override
											public void run() {
												checkIntentAndInitNewCard(generator.PersonID, generator.Tan);
											}
										});
									} else if(currentTimestamp - generator.Timestamp >= -1800 && currentTimestamp - generator.Timestamp <= 900){
										TaskExecutor.executeAsynchronous(new Runnable() {
											
											@Override
											public void run() {
												checkIntentAndInitNewCard(generator.PersonID);
											}
										});
									} else {
										Toast.makeText(SlitteActivity.this, "Bitte QR-Code erneuern", Toast.LENGTH_LONG).show();
									}
								}
							}, new String[]{""});
						} else {
							Toast.makeText(SlitteActivity.this, "QR Code ungültig", Toast.LENGTH_LONG).show();
						}
					}
				}else {
					Fragment frCurrentFragment = m_spaViewPagerAdapter.getItem(m_iLastSelectedPage);
					if(frCurrentFragment != null  && frCurrentFragment instanceof NewURLFragment) {
						if(data != null && data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT) && ((NewURLFragment)frCurrentFragment).getWebView() != null) {
							((NewURLFragment)frCurrentFragment).getWebView().fireQRCodeResult(data.getExtras().getString(CameraActivity.INTENT_QR_CODE_RESULT));
						}else if(((NewURLFragment)frCurrentFragment).getWebView() != null){
							((NewURLFragment)frCurrentFragment).getWebView().fireQRCodeResult(null);
						}
					}
				}
				
			}
		}

	}
	private String getBitmap(String _filePath, Uri _url) {
		InputStream is = null;
		OutputStream os = null;
		
		String sReturn = null;
		File fBitmap = new File(_filePath);
		try{
			
			if (_url.toString().startsWith("content://com.google.android.gallery3d") || _url.toString().startsWith("content://com.google.android.apps.photos.content")) {
				is = getContentResolver().openInputStream(_url);
			}else {
				URL url = new URL(_url.toString());
				is =  url.openStream();
			}
			os = new FileOutputStream(fBitmap);
			byte[] b = new byte[1024];
			int len;
			while ((len = is.read(b)) != -1) {
				os.write(b, 0, len);
			}
			os.close();
			sReturn = fBitmap.getAbsolutePath();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return sReturn;
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.enter();
		Logger.e("OnSaveInstanceState");
		super.onSaveInstanceState(outState);
		m_uiHelper.onSaveInstanceState(outState);
	}
	
	private void prepareProductSettings() {
		Logger.enter();
		if(SlitteApp.isProductDevice()) {
			
			boolean bFound = false;
			for(int i = 0; i < m_spaViewPagerAdapter.getTabs().size(); i++) {
				Tab tab = (Tab) m_spaViewPagerAdapter.getTabs().get(i);
				if(tab.getText().toLowerCase().equals("aktuell")) {
					if(m_spaViewPagerAdapter.getCount() > i) {
						m_vpMainViewPager.setCurrentItem(i-m_lvLeftMenu.getHeaderViewsCount());
						bFound = true;
					}
					break;
				}
			}
			
			if(!bFound) {
				m_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(m_takeASelfieEventFired < 2) {
							m_takeASelfieEventFired = 3;
							takeScreenshots();
						}
						
					}
				}, 30000);
			}
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu _menu) {
		Logger.enter();
		prepareProductSettings();
		getMenuInflater().inflate(R.menu.menu_main, _menu);
		m_miOrderBasket = _menu.findItem(R.id.menu_item_order_basket);
		
		
		m_miWebButton = _menu.findItem(R.id.menu_item_web_button);
		m_miProMoney = _menu.findItem(R.id.menu_slitte_pro_money_text);
		m_miRemoveCard = _menu.findItem(R.id.menu_item_slittepro_removecard);
		m_miBookings = _menu.findItem(R.id.menu_item_slittepro_bookings);
		m_miPlayStream = _menu.findItem(R.id.menu_slitte_play_audio);
		m_miUnchardCard = _menu.findItem(R.id.menu_item_slittepro_uncharge_card);
		m_miAccountMoney = _menu.findItem(R.id.menu_slitte_account);
		MenuItem miProModusLogout = _menu.findItem(R.id.menu_item_promodus_logout);
		m_miFBLogin = _menu.findItem(R.id.menu_slitte_fb_login);
		m_miFBName = _menu.findItem(R.id.menu_slitte_fb_name);
		m_miQRCode = _menu.findItem(R.id.menu_slitte_qrcode_take_picture);
		m_miCreateShortcut = _menu.findItem(R.id.menu_item_create_shortcut);
		
		m_miAccountMoney.setVisible(false);
		m_miOrderBasket.setVisible(false);
		m_miPlayStream.setVisible(false);
		m_miWebButton.setVisible(false);
		
		m_miFBName.setVisible(false);
		if(m_fbMenuItemValue != null) {
			m_miFBName.setVisible(true);
			m_miFBName.setTitle(m_fbMenuItemValue);
		}
		if(m_userMode == Globals.eUserModes.Admin) {
			m_miFBName.setVisible(true);
			m_miFBName.setIcon(R.drawable.admin_icon);
		}
		
		m_miCreateShortcut.setVisible(m_userMode == Globals.eUserModes.User);
		
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			View mWebButton = LayoutInflater.from(SlitteApp.getAppContext()).inflate(R.layout.item_menu_webbutton, null);
			mWebButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onOptionsItemSelected(m_miWebButton);
				}
			});
			m_miWebButton.setActionView(mWebButton);

			View mAccountMoney = LayoutInflater.from(SlitteApp.getAppContext()).inflate(R.layout.item_menu_accountmoney, null);
			mAccountMoney.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onOptionsItemSelected(m_miAccountMoney);
				}
			});
			m_miAccountMoney.setActionView(mAccountMoney);

			

			View mPlayStream = LayoutInflater.from(SlitteApp.getAppContext()).inflate(R.layout.item_menu_playstream, null);
			mPlayStream.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onOptionsItemSelected(m_miPlayStream);
				}
			});
			m_miPlayStream.setActionView(mPlayStream);

			View mFBLoginView = LayoutInflater.from(SlitteApp.getAppContext()).inflate(R.layout.item_menu_login, null);
			m_miFBLogin.setActionView(mFBLoginView);
			mFBLoginView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onOptionsItemSelected(m_miFBLogin);
				}
			});
			
			View mBasket = LayoutInflater.from(SlitteApp.getAppContext()).inflate(R.layout.actionbar_item_basket, null);
			mBasket.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onOptionsItemSelected(m_miOrderBasket);					
				}
			});
			
			mBasket.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Logger.e("Basket click!OnTouch");
					onOptionsItemSelected(m_miOrderBasket);
					return true;
				}
			});
			
			m_miOrderBasket.setActionView(mBasket);
			
		}
		setFBLoginIcon();
		MenuItem settingsMenu = _menu.findItem(R.id.menu_item_settings);
		settingsMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		setFBLoginIcon();

		if ((SlitteApp.getSettings() != null && !TextUtils.isEmpty(SlitteApp.getSettings().getStreamURL())) || Preferences.getPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null) != null) {
			if(!SlitteApp.isSlittePro()) {
				Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", true);
				m_miPlayStream.setVisible(true);
				if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_AUDIO_PLAY_ON_START", false)) {
					handleAudioStream();
				}
			}
		}

		if (Preferences.getPreference(SlitteApp.getAppContext(), "slitte_pro_int", 0) == 2) {
			miProModusLogout.setVisible(true);
		} else {
			miProModusLogout.setVisible(false);
		}
		
		checkAudioButtonState();

		ImageView icon;

		if (SlitteApp.isPlayStream()) {
			if (m_miPlayStream.getActionView() != null) {
				ProgressBar pr = null;
				
				Logger.e("PlayStream Button!");
				icon = (ImageView) m_miPlayStream.getActionView().findViewById(R.id.ivPlayButton);
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_stop_stream));
				icon.setVisibility(View.VISIBLE);
				pr = (ProgressBar) m_miPlayStream.getActionView().findViewById(R.id.pgWaitCursor);
				pr.setVisibility(View.GONE);
				m_miPlayStream.getActionView().invalidate();
			} else {
				Logger.e("PlayStream Button!No Custom View");
				m_miPlayStream.setIcon(R.drawable.ic_action_stop_stream);
			}

		} else {
			if (m_miPlayStream.getActionView() != null) {
				ProgressBar pr = null;
				
				Logger.e("PlayStream Button!");
				icon = (ImageView) m_miPlayStream.getActionView().findViewById(R.id.ivPlayButton);
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_stream));
				icon.setVisibility(View.VISIBLE);
				pr = (ProgressBar) m_miPlayStream.getActionView().findViewById(R.id.pgWaitCursor);
				pr.setVisibility(View.GONE);
				m_miPlayStream.getActionView().invalidate();
			} else {
				Logger.e("PlayStream Button!No Custom View");
				m_miPlayStream.setIcon(R.drawable.ic_action_play_stream);
			}

		}
		
		if(SlitteApp.isKioskMode()) {
			MenuItem miItem = _menu.findItem(R.id.menu_item_settings);
			miItem.setTitle("KioskMode");
		}
		
		
		if(SlitteApp.isSlittePro()) {
			onProCard(null);
			onCheckKioskModeAccount(null);
			m_miQRCode.setVisible(true);
			m_miFBLogin.setVisible(false);
		}
		
		return super.onCreateOptionsMenu(_menu);
	}
	//endregion
	
}
