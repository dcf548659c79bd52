/*
 * Collects card-reader settings (device type, adapter, server domain, cloud credentials, baud
 * rate, checksum flag), keeps them in a private key=value file, and hands them to BluetoothService
 * to start reading. On every resume it binds the service, registers broadcast receivers and walks
 * a device check: Bluetooth first, then one USB permission request at a time, and it fills the
 * adapter spinner only when both are done. The service's connection status is mapped to
 * EControlCondition, which decides whether the settings form or the WebView with the server's card
 * reader page is shown, and which controls and menu items are enabled. UiEventHandler callbacks
 * copy view edits straight into the config fields, and the sync methods mute those callbacks while
 * they push fields back into the views.
 */
package dalvenex.android.cardreader;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dalvenex.android.cardreader.BluetoothService.EConnectionStatus;
import dalvenex.android.cardreader.BluetoothService.EDeviceType;
import dalvenex.android.util.Log;
import dalvenex.android.util.UiEventHandler;

public class MainActivity extends Activity {
	
	private static final String TAG = "Mulka2CardReader";
	/**
	 * Request code whose result is handled in onActivityResult: whatever the result code, it marks
	 * Bluetooth as checked and continues the device check.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Request code for CardListActivity; an OK result carries a card command string that is passed
	 * to the service for resending.
	 */
	private static final int REQUEST_CARD_LIST = 3;
	/**
	 * Spinner ids for adapter selection; index i of this array pairs with adapterAddress[i] and
	 * selection[i], so the two arrays must have the same length.
	 */
	private static final int[] adapterAddressSpinnerId = new int[] { R.id.cboAdapter };
	/**
	 * Stored in the app's private file area; loadConfig reads it and saveConfig rewrites it whole.
	 */
	private static final String CONFIG_FILE_NAME = "Mulka2CardReader.ini";
	/**
	 * Action of the broadcast that UsbManager.requestPermission sends back through the
	 * PendingIntent; usbPermissionReceiver filters on this exact string.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	/**
	 * UI state derived from the service status; NO_SERVICE covers the time before the service is
	 * bound.
	 */
	public enum EControlCondition {NO_SERVICE, DISCONNECTED, CONNECTING, CONNECTED};
	
	/**
	 * Config file keys; loadConfig resolves names with valueOf, so a line whose key no longer
	 * matches a constant is skipped.
	 */
	private enum EConfigKey {
		DEVICE_TYPE,
		ADAPTER_ADDRESS,
		HTTP_SERVER_DOMAIN,
		CLOUD_USER_ID,
		CLOUD_PASSWORD,
		CLOUD_USER_NAME,
		USB_BAUDRATE
	};
	
	/**
	 * Callbacks copy edits into the config fields; setIgnoreEvent(true) mutes them while code sets
	 * view values itself.
	 */
	private UiEventHandler uiEventListner;
	/**
	 * Null means unknown, which forces the next syncControlCondition to re-apply every view and
	 * menu state; onResume resets it to null.
	 */
	private EControlCondition controlCondition;
	/**
	 * Null until onCreateOptionsMenu runs; syncMenuItem does nothing while it is null.
	 */
	private Menu menu;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; code paths for CONNECTED use
	 * it without a null check.
	 */
	private BluetoothService bluetoothService;
	private ServiceConnection bluetoothServiceConnection;
	private BroadcastReceiver bluetoothServiceReceiver;
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Once true it stays true for this activity instance, so later device checks go straight to
	 * the USB step.
	 */
	private boolean bluetoothAdapterChecked = false;
	
	private BroadcastReceiver usbPermissionReceiver;
	/**
	 * USB device name mapped to the user's answer; a present key means the device was already
	 * asked, whether granted or denied, so each device is asked only once.
	 */
	private Map<String, Boolean> permittedUsbDeviceMap;
	/**
	 * Set when a permission dialog is requested; the dialog pauses and resumes the activity, and
	 * onResume consumes the flag instead of restarting checkDevices, leaving the next step to
	 * usbPermissionReceiver.
	 */
	private boolean waitForUsbPermission = false;
	/**
	 * True only after a pass of checkUsbPermission finds no connected USB serial device without an
	 * answer.
	 */
	private boolean usbAdapterChecked = false;
	
	// configure items
	private EDeviceType deviceType = null;
	/**
	 * One entry per adapter spinner, holding a Bluetooth address or a USB device name; null or ""
	 * means nothing selected.
	 */
	private String[] adapterAddress = new String[1];
	private String cloudPassword = "";
	private String cloudUserId = "";
	private String cloudUserName = "";
	private String httpServerDomain = "";
	/**
	 * Zero until loadConfig sets the 38400 default; syncViewValue turns any value other than 4800
	 * into 38400.
	 */
	private int usbBaudrate = 0;
	/**
	 * Not written by saveConfig, so it starts as false for every new activity instance.
	 */
	private boolean ignoreChecksum = false;
	
	@SuppressLint({ "SetJavaScriptEnabled", "InflateParams" })
	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		
		Log.i(TAG, "[onCreate]");
		
		// Null on hardware without Bluetooth; checkBluetoothPermision and prepareAdapterComboBox
		// check for null before use.
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Only fills fields; the views get these values later from syncViewValue in onResume.
        this.loadConfig();
		
		this.setContentView(R.layout.activity_main);
		
		// Must follow setContentView because the handler looks up the form views by id.
		this.initUiEventHandler();
		
		// Set up web view
		WebView pnlWebView = (WebView)this.findViewById(R.id.pnlWebView);
		// A plain WebViewClient keeps page navigation inside this WebView instead of handing links
		// to a browser.
		pnlWebView.setWebViewClient(new WebViewClient());
		pnlWebView.getSettings().setLoadWithOverviewMode(true);
		pnlWebView.getSettings().setJavaScriptEnabled(true);
		// The sync manager instance has to exist before syncControlCondition calls
		// CookieSyncManager.getInstance().sync().
		CookieSyncManager.createInstance(this);
		
		// Set custom title
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		
		View viewLayout = (LayoutInflater.from(this)).inflate(R.layout.layout_title, null);
		TextView lblActivityTitle = (TextView)viewLayout.findViewById(R.id.lblActivityTitle);
		// Tapping the title reloads the card reader waiting page, but only while connected (see
		// labelClicked).
		this.uiEventListner.listenLabelClick(lblActivityTitle, R.id.lblActivityTitle);
		
		actionBar.setCustomView(viewLayout);
		lblActivityTitle.setText(R.string.title_activity_main);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu aMenu) {
		super.onCreateOptionsMenu(aMenu);
		
		this.getMenuInflater().inflate(R.menu.menu_main, aMenu);
		this.menu = aMenu;
		
		this.syncMenuItem();
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		switch (aItem.getItemId()) {
		case R.id.mnuCommand:
			if(this.bluetoothService != null) {
				EConnectionStatus connectionStatus = this.bluetoothService.getConnectionStatus();
				switch (connectionStatus) {
				case DISCONNECTED:
					// Disabled so a second tap cannot start another connect; it is re-enabled here
					// only when connect refuses, otherwise syncMenuItem resets it when the
					// condition changes.
					aItem.setEnabled(false);
					boolean ret = this.connect(true);
					if(ret == false) {
						aItem.setEnabled(true);
					}
					break;
					
				case CONNECTED:
					// Stopping asks for confirmation first; only the positive button calls
					// tryStopService, the negative one does nothing.
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
					dialogBuilder.setTitle(R.string.dialog_stop_title);
					dialogBuilder.setPositiveButton(R.string.dialog_stop_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface aDialog, int aWhich) {
							MainActivity.this.bluetoothService.tryStopService();
						}
				    });
					dialogBuilder.setNegativeButton(R.string.dialog_stop_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface aDialog, int aWhich) {
						}
				    });
					dialogBuilder.show();
					
					break;

				default:
					break;
				}
			}
			break;
			
		case R.id.mnuCardList:
			// for resend
			Intent intent = new Intent(this, CardListActivity.class);
			this.startActivityForResult(intent, REQUEST_CARD_LIST);
			break;
			
		case R.id.mnuShowLog:
			intent = new Intent(this, LogActivity.class);
			this.startActivity(intent);
			break;
			
		case R.id.mnuClose:
			// finish activity only, service still be running
			this.finish();
			break;

		default:
			break;
		}
		
		// True is returned for every item, including ids not handled above.
		return true;
	}
	
	/**
	 * Validates the settings in a fixed order and shows a toast for the first one missing; it
	 * returns true only when the service was configured and started. When no adapter is chosen and
	 * aCheckAdapterExists is true it shows a dialog and returns false, and the dialog's Yes button
	 * calls connect(false), which skips this adapter check.
	 */
	private boolean connect(boolean aCheckAdapterExists) {
		boolean ret = false;
		
		if(deviceType == null) {
			Toast.makeText(getApplicationContext(), "Device type is not selected.", Toast.LENGTH_SHORT).show();
		} else
		if(this.cloudUserId == null || this.cloudUserId.trim().equals("")) {
			Toast.makeText(getApplicationContext(), "User ID is empty.", Toast.LENGTH_SHORT).show();
		} else
		if(this.cloudPassword == null || this.cloudPassword.trim().equals("")) {
			Toast.makeText(getApplicationContext(), "Password is empty.", Toast.LENGTH_SHORT).show();
		} else
		if(this.cloudUserName == null || this.cloudUserName.trim().equals("")) {
			Toast.makeText(getApplicationContext(), "User name is empty.", Toast.LENGTH_SHORT).show();
		} else
		if(this.httpServerDomain == null || this.httpServerDomain.trim().equals("")) {
			Toast.makeText(getApplicationContext(), "HTTP Server Domain is empty.", Toast.LENGTH_SHORT).show();
		} else {
			// Collects the non-empty addresses without duplicates; as a HashSet it does not keep
			// spinner order, so the list passed to the service has no defined order.
			Set<String> adapterAddressSet = new HashSet<String>();
			for(int i = 0; i < this.adapterAddress.length; i ++) {
				String address = this.adapterAddress[i];
				if(address != null && !address.equals("")) {
					if(!adapterAddressSet.contains(address)) {
						adapterAddressSet.add(address);
					}
				}
			}
			
			// check if adapter is seleted
			if(adapterAddressSet.isEmpty() && aCheckAdapterExists) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.dialog_adapterCheck_title);
				dialogBuilder.setPositiveButton(R.string.dialog_adapterCheck_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						MainActivity.this.connect(false);
					}
			    });
				dialogBuilder.setNegativeButton(R.string.dialog_adapterCheck_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
					}
			    });
				dialogBuilder.show();
				
				return ret;
			}
			
			if(this.bluetoothService == null) {
				Toast.makeText(getApplicationContext(), "Service is not ready.", Toast.LENGTH_SHORT).show();
			} else {
				// The config file is only written here, on a start that passed every check.
				this.saveConfig();
				
				// All settings are handed to the service before the start request below.
				this.bluetoothService.setCondition(this.deviceType
						, new ArrayList<String>(adapterAddressSet)
						, this.httpServerDomain
						, this.cloudUserId, this.cloudPassword
						, this.cloudUserName
						, this.usbBaudrate
						, this.ignoreChecksum
						);
				
				Intent intent = new Intent(getApplicationContext(), BluetoothService.class);
				// Starting the service as well as binding it lets it keep running after
				// unbindService in onPause and after finish.
				this.startService(intent);
				
				ret = true;
			}
		}
		
		return ret;
	}
	
	// Back key navigates the WebView history while connected
    @Override
	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
    	// While connected, Back is always consumed: it steps back in the WebView history if
    	// possible, and otherwise does nothing rather than closing the activity.
    	boolean ret = false;
    	
    	if(this.controlCondition != null && this.controlCondition == EControlCondition.CONNECTED) {
    		WebView pnlWebView = (WebView)this.findViewById(R.id.pnlWebView);
    		
    		if (aKeyCode == KeyEvent.KEYCODE_BACK) {
		        if (pnlWebView.canGoBack()) {
		        	pnlWebView.goBack();
		        }
    			
		        ret = true;
		    } else {
		    	ret = super.onKeyDown(aKeyCode, aEvent);
		    }
    	} else {
    		ret = super.onKeyDown(aKeyCode, aEvent);
    	}
        
        return ret;
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "[onStart]");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.i(TAG, "[onResume]");

		// Forces syncControlCondition to re-apply all view states, since the service status may
		// have changed while paused.
		this.controlCondition = null;
		
		// Binding completes asynchronously, so bluetoothService may still be null below and the
		// condition becomes NO_SERVICE until onServiceConnected syncs again.
		this.bindResource();
		
		this.syncViewValue();
		this.syncControlCondition();
		
		// Returning from a USB permission dialog must not restart the check; usbPermissionReceiver
		// continues it instead.
		if(this.waitForUsbPermission  == true) {
			this.waitForUsbPermission = false;
		} else {
			this.checkDevices();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "[onPause]");
		
		// Only the service connection and its receiver are released; usbPermissionReceiver stays
		// registered until onDestroy so a permission answer that arrives while paused is still
		// caught.
		this.unbindResource();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "[onStop]");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		WebView pnlWebView = (WebView)this.findViewById(R.id.pnlWebView);
		// Releases the WebView's resources; the view is not used after this.
		pnlWebView.destroy();

		// Unregistering fails with a RuntimeException if the receiver is not registered, so the
		// error is logged and the field cleared either way.
		if(this.usbPermissionReceiver != null) {
			try {
				Log.i(TAG, "[onDestroy] usbPermissionReceiver");
				this.unregisterReceiver(this.usbPermissionReceiver);
			} catch(RuntimeException re) {
				Log.e(TAG, "cannot unregister usbPermissionReceiver", re);
			}
			this.usbPermissionReceiver = null;
		}

		Log.i(TAG, "[onDestroy]");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch(requestCode) {
		    case REQUEST_ENABLE_BT:
		    	Log.i(TAG, "[onActivityResult] REQUEST_ENABLE_BT resultCode=" + resultCode);
		    	
		    	// The result code is ignored; any answer counts as Bluetooth checked and the check
		    	// moves on to USB.
		    	this.bluetoothAdapterChecked = true;
		    	this.checkDevices();
        	    break;
        	    
		    case REQUEST_CARD_LIST:
		    	if(resultCode == Activity.RESULT_OK) {
		    		if(data != null) {
		    			// When data is present its extras are read without a null check.
		    			String cardCommandString = data.getExtras().getString(BluetoothService.PARAM_KEY_CARD_COMMAND_STRING);
		    			// Relies on the service being bound at this point.
		    			this.bluetoothService.resendCard(cardCommandString);
		    		}
		    	}
        	    break;
	        
	    }
	}
	
	private void initUiEventHandler() {
		this.uiEventListner = new UiEventHandler() {
			@Override
			public void afterTextChanged(int aId, String aValue) {
				// Each text field id maps to one config field; other ids are ignored.
				switch(aId) {
				case R.id.txtUserId:
					MainActivity.this.cloudUserId = aValue;
					break;

				case R.id.txtPassword:
					MainActivity.this.cloudPassword = aValue;
					break;

				case R.id.txtUserName:
					MainActivity.this.cloudUserName = aValue;
					break;

				case R.id.txtDomain:
					MainActivity.this.httpServerDomain = aValue;
					break;
				}
			}
			
			@Override
			public void radioGroupChanged(int aId, int aCheckedId) {
				switch(aId) {
				case R.id.rdoDevice:
					EDeviceType newValue = null;
					
					RadioGroup rdoBaudrate = (RadioGroup)MainActivity.this.findViewById(R.id.rdoBaudrate);
					TextView lblBaudrate = (TextView)MainActivity.this.findViewById(R.id.lblBaudrate);
					CheckBox chkIgnoreCheckSum = (CheckBox)MainActivity.this.findViewById(R.id.chkIgnoreCheckSum);
					
					// RadioGroup reports -1 when the selection is cleared; EMIT shows the checksum
					// box, SI shows the baud rate choice, and a cleared group hides both.
					switch(aCheckedId) {
					case R.id.rdoDeviceEMIT:
						newValue = EDeviceType.EMIT;
						
						rdoBaudrate.setVisibility(View.GONE);
						lblBaudrate.setVisibility(View.GONE);
						chkIgnoreCheckSum.setVisibility(View.VISIBLE);
						break;
					
					case R.id.rdoDeviceSI:
						newValue = EDeviceType.SI;
						
						rdoBaudrate.setVisibility(View.VISIBLE);
						lblBaudrate.setVisibility(View.VISIBLE);
						chkIgnoreCheckSum.setVisibility(View.GONE);
						break;
						
					case -1:
						newValue = null;
						
						rdoBaudrate.setVisibility(View.GONE);
						lblBaudrate.setVisibility(View.GONE);
						chkIgnoreCheckSum.setVisibility(View.GONE);
						break;
					}
					
					// Only a non-null newValue is ever stored, so clearing the radio group leaves
					// the previous deviceType in place; for example deviceType SI and aCheckedId
					// -1 keeps SI.
					if(	(MainActivity.this.deviceType == null && newValue != null) ||
						(newValue != null && newValue != MainActivity.this.deviceType)) {
						MainActivity.this.deviceType = newValue;
					}
					break;
					
				case R.id.rdoBaudrate:
					switch(aCheckedId) {
					case R.id.rdoBaudrate38400:
						MainActivity.this.usbBaudrate = 38400;
						break;
					
					case R.id.rdoBaudrate4800:
						MainActivity.this.usbBaudrate = 4800;
						break;
						
					// A cleared baud rate group falls back to 38400, the same default loadConfig
					// and syncViewValue use.
					case -1:
						MainActivity.this.usbBaudrate = 38400;
						break;
					}
					break;
				}
			}
			
			@Override
			public void labelClicked(int aId) {
				switch(aId) {
				case R.id.lblActivityTitle:
					if(MainActivity.this.controlCondition != null && MainActivity.this.controlCondition == EControlCondition.CONNECTED) {
						String serverDomain = MainActivity.this.bluetoothService.getServerDomain();
						WebView pnlWebView = (WebView)MainActivity.this.findViewById(R.id.pnlWebView);
						// Same URL that syncControlCondition loads on entering CONNECTED: https,
						// the service's server domain, the card reader page and its waiting
						// parameter.
						pnlWebView.loadUrl("https://" + serverDomain + BluetoothService.PAGE_CARD_READER + "?" + BluetoothService.PAGE_CARD_READER_WAITING_PARAM);
					}
					break;
				}
			}
			
			@Override
			public void checkBoxClicked(int aId, boolean aChecked) {
				switch(aId) {
				case R.id.chkIgnoreCheckSum:
					MainActivity.this.ignoreChecksum = aChecked;
					break;
				}
			}
		};
		
		this.uiEventListner.listen(this, R.id.txtUserId);
		this.uiEventListner.listen(this, R.id.txtPassword);
		this.uiEventListner.listen(this, R.id.txtUserName);
		this.uiEventListner.listen(this, R.id.txtDomain);
		this.uiEventListner.listen(this, R.id.rdoDevice);
		this.uiEventListner.listen(this, R.id.rdoBaudrate);
		this.uiEventListner.listen(this, R.id.chkIgnoreCheckSum);
		
		OnItemSelectedListener onItemSelectedListener = new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> aAdapterview, View aView, int aPosition, long aId) {
				// The address is the text between the last '[' and the last ']' of the item label,
				// for example "Dev [AB]" gives "AB". The "---" item has no '[' and leaves null;
				// any exception while parsing also leaves null.
				String selectedAdapterAddress = null;
				try {
					String selectedString = ((TextView)aView).getText().toString();
					if(selectedString.lastIndexOf("[") >= 0) {
						selectedAdapterAddress = selectedString.substring(selectedString.lastIndexOf("[") + 1, selectedString.lastIndexOf("]"));
					}
				} catch(Exception e) {
					// ignore
				}
				
				int adapterValiableIndex = -1;
				
				Spinner spiner = (Spinner)aAdapterview;
				// Finds which slot of adapterAddress belongs to this spinner; a spinner not in
				// adapterAddressSpinnerId leaves the index at -1 and nothing is stored.
				for(int i = 0; i < adapterAddressSpinnerId.length; i ++) {
					if(adapterAddressSpinnerId[i] == spiner.getId()) {
						adapterValiableIndex = i;
						break;
					}
				}
				
				if(adapterValiableIndex != -1) {
					// Writes only on a real change; a null selection clears a previously stored
					// address.
					if(	(selectedAdapterAddress == null && MainActivity.this.adapterAddress[adapterValiableIndex] != null) ||
							(selectedAdapterAddress != null && !selectedAdapterAddress.equals(MainActivity.this.adapterAddress[adapterValiableIndex]))) {
								MainActivity.this.adapterAddress[adapterValiableIndex] = selectedAdapterAddress;
							}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> aAdapterview) {
			}
	    };
		
	    for(int i = 0; i < adapterAddressSpinnerId.length; i ++) {
			Spinner spinner = (Spinner)this.findViewById(adapterAddressSpinnerId[i]);
			spinner.setOnItemSelectedListener(onItemSelectedListener);
		}
	}
	
	private void syncViewValue() {
		// Muted so that setText and check below do not fire the callbacks and write back into the
		// fields.
		this.uiEventListner.setIgnoreEvent(true);
		
		EditText txtPassword = (EditText)this.findViewById(R.id.txtPassword);
		EditText txtUserId = (EditText)this.findViewById(R.id.txtUserId);
		EditText txtUserName = (EditText)this.findViewById(R.id.txtUserName);
		EditText txtDomainName = (EditText)this.findViewById(R.id.txtDomain);
		
		RadioGroup rdoDevice = (RadioGroup)this.findViewById(R.id.rdoDevice);
		RadioGroup rdoBaudrate = (RadioGroup)this.findViewById(R.id.rdoBaudrate);
		TextView lblBaudrate = (TextView)this.findViewById(R.id.lblBaudrate);
		CheckBox chkIgnoreCheckSum = (CheckBox)this.findViewById(R.id.chkIgnoreCheckSum);
		
		if(this.deviceType != null) {
			switch(this.deviceType) {
			case EMIT:
				rdoDevice.check(R.id.rdoDeviceEMIT);
				
				rdoBaudrate.setVisibility(View.GONE);
				lblBaudrate.setVisibility(View.GONE);
				chkIgnoreCheckSum.setVisibility(View.VISIBLE);
				break;
				
			case SI:
				rdoDevice.check(R.id.rdoDeviceSI);
				
				rdoBaudrate.setVisibility(View.VISIBLE);
				lblBaudrate.setVisibility(View.VISIBLE);
				chkIgnoreCheckSum.setVisibility(View.GONE);
				break;
			}
		} else {
			rdoBaudrate.setVisibility(View.GONE);
			lblBaudrate.setVisibility(View.GONE);
			chkIgnoreCheckSum.setVisibility(View.GONE);
		}
		
		txtUserId.setText(this.cloudUserId);
		txtPassword.setText(this.cloudPassword);
		txtUserName.setText(this.cloudUserName);
		txtDomainName.setText(this.httpServerDomain);
		
		// Any stored value other than 4800, including 0 or an unparsed number, is normalised to
		// 38400 so only the two offered rates remain.
		if(this.usbBaudrate == 4800) {
			rdoBaudrate.check(R.id.rdoBaudrate4800);
		} else {
			this.usbBaudrate = 38400;
			rdoBaudrate.check(R.id.rdoBaudrate38400);
		}
		
		TextView lblVersionName = (TextView)this.findViewById(R.id.lblVersionName);
        // getVersionName returns "" when the package info cannot be read.
        lblVersionName.setText("Ver." + getVersionName(this.getApplicationContext()));
		
		this.uiEventListner.setIgnoreEvent(false);
	}
	
	private void syncControlCondition() {
		// Unbound service gives NO_SERVICE; otherwise the connection status maps one to one onto
		// the condition.
		EControlCondition newControlCondition = null;
		
		if(this.bluetoothService == null) {
			newControlCondition = EControlCondition.NO_SERVICE;
		} else {
			EConnectionStatus connectionStatus = this.bluetoothService.getConnectionStatus();
			switch(connectionStatus) {
			case DISCONNECTED:
				newControlCondition = EControlCondition.DISCONNECTED;
				break;
	
			case CONNECTING:
				newControlCondition = EControlCondition.CONNECTING;
				break;
	
			case CONNECTED:
				newControlCondition = EControlCondition.CONNECTED;
				break;
			}
		}
		
		// Views are only touched when the condition changes, so repeated broadcasts with the same
		// status do not reload the web page.
		if(this.controlCondition == null || this.controlCondition != newControlCondition) {
			this.controlCondition = newControlCondition;
			
			this.uiEventListner.setIgnoreEvent(true);
			
			RadioButton rdoDeviceEmit = (RadioButton)this.findViewById(R.id.rdoDeviceEMIT);
			RadioButton rdoDeviceSI = (RadioButton)this.findViewById(R.id.rdoDeviceSI);
			
			EditText txtDomainName = (EditText)this.findViewById(R.id.txtDomain);
			EditText txtPassword = (EditText)this.findViewById(R.id.txtPassword);
			EditText txtUserName = (EditText)this.findViewById(R.id.txtUserName);
			
			RadioButton rdoBaudrate38400 = (RadioButton)this.findViewById(R.id.rdoBaudrate38400);
			RadioButton rdoBaudrate4800 = (RadioButton)this.findViewById(R.id.rdoBaudrate4800);
			
			ScrollView pnlScroll = (ScrollView)this.findViewById(R.id.pnlScroll);
			WebView pnlWebView = (WebView)this.findViewById(R.id.pnlWebView);
			
			boolean showWebView = false;
			boolean enableSetting = false;
			
			// Settings are editable only in DISCONNECTED; only CONNECTED shows the WebView, and
			// NO_SERVICE and CONNECTING show the form with settings locked.
			switch(this.controlCondition) {
			case NO_SERVICE:
				Log.i(TAG, "[syncControlCondition] no service");
				break;
				
			case DISCONNECTED:
				Log.i(TAG, "[syncControlCondition] disconnected");
				enableSetting = true;
				break;
				
			case CONNECTING:
				Log.i(TAG, "[syncControlCondition] connecting");
				break;
				
			case CONNECTED:
				Log.i(TAG, "[syncControlCondition] connected");
				showWebView = true;
				break;
			}
			
			this.syncMenuItem();
			
			if(showWebView) {
				pnlScroll.setVisibility(View.INVISIBLE);
				pnlWebView.setVisibility(View.VISIBLE);
				
				// The service's session cookie is placed in the WebView cookie store for the
				// server domain so the page request carries it; sync writes it out before the
				// load.
				String sessionCookie = this.bluetoothService.getSessionCookie();
				String serverDomain = this.bluetoothService.getServerDomain();
				
				if(sessionCookie != null) {
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.setCookie(serverDomain, sessionCookie);
					Log.i(TAG, "[syncControlCondition] set cookie " + serverDomain);
					
					CookieSyncManager.getInstance().sync();
				}

				pnlWebView.loadUrl(
					"https://"
					+ serverDomain
					+ BluetoothService.PAGE_CARD_READER
					+ "?"
					+ BluetoothService.PAGE_CARD_READER_WAITING_PARAM
					);
			} else {
				pnlScroll.setVisibility(View.VISIBLE);
				pnlWebView.setVisibility(View.INVISIBLE);
			}
			
			// Same flag for all settings controls and every adapter spinner below.
			rdoDeviceEmit.setEnabled(enableSetting);
			rdoDeviceSI.setEnabled(enableSetting);
			txtDomainName.setEnabled(enableSetting);
			txtPassword.setEnabled(enableSetting);
			txtUserName.setEnabled(enableSetting);
			rdoBaudrate38400.setEnabled(enableSetting);
			rdoBaudrate4800.setEnabled(enableSetting);
			
			for(int i = 0; i < adapterAddressSpinnerId.length; i ++) {
				Spinner spinner = (Spinner)this.findViewById(adapterAddressSpinnerId[i]);
				spinner.setEnabled(enableSetting);
			}
			
			this.uiEventListner.setIgnoreEvent(false);
		}
	}
	
	private void syncMenuItem() {
		// Either this runs from syncControlCondition after the menu exists, or onCreateOptionsMenu
		// calls it once the condition is known; whichever comes last applies the state.
		if(controlCondition != null && menu != null) {
			MenuItem mnuCommand = this.menu.findItem(R.id.mnuCommand);
			MenuItem mnuShowLog = this.menu.findItem(R.id.mnuShowLog);
			
			switch(controlCondition) {
			case NO_SERVICE:
				mnuCommand.setEnabled(false);
				mnuShowLog.setEnabled(false);
				break;
			case CONNECTING:
				mnuCommand.setEnabled(false);
				mnuShowLog.setEnabled(false);
				break;
			case DISCONNECTED:
				mnuCommand.setEnabled(true);
				mnuCommand.setTitle(R.string.button_start);
				mnuShowLog.setEnabled(true);
				break;
			case CONNECTED:
				mnuCommand.setEnabled(true);
				mnuCommand.setTitle(R.string.button_stop);
				// The log entry is enabled only while disconnected.
				mnuShowLog.setEnabled(false);
				break;
			}
		}
	}
	
	private void bindResource() {
		// The null checks make this safe to call on every resume; unbindResource clears these
		// fields so the next resume binds and registers again.
		if(this.bluetoothServiceConnection == null) {
			this.bluetoothServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName aName, IBinder aService) {
					Log.i(TAG, "[bluetoothServiceConnection] onServiceConnected");
					
					// Assumes the binder returned by BluetoothService is its
					// BluetoothServiceBinder.
					MainActivity.this.bluetoothService = ((BluetoothService.BluetoothServiceBinder)aService).getService();
					
					// The condition is synced again now that the real connection status can be
					// read.
					MainActivity.this.syncControlCondition();
				}

				@Override
				public void onServiceDisconnected(ComponentName aName) {
					Log.i(TAG, "[bluetoothServiceConnection] onServiceDisconnected");
					
					MainActivity.this.bluetoothService = null;
				}
			};
			Log.i(TAG, "[bindResource] bluetoothServiceConnection");
			
			Intent intent = new Intent(getApplicationContext(), BluetoothService.class);
			this.bindService(intent, this.bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if(this.bluetoothServiceReceiver == null) {
			this.bluetoothServiceReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context aContext, Intent aIntent) {
					String action = aIntent.getAction();
					  
					// Each status broadcast shows a toast and re-syncs; the sync has no view
					// effect when the condition did not change.
					if (action.equals(BluetoothService.ACTION_CONNECTING)) {
						Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.toast_connecting), Toast.LENGTH_SHORT).show();
						MainActivity.this.syncControlCondition();
				    } else if (action.equals(BluetoothService.ACTION_CONNECTED)) {
				    	// The event name is read from the service, which is expected to be bound
				    	// once a connected broadcast arrives.
				    	Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.toast_connected) + " : " + MainActivity.this.bluetoothService.getEventName(), Toast.LENGTH_SHORT).show();
						MainActivity.this.syncControlCondition();
			    	} else if (action.equals(BluetoothService.ACTION_DISCONNECTED)) {
				    	Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.toast_disconnected), Toast.LENGTH_SHORT).show();
						MainActivity.this.syncControlCondition();
			    	} else if (action.equals(BluetoothService.ACTION_CONNECTION_FAILED)) {
			    		Bundle extras = aIntent.getExtras();
			    		String message = extras.getString(BluetoothService.PARAM_KEY_ERROR_MESSAGE);
			    		if(message != null) {
			    			Toast.makeText(MainActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			    		}
			    		MainActivity.this.syncControlCondition();
			    	} else if (action.equals(BluetoothService.ACTION_SERVER_RECEIVED)) {
			    		Bundle extras = aIntent.getExtras();
			    		// The card object id is URL-encoded into the show parameter, and the
			    		// service's event id is appended as eventId, so the page shows the card
			    		// just received.
			    		String cardObjectId = extras.getString(BluetoothService.PARAM_KEY_CARD_OBJECT_ID);
			    		WebView pnlWebView = (WebView)MainActivity.this.findViewById(R.id.pnlWebView);
			    		String serverDomain = MainActivity.this.bluetoothService.getServerDomain();
			    		pnlWebView.loadUrl(
			    				"https://"
			    				+ serverDomain
			    				+ BluetoothService.PAGE_CARD_READER
			    				+ "?"
			    				+ "show="
			    				+ Uri.encode(cardObjectId)
			    				+ "&eventId="
			    				+ MainActivity.this.bluetoothService.getEventId()
			    				);
			    	}
				}
			};
			Log.i(TAG, "[bindResource] bluetoothServiceReceiver");

			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothService.ACTION_CONNECTING);
			filter.addAction(BluetoothService.ACTION_CONNECTION_FAILED);
			filter.addAction(BluetoothService.ACTION_CONNECTED);
			filter.addAction(BluetoothService.ACTION_DISCONNECTED);
			filter.addAction(BluetoothService.ACTION_SERVER_RECEIVED);
			this.registerReceiver(this.bluetoothServiceReceiver, filter);
		}
		
		// Registered once per activity instance and kept across pauses; only onDestroy unregisters
		// it.
		if(this.usbPermissionReceiver == null) {
			this.usbPermissionReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	                String action = intent.getAction();
	                if (ACTION_USB_PERMISSION.equals(action)) {
	                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

	                    if (device != null) {
	                    	// Grant or denial is stored, and either way the device counts as asked
	                    	// and is skipped by later checks.
	                    	if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                    		MainActivity.this.permittedUsbDeviceMap.put(device.getDeviceName(), true);
	                    		Log.i(TAG, "[usbPermissionReceiver] permitted " + device.getDeviceName());
	                    	} else {
	                    		MainActivity.this.permittedUsbDeviceMap.put(device.getDeviceName(), false);
	                    		Log.i(TAG, "[usbPermissionReceiver] not permitted " + device.getDeviceName());
	                    	}
	                    }
	                    
	                    // Continues the chain: the next device without an answer is asked, or the
	                    // USB step completes and the spinner is filled.
	                    MainActivity.this.checkDevices();
	                }
	            }
	        };
	        
			Log.i(TAG, "[bindResource] usbPermissionReceiver");
	        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
	        this.registerReceiver(this.usbPermissionReceiver, filter);
		}
	}
	
	private void unbindResource() {
		if(this.bluetoothServiceConnection != null) {
			// unbindService throws when the connection is not bound, so the error is logged and
			// the field is still cleared.
			try {
				Log.i(TAG, "[unbindResource] bluetoothServiceConnection");
				this.unbindService(this.bluetoothServiceConnection);
			} catch(RuntimeException re) {
				Log.e(TAG, "cannot unbind bluetoothServiceConnection", re);
			}
			// Cleared even on failure so bindResource creates a fresh connection next time.
			this.bluetoothServiceConnection = null;
		}

		if(this.bluetoothServiceReceiver != null) {
			try {
				Log.i(TAG, "[unbindResource] bluetoothServiceReceiver");
				this.unregisterReceiver(this.bluetoothServiceReceiver);
			} catch(RuntimeException re) {
				Log.e(TAG, "cannot unregister bluetoothServiceReceiver", re);
			}
			this.bluetoothServiceReceiver = null;
		}
	}
	
	/**
	 * Each call advances one step: the Bluetooth step marks itself done and re-enters, the USB
	 * step either asks for one device and returns or marks USB done, and the spinner is filled
	 * once both are done. Example with two unasked USB devices: Bluetooth done, request for the
	 * first, receiver calls back, request for the second, receiver calls back, both known,
	 * usbAdapterChecked true, spinner filled.
	 */
	private void checkDevices() {
		Log.i(TAG, "[checkDevices] start");
		
		if(!this.bluetoothAdapterChecked) {
			this.checkBluetoothPermision();
		} else {
			this.checkUsbPermission();
		}
		
		if(this.bluetoothAdapterChecked && this.usbAdapterChecked) {
			this.prepareAdapterComboBox();
		}
		
		Log.i(TAG, "[checkDevices] finish");
	}
	
	private void checkBluetoothPermision() {
		Log.i(TAG, "[checkBluetoothPermision] start");
		
		// Both branches mark Bluetooth as checked and re-enter checkDevices, which then goes to
		// the USB step.
		if(!this.bluetoothAdapterChecked && this.bluetoothAdapter != null && !this.bluetoothAdapter.isEnabled()) {
			Log.i(TAG, "[checkBluetoothPermision] finish bluetooth is not enabled.");
			
			this.bluetoothAdapterChecked = true;
			this.checkDevices();
		} else {
			Log.i(TAG, "[checkBluetoothPermision] finish bluetooth is enabled.");
			
			this.bluetoothAdapterChecked = true;
			this.checkDevices();
		}
	}
	
	private void checkUsbPermission() {
		Log.i(TAG, "[checkUsbPermission] start");
		boolean ret = true;
		
		UsbManager usbManager = (UsbManager)this.getSystemService(Context.USB_SERVICE);
		// The connected USB serial devices are enumerated afresh on every call.
		List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
		
		if(this.permittedUsbDeviceMap == null) {
			this.permittedUsbDeviceMap = new HashMap<String, Boolean>();
		}
		
		for (UsbSerialDriver driver : availableDrivers) {
			UsbDevice device = driver.getDevice();
			String deviceName = device.getDeviceName();
			
			// Devices already in the map were asked before and are skipped.
			boolean checked = this.permittedUsbDeviceMap.containsKey(deviceName);
			if(checked) {
				continue;
			}
			
			ret = false;
			
			this.waitForUsbPermission = true;
			
			// Only one permission dialog is requested per call; the break returns at once and the
			// broadcast answer drives the next call.
			PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
			usbManager.requestPermission(device, permissionIntent);
			
			Log.i(TAG, "[checkUsbPermission] return false cause = " + deviceName);
			break;
		}
		
		// Reached with ret still true only when no unasked device remains, which includes the case
		// of no USB device at all.
		if(ret) {
			this.usbAdapterChecked = true;
			Log.i(TAG, "[checkUsbPermission] return true");
		}
	}
	
	private void prepareAdapterComboBox() {
		Log.i(TAG, "[prepareAdapterComboBox] start");
		
		// -1 marks a slot whose stored address is not among the listed devices.
		int[] selection = new int[this.adapterAddress.length];
		for(int i = 0; i < this.adapterAddress.length; i ++) {
			selection[i] = -1;
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Add empty item
        adapter.add("---");
        
        // Add bluetooth item
        Set<BluetoothDevice> btDeviceSet = null;
        
        // Paired devices are listed only when an adapter exists and is enabled.
        if(this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()) {
        	btDeviceSet = this.bluetoothAdapter.getBondedDevices();
        }
        
        if(btDeviceSet != null) {
	        for(BluetoothDevice btDevice : btDeviceSet){
	        	String address = btDevice.getAddress(); 
	        	adapter.add(btDevice.getName() + " [" + address + "]");
	        	for(int i = 0; i < this.adapterAddress.length; i ++) {
	        		if(this.adapterAddress[i] != null && this.adapterAddress[i].equals(address)) {
	        			// The item just added sits at count minus one; for example after "---" and
	        			// one paired device the count is 2, so the match is position 1.
	        			selection[i] = adapter.getCount() - 1;
	        		}
	        	}
	        }
        }
        
        // Add usb items
        if(this.permittedUsbDeviceMap != null) {
        	UsbManager usbManager = (UsbManager)this.getSystemService(Context.USB_SERVICE);
        	List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        	for (UsbSerialDriver driver : availableDrivers) {
    			String deviceName = driver.getDevice().getDeviceName();
    			// Only USB devices the user granted are listed; denied ones stay in the map but
    			// are not shown.
    			if(	this.permittedUsbDeviceMap.containsKey(deviceName) &&
    				this.permittedUsbDeviceMap.get(deviceName)) {
    				adapter.add(this.getString(R.string.usb_device) + " [" + deviceName + "]");
    				
    				for(int i = 0; i < this.adapterAddress.length; i ++) {
    	        		if(this.adapterAddress[i] != null && this.adapterAddress[i].equals(deviceName)) {
    	        			selection[i] = adapter.getCount() - 1;
    	        		}
    	        	}
    			}
    		}
        }
        
        // sync item
        for(int i = 0; i < adapterAddressSpinnerId.length; i ++) {
        	Spinner spinner = (Spinner)this.findViewById(adapterAddressSpinnerId[i]);
        	// All spinners share one adapter instance with the same item list.
        	spinner.setAdapter(adapter);
        	
        	if(selection[i] != -1) {
        		spinner.setSelection(selection[i]);
        	} else {
        		// A stored address that no longer appears in the list is cleared, so the next
        		// saveConfig drops it.
        		this.adapterAddress[i] = "";
        	}
        }
        
        Log.i(TAG, "[prepareAdapterComboBox] finish");
	}
	
	private void loadConfig() {
        
        // Defaults are set first and replaced by whatever lines the file contains.
        this.usbBaudrate = 38400;
        
        // Domain used when the file has no HTTP_SERVER_DOMAIN line or does not exist.
        this.httpServerDomain = "server.example";
        
        try {
        	FileInputStream in = this.openFileInput(CONFIG_FILE_NAME);
        	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        	
        	int adapterAddressSize = 0;
        	
        	String line = null;
        	
        	while((line = reader.readLine()) != null) {
        		// Split at the first '=', so a value may itself contain '='; lines without '=' are
        		// skipped.
        		int sepPos = line.indexOf("=");
        		if(sepPos >= 0) {
        			try {
		        		// An unknown key or an unknown DEVICE_TYPE value throws
		        		// IllegalArgumentException, which the per-line catch logs so only that
		        		// line is skipped.
		        		EConfigKey key = EConfigKey.valueOf(line.substring(0, sepPos).trim());
		        		String value = line.substring(sepPos + 1).trim();
		        		
		        		// The password value is masked in the log output.
		        		Log.i(TAG, "[loadConfig] " + key.name() + " = " + (key == EConfigKey.CLOUD_PASSWORD ? "****" : value));
		        		
		        		switch(key) {
				        case DEVICE_TYPE:
				        	this.deviceType = EDeviceType.valueOf(value);
				            break;
		
				        case ADAPTER_ADDRESS:
				        	// ADAPTER_ADDRESS lines fill the slots in file order; lines beyond the
				        	// array length are dropped.
				        	if(adapterAddressSize < this.adapterAddress.length) {
				        		this.adapterAddress[adapterAddressSize] = value;
				        		adapterAddressSize ++;
				        	}
				        	break;
		
				        case HTTP_SERVER_DOMAIN:
				        	this.httpServerDomain = value;
				            break;
		        	        	
				        case CLOUD_USER_ID:
				        	this.cloudUserId = value;
				            break;
		        	        	
				        case CLOUD_PASSWORD:
				        	this.cloudPassword = value;
				            break;
		        	        	
				        case CLOUD_USER_NAME:
				        	this.cloudUserName = value;
				            break;
		        	        	
				        case USB_BAUDRATE:
				        	try {
				        		// A non-numeric value falls back to the 38400 default.
				        		this.usbBaudrate = Integer.parseInt(value);
				        	} catch(Exception e) {
				        		this.usbBaudrate = 38400;
				        	}
				            break;
		
		        	    default:
		        	        break;
		        		}
        			} catch(Exception e) {
        				e.printStackTrace();
        			}
        		} 
        	}
        	reader.close();
        } catch (FileNotFoundException e) {
        	Log.i(TAG, "[loadConfig] FileNotFound");
        	// Not Found file is okay > do nothing. 
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Rewrites the whole file in the key=value format loadConfig reads; a null deviceType and
	 * empty adapter addresses are left out, and ignoreChecksum is never written.
	 */
	private synchronized void saveConfig() {
		Log.i(TAG, "[saveConfig]");
		
		BufferedWriter writer = null; 
        try {
        	// MODE_PRIVATE replaces any existing content instead of appending.
        	FileOutputStream out = this.openFileOutput(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        	writer = new BufferedWriter(new OutputStreamWriter(out));
        	
        	if(this.deviceType != null) {
        		writer.write(EConfigKey.DEVICE_TYPE.name() + "=" + deviceType.name() + "\n");
        	}
        	
        	for(int i = 0; i < this.adapterAddress.length; i ++) {
        		if(this.adapterAddress[i] != null && !this.adapterAddress[i].equals("")) {
        			writer.write(EConfigKey.ADAPTER_ADDRESS.name() + "=" + adapterAddress[i] + "\n");
        		}
        	}
        	
        	writer.write(EConfigKey.HTTP_SERVER_DOMAIN.name() + "=" + this.httpServerDomain + "\n");
        	writer.write(EConfigKey.CLOUD_USER_ID.name() + "=" + this.cloudUserId + "\n");
        	writer.write(EConfigKey.CLOUD_PASSWORD.name() + "=" + this.cloudPassword + "\n");
        	writer.write(EConfigKey.CLOUD_USER_NAME.name() + "=" + this.cloudUserName + "\n");
        	writer.write(EConfigKey.USB_BAUDRATE.name() + "=" + this.usbBaudrate + "\n");
        	
        	writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	// The writer is closed in finally so the file handle is released even when a write
        	// fails.
        	try {
        		if(writer != null) {
        			writer.close();
        		}
			} catch (IOException e) {
	            e.printStackTrace();
			}
        }
	}
	
	/**
	 * Reads the version name from the app's own package info and returns "" if the package lookup
	 * fails.
	 */
	public static String getVersionName(Context aContext) {
        PackageManager pm = aContext.getPackageManager();
        String ret = "";
        try{
            PackageInfo packageInfo = pm.getPackageInfo(aContext.getPackageName(),0);
            ret = packageInfo.versionName;
        } catch(PackageManager.NameNotFoundException e){
            // do nothing
        }
        
        return ret;
    }
}
