package dalvenex.android.cardreader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import alnevel.util.Pair;

import dalvenex.android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bound and started service: clients get the instance through BluetoothServiceBinder to
 * configure it and read its state, and receive events only as broadcasts with the ACTION_ keys
 * below.
 */
public class BluetoothService extends Service {
	
	/**
	 * Daily files are named prefix + yyyyMMdd + suffix; deleteOldLog and getCardReadingLogDateList
	 * take exactly the eight characters after the prefix as the date, so these prefixes must not
	 * change without changing that parsing.
	 */
	public static final String LOG_FILE_PRIFIX = "Mulka2CardReader_";
	public static final String LOG_FILE_SUFFIX = ".txt";
	public static final String DATA_FILE_PRIFIX = "CardData_";
	public static final String DATA_FILE_SUFFIX = ".txt";
	
	private static final String TAG = LOG_FILE_PRIFIX + "Service";
	
	/**
	 * Actions broadcast by this service; its own receiver registered in onCreate listens for some
	 * of them too, so every event both reaches any activity and updates the toast and
	 * notification.
	 */
	public static final String ACTION_CONNECTED = "BT_CONNECTED";
	public static final String ACTION_DISCONNECTED = "BT_DISCONNECTED";
	public static final String ACTION_CONNECTING = "BT_CONNECTING";
	public static final String ACTION_CONNECTION_FAILED = "BT_CONNECTION_FAILED";
	public static final String ACTION_COMM_ERROR = "BT_COMM_ERROR";
	public static final String ACTION_CARD_RECEIVING = "BT_CARD_RECEIVING";
	public static final String ACTION_CARD_RECEIVED = "BT_CARD_RECEIVED";
	public static final String ACTION_SERVER_RECEIVED = "BT_SERVER_RECEIVED";
	public static final String ACTION_SERVER_RECEIVED_PENDING = "BT_SERVER_RECEIVED_PENDING";
	public static final String PARAM_KEY_ERROR_MESSAGE = "ERROR_MESSAGE";      // for ACTION_COMM_ERROR, ACTION_CONNECTION_FAILED
	public static final String PARAM_KEY_CARD_NUMBER = "CARD_NUMBER";          // for ACTION_CARD_RECEIVED, ACTION_SERVER_RECEIVED,
	                                                                           // ACTION_CARD_RECEIVING, ACTION_SERVER_RECEIVED_PENDING
	public static final String PARAM_KEY_CARD_COMMAND_STRING = "CARD_COMMAND_STRING";
	public static final String PARAM_KEY_CARD_OBJECT_ID = "CARD_OBJECT_ID";            // for ACTION_SERVER_RECEIVED
	public static final String PARAM_KEY_ORIGINAL_CARD_OBJECT_ID = "ORIGINAL_CARD_OBJECT_ID";  // for ACTION_SERVER_RECEIVED_PENDING
	public static final String PARAM_KEY_START_NUMBER = "START_NUMBER";        // for ACTION_SERVER_RECEIVED
	public static final String PARAM_KEY_RUNNER_NAME = "RUNNER_NAME";          // for ACTION_SERVER_RECEIVED
	public static final String PARAM_KEY_CHECK_RESULT = "CHECK_RESULT";        // for ACTION_SERVER_RECEIVED
	public static final String PARAM_KEY_DATA_BLOCK_NUMBER = "DATA_BLOCK_NUMBER";  // for ACTION_CARD_RECEIVING
	/**
	 * Prefix of the object id built for EMIT cards in checkEmitRingBuffer; SI object ids come from
	 * SiCardData.buildObjectId instead.
	 */
	public static final String OBJECT_ID_CARD_DATA = "CARD_";
	
	/**
	 * Moves DISCONNECTED to CONNECTING in connect, CONNECTING to CONNECTED in ControlThread once
	 * all devices are open, and back to DISCONNECTED on failure or stop; changeConnectionStatus
	 * ignores a change to the current value.
	 */
	public enum EConnectionStatus{
		DISCONNECTED,
		CONNECTING,
		CONNECTED;
	}
	
	/**
	 * Page paths appended to serverDomain by CloudRequest; CloudRequestListener branches on the
	 * page and command to decide how to read the JSON reply.
	 */
	public static final String PAGE_LOGIN = "/cloud/index.jsp";
	public static final String PAGE_CARD_READER = "/cloud/tool/card-reader-monitor.jsp";
	
	public static final String PAGE_CARD_READER_WAITING_PARAM = "waiting=true";
	
	/**
	 * Service record UUID passed to createInsecureRfcommSocketToServiceRecord for every Bluetooth
	 * reader.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Milliseconds for each USB serial read and write; a read that times out returns 0 bytes,
	 * which lets CommThread loop and notice a disconnect request.
	 */
	private static final int USB_SERIAL_TIMEOUT = 1000;
	
	/**
	 * Shared by startForeground and changeNotification, so each progress message replaces the
	 * foreground notification instead of adding another one.
	 */
	private static final int NOTIFICATION_ID = 1;
	
	/**
	 * An entry containing '/' is matched against USB device names, any other entry against bonded
	 * Bluetooth addresses; the list order fixes each device's index in ControlThread.
	 */
	private List<String> adapterAddressList;
	private String serverDomain;
	private String cloudUserId;
	private String cloudPassword;
	private String cloudUserName;
	private boolean ignoreChecksum;
	private EDeviceType deviceType;
	private int usbBaudrate;
	private String appVersion;
	private String eventId;
	private String eventName;
	/**
	 * Last Set-Cookie value seen on any response; sent on every later request, so all requests
	 * share one login session.
	 */
	private String sessionCookie;
	/**
	 * Today's data file name, fixed once in loadCardReadingLog when the service is created;
	 * appendCardDataLog always writes to it.
	 */
	private String cardDataFileName;
	/**
	 * Today's reads in arrival order; cardDataMap indexes the same objects by cardObjectId to drop
	 * duplicates, and both are only changed while holding the cardDataMap monitor.
	 */
	private List<CardData> cardDataList;
	private Map<String, CardData> cardDataMap;
	private BluetoothAdapter bluetoothAdapter;
	private PrintWriter logWriter;
	private RequestQueue requestQueue;
	/**
	 * Partial SIAC radio transfers keyed by card number, filled by every CommThread and expired by
	 * ControlThread, so every access synchronizes on this map.
	 */
	private Map<Integer, SiacRadioReceivedData> siacRadioBuffer;
	
	/**
	 * Set by tryStopService and polled by ControlThread every two seconds; startControlThread
	 * clears it when a new ControlThread begins.
	 */
	private boolean stopServiceRequested = false;
	private EConnectionStatus connectionStatus = EConnectionStatus.DISCONNECTED;
	
	/**
	 * Partial wake lock acquired once in onCreate and released in onDestroy, keeping the CPU
	 * running so reader threads keep working with the screen off.
	 */
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * deleteOldLog runs before makeLogWriter, so deletions it reports go only to Log and not to
	 * the log file.
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Delete old log
		deleteOldLog();
		
		if(logWriter == null){
            logWriter = makeLogWriter();
        }
		
		if(requestQueue == null){
			requestQueue = Volley.newRequestQueue(this);
		}
		
		if(bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    }
		
		// The receiver is registered once per service instance and removed in onDestroy; it reacts
		// to this service's own broadcasts and wraps each branch in a try because missing extras
		// throw.
		if(bluetoothServiceReceiver == null){
			
			bluetoothServiceReceiver = new BroadcastReceiver() {
				// Kept so each short toast cancels the one before it; without this, toasts for
				// successive blocks of one card would queue up and lag behind the reader.
				private Toast lastToast;
				
				@Override
				public void onReceive(Context aContext, Intent aIntent) {
					
					String action = aIntent.getAction();
					
					try{
						if(action.equals(ACTION_COMM_ERROR)){
			    	    	String message = aIntent.getExtras().getString(PARAM_KEY_ERROR_MESSAGE);
			    	    	if(message != null){
			    	    	    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			    	    	    changeNotification(message);
			    	    	}
			    	    }else if(action.equals(ACTION_CARD_RECEIVING)){
			    	    	int cardNumber = aIntent.getExtras().getInt(PARAM_KEY_CARD_NUMBER);
			    	    	// getInt returns 0 when the key is missing, so an intent without a
			    	    	// card number shows nothing.
			    	    	if (cardNumber > 0){
			    	    		String message;
			    	    		// Block numbers are present only for multi-block SI reads and SIAC
			    	    		// fragments; for example card 123456 at block 2 shows the reading
			    	    		// text followed by " : 123456 [2]".
			    	    		if(aIntent.getExtras().containsKey(PARAM_KEY_DATA_BLOCK_NUMBER)){
			    	    			message = getString(R.string.message_card_reading) + " : " + Integer.toString(cardNumber) + " [" + aIntent.getExtras().getInt(PARAM_KEY_DATA_BLOCK_NUMBER) + "]";
			    	    		}else{
			    	    			message = getString(R.string.message_card_reading) + " : " + Integer.toString(cardNumber);
			    	    		}
			    	    		showToast(message);
			    	    	    changeNotification(message);
			    	    	}
			    	    }else if(action.equals(ACTION_CARD_RECEIVED)){
			    	    	int cardNumber = aIntent.getExtras().getInt(PARAM_KEY_CARD_NUMBER);
			    	    	if (cardNumber > 0){
			    	    		String message = getString(R.string.message_card_sending) + " : " + Integer.toString(cardNumber);
			    	    		showToast(message);
			    	    	    changeNotification(message);
			    	    	}
			    	    }else if(action.equals(ACTION_SERVER_RECEIVED)){
			    	    	String startNumber = aIntent.getExtras().getString(PARAM_KEY_START_NUMBER);
			    	    	String runnerName = aIntent.getExtras().getString(PARAM_KEY_RUNNER_NAME);
			    	    	String result = aIntent.getExtras().getString(PARAM_KEY_CHECK_RESULT);
			    	    	String message;
			    	    	// An empty start number shows only the result text, otherwise the
			    	    	// message is "(start number) runner name : result".
			    	    	if(startNumber.equals("")){
			    	    		message = result;
			    	    	}else{
			    	    		message = "(" + startNumber + ") " + runnerName + " : " + result;
			    	    	}
			    	    	showToast(message);
			    	    	changeNotification(message);
			    	    }
					}catch(Exception e){
						writeLog(e.getMessage(), e);
					}
	    	    }
				
				// synchronized on the receiver so cancel and replace of lastToast happen together.
				private synchronized void showToast(String aMessage){
				    if(lastToast != null){
				        lastToast.cancel();
				    }
                    lastToast = Toast.makeText(getApplicationContext(), aMessage, Toast.LENGTH_SHORT);
                    lastToast.show();
				}
	        };
		        
	        // ACTION_SERVER_RECEIVED_PENDING is included in the filter even though onReceive has
	        // no branch for it.
	        IntentFilter filter = new IntentFilter();
		    filter.addAction(ACTION_COMM_ERROR);
		    filter.addAction(ACTION_CARD_RECEIVING);
		    filter.addAction(ACTION_CARD_RECEIVED);
		    filter.addAction(ACTION_SERVER_RECEIVED);
		    filter.addAction(ACTION_SERVER_RECEIVED_PENDING);
		    
		    registerReceiver(bluetoothServiceReceiver, filter);
		}
		
		// Must run before any CommThread starts, because raiseCardRead synchronizes on cardDataMap
		// and appendCardDataLog needs cardDataFileName.
		loadCardReadingLog();
		
		// The null check stops a second acquire, since onCreate runs once per instance and the
		// lock is released only in onDestroy.
		if(wakeLock == null){
			PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Mulka2CardReader_Service");
			wakeLock.acquire();
			
			writeLog("[onCreate] wakeLock.acquire");
		}
	}
	
	/**
	 * Stores the reader and login settings used by the next connect and ControlThread; the
	 * password is kept but never written to the log.
	 */
	public void setCondition(EDeviceType aDeviceType,
	                         List<String> aAdapterAddressList,
	                         String aHttpServerDomain,
	                         String aCloudUserId,
	                         String aControlPassword,
	                         String aUserName,
	                         int aUsbBaudrate,
	                         boolean aIgnoreChecksum){
		
		deviceType = aDeviceType;
		adapterAddressList = aAdapterAddressList;
		serverDomain = aHttpServerDomain;
		cloudUserId = aCloudUserId;
		cloudPassword = aControlPassword;
		cloudUserName = aUserName;
		usbBaudrate = aUsbBaudrate;
		ignoreChecksum = aIgnoreChecksum;
		// The version name goes into every request body as appVersion.
		appVersion = getVersionName(getApplicationContext());
		
		// Calls name() on the device type, so a null type throws here.
		writeLog("[setCondition] deviceType = " + aDeviceType.name());
		writeLog("[setCondition] httpServerDomain = " + serverDomain);
		writeLog("[setCondition] cloudUserId = " + cloudUserId);
		writeLog("[setCondition] cloudUserName = " + cloudUserName);
		writeLog("[setCondition] ignoreChecksum = " + ignoreChecksum);
	}
	
	/**
	 * Every start command tries to connect; connect only shows a toast when the status is not
	 * DISCONNECTED, so repeated starts do not open a second session.
	 */
	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		
		writeLog("[onStartCommand]");
		
		connect();
		
		// The system does not recreate the service after killing it, so a new connection needs a
		// new start command and a new setCondition.
		return START_NOT_STICKY;
	}
	
	/**
	 * Teardown order: network first so no reply is delivered into a half-destroyed service, then
	 * the receiver, the wake lock and finally the log writer, which still records the wake lock
	 * release.
	 */
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// After this, sendCloudServer silently drops requests because requestQueue is null.
		if(requestQueue != null){
			requestQueue.stop();
			requestQueue = null;
		}
		
		if(bluetoothServiceReceiver != null){
			try{
				Log.i(TAG, "[onDestroy] unregisterReceiver bluetoothServiceReceiver");
				unregisterReceiver(bluetoothServiceReceiver);
			}catch (RuntimeException re){
				Log.e(TAG, "cannot unregister bluetoothServiceReceiver", re);
			}
			bluetoothServiceReceiver = null;
		}
		
		if(wakeLock != null){
			writeLog("[onDestroy] wakeLock.release");
			wakeLock.release();
			wakeLock = null;
		}
		
		// Flushes the 4096-character buffer so the last lines reach the file; writeLog afterwards
		// only goes to Log.
		if (logWriter != null){
			logWriter.flush();
			logWriter.close();
			logWriter = null;
        }
	}
	
	/**
	 * One binder for all clients; it only hands out this service instance.
	 */
	private final IBinder binder = new BluetoothServiceBinder(); 

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent aIntent){
		return super.onUnbind(aIntent);
	}
	
	/**
	 * Bound clients call getService to reach setCondition, tryStopService and the getters directly
	 * on the service object.
	 */
	public class BluetoothServiceBinder extends Binder{
		BluetoothService getService() {
            return BluetoothService.this;
        }
	}
	
	/**
	 * Returns true when a login request was queued; the status stays CONNECTING until the login
	 * reply either starts ControlThread or moves to DISCONNECTED.
	 */
	private boolean connect(){
		boolean bRet = false;
		
		if(connectionStatus != EConnectionStatus.DISCONNECTED){
			
			writeLog("[connect] current status is " + connectionStatus.name());
			Toast.makeText(getApplicationContext(), "Current status is " + connectionStatus.name(), Toast.LENGTH_SHORT).show();
			
		}else{
			
			// The status changes before the request is sent, so CloudRequestListener sees
			// CONNECTING and treats its reply as the first login rather than a re-login.
			changeConnectionStatus(EConnectionStatus.CONNECTING, null);
			
			// Log in to Mulka cloud server
			Map<String, String> param = new HashMap<String, String>();
			param.put("id", cloudUserId);
			param.put("password", cloudPassword);
			param.put("personName", cloudUserName);
			sendCloudServer(new CloudRequestParam(PAGE_LOGIN, "login", param, false));
			
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Does not stop anything itself: it only raises the flag and returns true, and the running
	 * ControlThread disconnects the readers and moves to DISCONNECTED within about two seconds,
	 * which logs out and calls stopSelf.
	 */
	public boolean tryStopService(){
		boolean requestStopping = false;
		
		if(connectionStatus == EConnectionStatus.DISCONNECTED){
			Toast.makeText(getApplicationContext(), "Current status is " + connectionStatus.name(), Toast.LENGTH_SHORT).show();
			writeLog("[tryStopService] current status is " + connectionStatus.name());
		}else{
			stopServiceRequested = true;
			writeLog("[tryStopService] stopServiceRequested -> true");
			requestStopping = true;
		}
		
		return requestStopping;
	}
	
	/**
	 * Called from the main thread and from ControlThread; the early return for an unchanged status
	 * keeps DISCONNECTED from logging out or calling stopSelf twice.
	 */
	private void changeConnectionStatus(EConnectionStatus aNewStatus, String aErrorMessage){
		
		if(connectionStatus == aNewStatus) return;
		
		EConnectionStatus oldStatus = connectionStatus;
		connectionStatus = aNewStatus;
		
		writeLog("[changeConnectionStatus] " + oldStatus.name() + " -> " + connectionStatus.name());
		
		switch(connectionStatus){
		case DISCONNECTED:
			// Leaving CONNECTING means login or device opening failed: there is no session to log
			// out, so it only broadcasts the failure with its message and stops the service.
			if (oldStatus == EConnectionStatus.CONNECTING){
				Intent intent = new Intent(ACTION_CONNECTION_FAILED);
				intent.putExtra(PARAM_KEY_ERROR_MESSAGE, aErrorMessage);
				sendBroadcast(intent);
				
				cancelNotification();
				writeLog("[changeConnectionStatus] stopSelf");
				stopSelf();
			}
			else{
				// Log out from Mulka cloud server
				Map<String, String> param = new HashMap<String, String>();
				// Leaving CONNECTED sends a logout without retry, drops foreground state,
				// broadcasts the disconnect and stops the service.
				sendCloudServer(new CloudRequestParam(PAGE_LOGIN, "logout", param, false));
				
				stopForeground(true);
				cancelNotification();
				writeLog("[changeConnectionStatus] notification stopForeground");
				
				sendBroadcast(new Intent(ACTION_DISCONNECTED));
				
				writeLog("[changeConnectionStatus] stopSelf");
				stopSelf();
			}
			break;
		case CONNECTING:
			sendBroadcast(new Intent(ACTION_CONNECTING));
			break;
		case CONNECTED:
			
			// Blocks the calling thread, normally ControlThread, for one second before going to
			// the foreground; an interrupt just ends the wait early.
			try {
				// Wait for 1 second
			    Thread.sleep(1000);
			} 
			catch (InterruptedException e) {
				
			}
			
			// The title carries eventName from the login reply, while later changeNotification
			// calls show only the app name.
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
	    	Intent notificationIntent = new Intent(this, MainActivity.class);
	    	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	    	notificationBuilder.setContentIntent(pendingIntent);
	    	notificationBuilder.setSmallIcon(R.drawable.ic_stat_running);
	    	notificationBuilder.setContentTitle(getString(R.string.app_name) + " : " + eventName);
	    	notificationBuilder.setContentText(getString(R.string.toast_connected));
	    	notificationBuilder.setWhen(System.currentTimeMillis());
	    	Notification notification = notificationBuilder.build();
			
		    // From here the service runs in the foreground until stopForeground on disconnect.
		    startForeground(NOTIFICATION_ID, notification);
		    writeLog("[changeConnectionStatus] notification startForeground");
		    
		    sendBroadcast(new Intent(ACTION_CONNECTED));
		    
			break;
		}
	}
	
	private BroadcastReceiver bluetoothServiceReceiver;
	
	/**
	 * Called from CommThread and ControlThread: vibrates and sounds a tone for two seconds, then
	 * broadcasts the message, which the receiver shows as a long toast and as notification text
	 * when it is not null.
	 */
	private void raiseCommError(String aMessage){
		// Vibrate
		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(2000);
		
		// Play Sound
		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
		// A new ToneGenerator is created on every call at volume 100 on the system stream.
		toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 2000);
		
		Intent intent = new Intent(ACTION_COMM_ERROR);
		intent.putExtra(PARAM_KEY_ERROR_MESSAGE, aMessage);
		sendBroadcast(intent);
	}
	
	/**
	 * Progress only: aBlockNumber is null for EMIT and SI5 reads, the next block for multi-block
	 * SI reads and the fragment index for SIAC.
	 */
	private void raiseCardReading(int aDeviceIndex, int aCardNumber, Integer aBlockNumber){
		// Send intent to activity
	    Intent intentForActivity = new Intent(ACTION_CARD_RECEIVING);
	    intentForActivity.putExtra(PARAM_KEY_CARD_NUMBER, aCardNumber);
	    if(aBlockNumber != null){
	    	intentForActivity.putExtra(PARAM_KEY_DATA_BLOCK_NUMBER, aBlockNumber.intValue());
	    }
	    sendBroadcast(intentForActivity);
    }
	
	/**
	 * Stores, broadcasts and posts one decoded card. A read whose cardObjectId is already known is
	 * not stored or written to the file again, but is still broadcast and posted to the server.
	 */
	private void raiseCardRead(int aDeviceIndex, CardData aCardData){
		
		// Vibrate
		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(200);
		
		// The map check and both inserts happen under one lock, so two readers delivering the same
		// card cannot store it twice.
		synchronized(cardDataMap){
            if(!cardDataMap.containsKey(aCardData.cardObjectId)){
                cardDataMap.put(aCardData.cardObjectId, aCardData);
                cardDataList.add(aCardData);
                appendCardReadLog(aCardData);
            }
        }
		
		// Send intent to activity
	    Intent intentForActivity = new Intent(ACTION_CARD_RECEIVED);
	    // Only the card number goes in the broadcast; the full data stays in cardDataList.
	    intentForActivity.putExtra(PARAM_KEY_CARD_NUMBER, aCardData.cardNumber);
	    sendBroadcast(intentForActivity);
		
		// Send to Mulka cloud server
		Map<String, String> param = new HashMap<String, String>();
		param.put("cardType", aCardData.cardType);
		param.put("cardNumber", Integer.toString(aCardData.cardNumber));
		param.put("cardObjectId", aCardData.cardObjectId);
		param.put("cardValue", aCardData.cardValue);
		param.put("eventId", eventId);
		// Card posts use the retry policy, and the listener keeps this param so a lost session can
		// be restored by logging in and posting it again.
		sendCloudServer(new CloudRequestParam(PAGE_CARD_READER, "read", param, true));
	}
	
	/**
	 * Re-posts a card rebuilt by CardData from its command string, without touching the in-memory
	 * list or the data file.
	 */
	public void resendCard(String aCardCommandString){
		CardData cardData = new CardData(aCardCommandString);
		
	    // Resend
		Map<String, String> param = new HashMap<String, String>();
		param.put("cardType", cardData.cardType);
		param.put("cardNumber", Integer.toString(cardData.cardNumber));
		param.put("cardObjectId", cardData.cardObjectId);
		param.put("cardValue", cardData.cardValue);
		param.put("eventId", eventId);
		sendCloudServer(new CloudRequestParam(PAGE_CARD_READER, "read", param, true));
	}
	
	/**
	 * Handles a checked result from the server: plays a short tone only when the managed result is
	 * "OK" and a long tone otherwise, updates the stored card found by the original object id, and
	 * broadcasts the runner and result.
	 */
	private void raiseCardChecked(int aCardNumber, String aOriginalCardObjectId, String aCardObjectId,
	                              String aStartNumber, String aClassName, 
	                              String aRunnerName, String aClubName, 
	                              String aManagerResult, String aResult){
		
		// Vibrate
		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(600);
		
		// Play Sound
		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
		if(aManagerResult != null && aManagerResult.equals("OK")){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_D, 100);
		}
		else{
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 1000);
		}
		
		// The lookup uses the original object id returned by the server, so a result for a card
		// not in today's store is still broadcast but not saved.
		CardData cardData;
		synchronized(cardDataMap){
			cardData = cardDataMap.get(aOriginalCardObjectId);
		}
		if(cardData != null){
		    cardData.sent = true;
		    cardData.startNumber = aStartNumber;
		    cardData.runnerName = aRunnerName;
		    cardData.managedResult = aManagerResult;
		    
		    // The RESULT line is written under the same lock as DATA lines so loadCardReadingLog
		    // later finds them in order and can mark the card as sent.
		    synchronized(cardDataMap){
                appendCardResultLog(aOriginalCardObjectId, aStartNumber, aRunnerName, aManagerResult);
            }
		}
		
		// Send intent to activity
	    Intent intentForActivity = new Intent(ACTION_SERVER_RECEIVED);
		intentForActivity.putExtra(PARAM_KEY_CARD_NUMBER, aCardNumber);
		intentForActivity.putExtra(PARAM_KEY_CARD_OBJECT_ID, aCardObjectId);
		intentForActivity.putExtra(PARAM_KEY_START_NUMBER, aStartNumber);
		intentForActivity.putExtra(PARAM_KEY_RUNNER_NAME, aRunnerName);
		intentForActivity.putExtra(PARAM_KEY_CHECK_RESULT, aResult);
		sendBroadcast(intentForActivity);
	}
	
	/**
	 * Marks the card as sent and logs a RESULT line with empty start number and runner name and
	 * "PENDING" as result, then broadcasts the pending state.
	 */
	private void raiseCardCheckPending(int aCardNumber, String aOriginalCardObjectId){
	    
	    // Vibrate
        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(600);
        
        // Play Sound
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 1000);
	    
	    CardData cardData;
	    synchronized(cardDataMap){
	        cardData = cardDataMap.get(aOriginalCardObjectId);
	    }
        if(cardData != null){
            cardData.sent = true;
            
            synchronized(cardDataMap){
                appendCardResultLog(aOriginalCardObjectId, "", "", "PENDING");
            }
        }
	    
	    // Send intent to activity
	    Intent intentForActivity = new Intent(ACTION_SERVER_RECEIVED_PENDING);
        intentForActivity.putExtra(PARAM_KEY_CARD_NUMBER, aCardNumber);
        intentForActivity.putExtra(PARAM_KEY_ORIGINAL_CARD_OBJECT_ID, aOriginalCardObjectId);
        sendBroadcast(intentForActivity);
	}
	
	/**
	 * One request description: the page, the command sent as the "json" field, extra fields and
	 * whether the longer retry policy applies; it is also kept as originalParam so a request can
	 * be replayed after a new login.
	 */
	private class CloudRequestParam{
		public String page;
		public String command;
		public Map<String, String> param;
		public boolean retry;
		
		public CloudRequestParam(String aPage, String aCommand, Map<String, String> aParam, boolean aRetry){
			page = aPage;
			command = aCommand;
			param = aParam;
			retry = aRetry;
		}
	}
	
	/**
	 * JSON POST that carries the shared session cookie out and stores any new cookie from the
	 * reply.
	 */
	private class CloudRequest extends JsonObjectRequest{
		
		private BluetoothService service;
		private String requestUrl;
		
		public CloudRequest(BluetoothService aService, String aServerDomain, String aUrl, JSONObject aJsonRequest
				, boolean aRetry, CloudRequestListener aListener){
			// The scheme is fixed to https and the domain is read when the request is built, so
			// after a redirect new requests use the new domain; the listener serves as both
			// success and error callback.
			super(Method.POST, "https://" + aServerDomain + aUrl, aJsonRequest, aListener, aListener);
			
			service = aService;
			requestUrl = aServerDomain + aUrl;
			
			// With a 5000 ms timeout and backoff multiplier 1.0, Volley adds the current timeout
			// to itself on each retry, so the retrying policy waits about 5, 10, 20 and 40 seconds
			// over four attempts and the other policy 5 and 10 seconds over two.
			if(aRetry) {
				RetryPolicy retryPolicy = new DefaultRetryPolicy(
					5000, 
					3, 
					1.0f
				);
				setRetryPolicy(retryPolicy);
			}else{
				RetryPolicy retryPolicy = new DefaultRetryPolicy(
					5000, 
					1, 
					1.0f
				);
				setRetryPolicy(retryPolicy);
			}
		}
		
		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			// No Cookie header is sent before the first reply has set one.
			String cookie = service.getSessionCookie();
			
			Map<String, String> headers = new HashMap<String, String>();
			
			if(cookie != null){
			    headers.put("Cookie", cookie);
			}
			
			return headers;
		}
		
		@Override
		protected Response<JSONObject>
		    parseNetworkResponse(NetworkResponse aResponse) {
			
			// Runs on a Volley worker thread before the body is parsed, so the cookie is stored
			// even when the JSON later turns out to be unusable.
			String cookie = aResponse.headers.get("Set-Cookie");
			
			if(cookie != null){
				service.setSessionCookie(cookie);
			}
			
			return super.parseNetworkResponse(aResponse);
		}
		
	}
	
	/**
	 * Handles replies for one request; originalParam is the request to replay after a successful
	 * re-login, which is the request itself when it was sent through the one-argument
	 * sendCloudServer.
	 */
	private class CloudRequestListener implements Response.Listener<JSONObject>
    , Response.ErrorListener {
		
		private String page;
        private String command;
        private BluetoothService service;
        private CloudRequestParam originalParam;
        
        /**
         * Login reply: a missing or false returnExists counts as "Network Error"; a redirect
         * changes the domain and logs in again; otherwise loggedIn decides, and on success eventId
         * and eventName are stored for card posts and the notification title.
         */
        @Override
        public final void onResponse(JSONObject aResponse) {
        	
        	if(page.equals(PAGE_LOGIN) && command.equals("login")){
        		boolean loggedIn = false;
        		String errorMessage = null;
        		
        		// getBoolean throws when the key is missing or not boolean; the empty catch leaves
        		// returnExists false.
        		boolean returnExists=false;
        		
        		try{
        			returnExists = aResponse.getBoolean("returnExists");
    	        }
    	        catch(Exception e){
    	        	
    	        }
        		
        		try{
        			
        			if(returnExists){
        				JSONObject returnValue = aResponse.getJSONObject("returnValue");
        				
        				// The domain is replaced only for a non-empty value, and the same
        				// originalParam is passed on so a request that triggered this login is
        				// still replayed after the redirected login.
        				if(returnValue.has("redirect")){
        					String domainName = returnValue.getString("redirect");
            				if(domainName != null && !domainName.equals("")){
            				    service.setServerDomain(domainName);
            				}
            				
            				// Re-try
                			Map<String, String> param = new HashMap<String, String>();
                			param.put("id", cloudUserId);
                			param.put("password", cloudPassword);
                			param.put("personName", cloudUserName);
                			service.sendCloudServer(new CloudRequestParam(PAGE_LOGIN, "login", param, false), originalParam);
                			return;
        				}else if(returnValue.getBoolean("loggedIn")){
                		    loggedIn = true;
                		    eventId = returnValue.getString("eventId");
                		    eventName = returnValue.getString("eventName");
                		}else{
                			errorMessage = returnValue.getString("message");
                		}
        			}else{
        				errorMessage = "Network Error";
        			}
        			
        		}catch(Exception e){
        			
        			loggedIn = false;
        			errorMessage = e.getMessage();
            		writeLog(errorMessage, e);
        		}
        		
        		// During the first connect, success starts the reader threads and failure ends the
        		// connection with the server's message; after that, this is a re-login caused by
        		// an expired session.
        		if(connectionStatus == EConnectionStatus.CONNECTING){
            		if(loggedIn){
            			
            			writeLog("[CloudRequestListener] Logged in" + " " + service.getServerDomain());
            			
            			service.startControlThread();
            		}else{
            			writeLog("[CloudRequestListener] Error : " + (errorMessage == null ? "" : errorMessage));
            			changeConnectionStatus(EConnectionStatus.DISCONNECTED, errorMessage);
            		}
            	}else{
            		// On a successful re-login the interrupted request is sent again with itself
            		// as original, so a second session loss repeats the same login and replay.
            		if(loggedIn){
            			if(originalParam != null){
            				service.sendCloudServer(originalParam, originalParam);
            			}
            		}else{
            			writeLog("[CloudRequestListener] Error : " + (errorMessage == null ? "" : errorMessage));
            			
            			if(errorMessage != null && !errorMessage.equals("")){
    	    			    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            			}
            		}
            	}
        	}
        	else if(page.equals(PAGE_CARD_READER) && command.equals("read")){
        		
        		String errorMessage = null;
        		
        		// A read reply without returnExists is taken as a lost session: the code logs in
        		// again and passes this read as originalParam, so it is posted again once the
        		// login succeeds.
        		boolean returnExists=false;
        		
        		try{
        			returnExists = aResponse.getBoolean("returnExists");
        		}
    	        catch(Exception e){
    	        	
    	        }
        		
        		try{
        			
        			// cardNumber arrives as a string and is parsed, so a non-numeric value throws
        			// and is reported through errorMessage.
        			if(returnExists){
        				JSONObject readResult = aResponse.getJSONObject("returnValue");
        				
        				int cardNumber = Integer.parseInt(readResult.getString("cardNumber"));
        				String originalCardObjectId = readResult.getString("originalCardObjectId");
        				String managedResult = readResult.getString("managedResult");
        				
        				// "PENDING" replies carry only the number and original id; any other
        				// result must carry every runner field, or getString throws and the result
        				// is only logged and toasted.
        				if(managedResult.equals("PENDING")){
        					raiseCardCheckPending(cardNumber, originalCardObjectId);
        				}
        				else{
                            String cardObjectId = readResult.getString("cardObjectId");
                            String startNumber = readResult.getString("startNumber");
                            String className = readResult.getString("className");
                            String runnerName = readResult.getString("runnerName");
                            String clubName = readResult.getString("clubName");
                            String result = readResult.getString("result");
                            
                            raiseCardChecked(cardNumber, originalCardObjectId, cardObjectId, 
                                    startNumber, className, runnerName, clubName, managedResult, result);
        				}
        			}else{
        				// Log in to Mulka cloud server
            			Map<String, String> param = new HashMap<String, String>();
            			param.put("id", cloudUserId);
            			param.put("password", cloudPassword);
            			param.put("personName", cloudUserName);
            			service.sendCloudServer(new CloudRequestParam(PAGE_LOGIN, "login", param, false), originalParam);
        			}
        			
        		}catch(Exception e){
        			
        			errorMessage = e.getMessage();
            		writeLog(errorMessage, e);
        		}
        		
        		// errorMessage is only set by the catch above, so a normal reply shows no toast
        		// here.
        		if(errorMessage != null){
                    writeLog("[CloudRequestListener] Error : " + (errorMessage == null ? "" : errorMessage));
                    
                    if(errorMessage != null && !errorMessage.equals("")){
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
        	}
        }
        
        /**
         * Called after Volley has used up the retry policy. A failed login while CONNECTING ends
         * the connection, while a failed card post only shows an HTTP error toast and is not sent
         * again.
         */
        @Override
        public final void onErrorResponse(VolleyError aError) {
            
        	String errorMessage = aError.getMessage();
        	
        	// A null or empty message falls back to the generic login failure text.
        	if(page.equals(PAGE_LOGIN)){
        		
        		writeLog("[CloudRequestListener] onErrorResponse : " + (errorMessage == null ? "" : errorMessage));
        		
        		if(errorMessage != null && !errorMessage.equals("")){
	    			Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
	    		}else{
	    			Toast.makeText(getApplicationContext(), R.string.message_login_failed, Toast.LENGTH_LONG).show();
	    		}
        		
        		if(connectionStatus == EConnectionStatus.CONNECTING){
        			changeConnectionStatus(EConnectionStatus.DISCONNECTED, errorMessage);
        		}
        	}
        	else if(page.equals(PAGE_CARD_READER)){
        		
        		// The card is already in the local store, so a failed post loses only the server
        		// result; resendCard can post it again.
        		writeLog("[CloudRequestListener] onErrorResponse : " + (errorMessage == null ? "" : errorMessage));
        		
        		if(errorMessage != null && !errorMessage.equals("")){
	    			Toast.makeText(getApplicationContext(), getString(R.string.message_http_error) + " (" + errorMessage + ")", Toast.LENGTH_LONG).show();
	    		}else{
	    			Toast.makeText(getApplicationContext(), getString(R.string.message_http_error), Toast.LENGTH_LONG).show();
	    		}
        		
        		// Retry by library policy.
        		
        	}
        }

        /**
         * Each request gets its own listener, so page, command and originalParam belong to that
         * request alone.
         */
        public CloudRequestListener(BluetoothService aService, String aPage, String aCommand, CloudRequestParam aOriginalParam) {
        	
            service = aService;
            page = aPage;
            command = aCommand;
            originalParam = aOriginalParam;
        }

    }
	
	/**
	 * Uses the request as its own original, so a re-login triggered by its reply replays this same
	 * request.
	 */
	private void sendCloudServer(CloudRequestParam aRequestParam){
		sendCloudServer(aRequestParam, aRequestParam);
	}
	
	/**
	 * Builds the JSON body and queues the request; it runs on the main thread and on reader
	 * threads, and does nothing once onDestroy has cleared requestQueue.
	 */
	private void sendCloudServer(CloudRequestParam aRequestParam, CloudRequestParam aOriginalParam){
		
		// Base fields come first, so an extra param with the same key as "json", "androidApp" or
		// "appVersion" overwrites it; a JSONException leaves the body partly filled and it is sent
		// anyway.
		JSONObject param = new JSONObject();
		
		try{
			param.put("json", aRequestParam.command);
			param.put("androidApp", "true");
			param.put("appVersion", appVersion);
			
			if(aRequestParam.param != null){
				for(Map.Entry<String, String> entry : aRequestParam.param.entrySet()){
					param.put(entry.getKey(), entry.getValue());
				}
			}
		}catch(JSONException je){}
		
		// The listener receives aOriginalParam, not aRequestParam, which is what lets a login
		// request carry a pending card post through to its reply.
		CloudRequestListener listener = new CloudRequestListener(this, aRequestParam.page, aRequestParam.command, aOriginalParam);
		
		CloudRequest request = new CloudRequest(this, serverDomain, aRequestParam.page, param, aRequestParam.retry, listener);
		
		if(requestQueue != null){
            requestQueue.add(request);
        }
	}
	
	/**
	 * Replaces the notification under NOTIFICATION_ID; while in the foreground this changes the
	 * foreground notification text and drops the event name from its title.
	 */
	private void changeNotification(String aNewMessage){
    	NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
    	Intent notificationIntent = new Intent(this, MainActivity.class);
    	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    	notificationBuilder.setContentIntent(pendingIntent);
    	notificationBuilder.setSmallIcon(R.drawable.ic_stat_running);
    	notificationBuilder.setContentTitle(getString(R.string.app_name));
    	notificationBuilder.setContentText(aNewMessage);
    	notificationBuilder.setWhen(System.currentTimeMillis());
    	Notification notification = notificationBuilder.build();
    	notificationManager.notify(NOTIFICATION_ID, notification);
    }
	
	/**
	 * Used on both disconnect paths so no stale progress notification stays after the service
	 * stops.
	 */
	private void cancelNotification(){
    	NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	notificationManager.cancel(NOTIFICATION_ID);
    }
	
	/**
	 * Called from the login reply on the main thread; the thread gets its own copy of the device
	 * settings, so a later setCondition does not affect readers already running.
	 */
	private void startControlThread() {
		// Clearing the flag here means a stop requested before this point does not reach the new
		// thread.
		stopServiceRequested=false;
		ControlThread connectionThread = new ControlThread(deviceType, usbBaudrate, ignoreChecksum, adapterAddressList);
		connectionThread.start();
	}
	
	/**
	 * Selects the framing: EMIT streams are masked and parsed by header search in
	 * checkEmitRingBuffer, SI streams are STX/ETX frames with a CRC in checkSiRingBuffer.
	 */
	public enum EDeviceType{
		EMIT,
		SI;
	}

	/**
	 * Supervises all readers: opens them, starts one CommThread each, watches them every two
	 * seconds and reconnects after a reader dies.
	 */
	private class ControlThread extends Thread {
		
		private EDeviceType deviceType;
		private int usbBaudrate;
		private boolean ignoreChecksum;
		private String[] adapterAddressList;
		
		/**
		 * A null address list throws in the constructor, before the thread starts.
		 */
		public ControlThread(EDeviceType aDeviceType,
							 int aUsbBaudrate, 
							 boolean aIgnoreChecksum, 
							 List<String> aAdapterAddressList) {
			super("ControlThread");
			
			deviceType = aDeviceType;
			usbBaudrate = aUsbBaudrate;
			ignoreChecksum = aIgnoreChecksum;
			
			// Copied into an array so changes to the caller's list cannot reach the running
			// thread.
			adapterAddressList = new String[aAdapterAddressList.size()];
			for(int i = 0; i < aAdapterAddressList.size(); i++){
				adapterAddressList[i] = aAdapterAddressList.get(i);
			}
		}

		/**
		 * Each pass of the outer loop resolves and opens every device, runs the readers until one
		 * dies or a stop is requested, and then either ends or waits ten seconds and tries again;
		 * a device that cannot be found or opened breaks out and ends the connection with its
		 * error.
		 */
		@Override
		public void run() {
			writeLog("[ControlThread] start");
			
			boolean socketIsValid = true;
			String errorMessage = null;
			
			int adapterSize = adapterAddressList.length;
			
			// Indexed like adapterAddressList; each index holds either a Bluetooth socket or a USB
			// connection with its first serial port.
			BluetoothSocket socket[] = new BluetoothSocket[adapterSize];
			UsbDeviceConnection usbConn[] = new UsbDeviceConnection[adapterSize];
			UsbSerialPort serialPort[] = new UsbSerialPort[adapterSize];
			
			// A fresh buffer per ControlThread, shared by all its CommThreads; partial SIAC
			// transfers from an earlier run are dropped.
			siacRadioBuffer = new HashMap<Integer, BluetoothService.SiacRadioReceivedData>();
			
			while(true){
				Set<BluetoothDevice> btDeviceSet = null;
				
				// Bonded devices are read again on every pass, so a reader paired or enabled
				// between reconnects is found; when Bluetooth is off only USB entries can match.
				if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
					btDeviceSet = bluetoothAdapter.getBondedDevices();
				}
				
				// USB drivers are probed again on every pass, because a device's name can change
				// after it is unplugged and plugged in.
				UsbManager manager = (UsbManager)getSystemService(Context.USB_SERVICE);
				List<UsbSerialDriver> availableUsbDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
				
				for(int i = 0; i < adapterSize; i ++){
					BluetoothDevice device = null;
					UsbSerialDriver usbDriver = null;
					// For example "/dev/bus/usb/001/002" contains '/' and is looked up by USB
					// device name, while a colon-separated Bluetooth address is looked up among
					// bonded devices only.
					if(adapterAddressList[i].indexOf('/') >= 0){
						String deviceName = adapterAddressList[i];
						for(UsbSerialDriver driver : availableUsbDrivers){
							String d = driver.getDevice().getDeviceName();
							if(d != null && d.equals(deviceName)){
								usbDriver = driver;
								break;
							}
						}
					}else if(btDeviceSet != null){
						for(BluetoothDevice d : btDeviceSet){
							if(d.getAddress().equals(adapterAddressList[i])){
								device = d;
								break;
							}
						}
					}
					
					// One unknown device ends the whole connection, even when the other devices
					// are present.
					if(device == null && usbDriver == null){
						socketIsValid = false;
						errorMessage = "Socket is null : " + adapterAddressList[i];
						writeLog("[ControlThread] device is unknown " + adapterAddressList[i]);
						break;
					}else{
						try{
							if(device != null){
								// Only creates the socket; the blocking connect happens in the
								// next loop so all devices are resolved before any is connected.
								socket[i] = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
							}else if(usbDriver != null){
								usbConn[i] = manager.openDevice(usbDriver.getDevice());
								// A device that opens without ports marks the pass invalid without
								// leaving the loop; the check after the loop then ends the
								// connection.
								if(usbConn[i] != null && usbDriver.getPorts().size() != 0){
									serialPort[i] = usbDriver.getPorts().get(0);
								}
								else{
									socketIsValid = false;
									writeLog("[ControlThread] port create failed");
								}
							}
						}catch(Exception e){
							socketIsValid = false;
							errorMessage = e.getMessage();
							writeLog("[ControlThread] socket/port create failed", e);
							break;
						}
					}
				}
				
				// Leaves the outer loop, which leads to the final DISCONNECTED with errorMessage.
				if(!socketIsValid) break;
				
				// Connects in list order; Bluetooth connect blocks until it succeeds or throws,
				// and the first failure stops the remaining connects.
				for(int i = 0; i < adapterSize; i++){
					try{
						if(socket[i] != null){
							socket[i].connect();
						}else if(usbConn[i] != null){
							serialPort[i].open(usbConn[i]);
						}
					}catch(IOException e){
						errorMessage = e.getMessage();
						socketIsValid = false;
						writeLog("[ControlThread] connection failed " + adapterAddressList[i], e);
						break;
					}
				}
				
				// Closes every index on failure, opened or not; close errors are ignored because
				// the pass is abandoned anyway.
				if(!socketIsValid){
					for(int i = 0; i < adapterSize; i++){
						try{
							if(socket[i] != null){
								socket[i].close();
							}else if(serialPort[i] != null){
								serialPort[i].close();
							}
						}catch(IOException e){}
					}
					
					break;
				}
				
				// Only the first successful pass changes the status; after a reconnect the status
				// is already CONNECTED and nothing is broadcast again.
				if(connectionStatus == EConnectionStatus.CONNECTING){
			        changeConnectionStatus(EConnectionStatus.CONNECTED, null);
				}
				
				// New CommThreads for every pass, each bound to one device index and its open
				// socket or port.
				CommThread[] commThread = new CommThread[adapterSize];
				for(int i = 0; i < adapterSize; i++){
					commThread[i] = new CommThread(i, deviceType, usbBaudrate, ignoreChecksum, adapterAddressList[i], socket[i], serialPort[i]);
					commThread[i].start();
				}
				
				boolean exitByError = false;
				// Any dead reader ends the wait, because a reader thread only returns after an
				// exception or a disconnect.
				while(!stopServiceRequested && !exitByError){
					try{
						Thread.sleep(2000);
						
						for(int i = 0; i < adapterSize; i++){
							if(!commThread[i].isAlive()){
								// A reader that ended without recording an error gives null here,
								// and the receiver ignores a null message.
								errorMessage = commThread[i].getErrorMessage();
								raiseCommError(errorMessage);
								exitByError = true;
								writeLog("[ControlThread] error " + errorMessage + " at " + i);
								break;
							}
						}
						
						checkSiacRadioBufferTimeout();
						
					}catch(InterruptedException e){}
				}
				
				// disconnect sets each reader's flag before closing, so the exceptions from
				// closing are not recorded as errors.
				for(int i = 0; i < adapterSize; i++){
					if(commThread[i] != null){
						commThread[i].disconnect();
						commThread[i] = null;
					}
				}
				
				// A stop request ends the thread through DISCONNECTED, which logs out and stops
				// the service; otherwise the devices are opened again after ten seconds.
				if(stopServiceRequested){
					changeConnectionStatus(EConnectionStatus.DISCONNECTED, null);
					writeLog("[ControlThread] finish");
					return;
				}
				else{
					writeLog("[ControlThread] sleep 10sec.");
					try{
						Thread.sleep(10000);
					}catch(InterruptedException e){}
					continue;
				}
			}
			
			// Reached only through a break: from CONNECTING this reports a failed connection, from
			// CONNECTED after a reconnect attempt it logs out and disconnects.
			changeConnectionStatus(EConnectionStatus.DISCONNECTED, errorMessage);
		}
		
		/**
		 * Drops SIAC transfers that got no new fragment for five seconds; for example a last
		 * fragment at t and a check at t + 6 s removes the entry and reports its card number in
		 * one comm error.
		 */
		private void checkSiacRadioBufferTimeout(){
			long nowDateTime = new Date().getTime();
			
			Map<Integer, SiacRadioReceivedData> timeoutMap = new HashMap<Integer, BluetoothService.SiacRadioReceivedData>();
			
			// Entries are collected and removed under the lock, but the error is raised after
			// releasing it so vibration and broadcast do not block CommThreads waiting on the
			// buffer.
			synchronized(siacRadioBuffer){
				for(Map.Entry<Integer, SiacRadioReceivedData> entry : siacRadioBuffer.entrySet()){
					SiacRadioReceivedData data = entry.getValue();
					if(nowDateTime - data.readLastDate.getTime() >= 5000){
						timeoutMap.put(entry.getKey(), data);
					}
				}
				
				if(!timeoutMap.isEmpty()){
					for(Integer key : timeoutMap.keySet()){
						siacRadioBuffer.remove(key);
					}
				}
			}
			
			if(!timeoutMap.isEmpty()){
				StringBuilder builder = new StringBuilder();
				for(SiacRadioReceivedData data : timeoutMap.values()){
					builder.append(" " + Integer.toString(data.cardNumber));
				}
				raiseCommError(getString(R.string.message_siac_timeout) + " :" + builder.toString());
				writeLog("[checkSiacRadioBufferTimeout] " + builder.toString());
			}
		}
		
	}

	/**
	 * Reads one device, stores bytes in a ring buffer and turns complete frames into card events;
	 * all parsing runs on this thread and outgoing commands are written by short helper threads.
	 */
	private class CommThread extends Thread {
		
		private EDeviceType deviceType;
		private int usbBaudrate;
		private BluetoothSocket socket;
		private UsbSerialPort serialPort;
		/**
		 * 4096 entries addressed by absolute stream position modulo the length; bytes left
		 * unparsed for more than 4096 further bytes are overwritten.
		 */
		private int[] ringBuffer;
		private int ringBufferPos;
		/**
		 * Absolute position of an accepted EMIT header whose records are still arriving; null
		 * while searching for a header.
		 */
		private Long emitReadingStartIndex;
		private Date emitReadingStartDate;
		/**
		 * Absolute position before which bytes are finished; receivedBytesSize is the absolute
		 * count of bytes received, so their difference is the unparsed part.
		 */
		private long checkedByteSize;
		private String errorMessage;
		private long receivedBytesSize;
		private boolean ignoreChecksum;
		/**
		 * Together with lastCardNumber, this drops a detection of the same card within five
		 * seconds of its last completed read.
		 */
		private Date lastCardReadTime;
		private int lastCardNumber;
		private String address;
		private int deviceIndex;
		/**
		 * Blocks received so far for the SI card being read, keyed by block number; null when no
		 * multi-block read is running, which makes block replies without a preceding detection
		 * ignored.
		 */
		private Map<Integer, int[]> siReadingRecordList;
		private int siReadingCardNumber;
		
		/**
		 * Set only by disconnect so the run loop exits quietly instead of reporting the close as
		 * an error.
		 */
		private boolean disconnectRequested;
		
		/**
		 * Exactly one of aSocket and aSerialPort is non-null, as set up by ControlThread.
		 */
		public CommThread(int aDeviceIndex, EDeviceType aDeviceType, int aUsbBaudrate, boolean aIgnoreChecksum, String aAddress, BluetoothSocket aSocket, UsbSerialPort aSerialPort) {
			super("CommThread_" + Integer.toString(aDeviceIndex));
			
			deviceIndex = aDeviceIndex;
			deviceType = aDeviceType;
			usbBaudrate = aUsbBaudrate;
			ignoreChecksum = aIgnoreChecksum;
			address = aAddress;
			socket = aSocket;
			serialPort = aSerialPort;
		}
		
		public void run() {
			int bytes;
			byte[] buffer;
			int i;
			
			try{
				InputStream in = null;
				OutputStream out = null;
				if(socket != null){
					in = socket.getInputStream();
		        	out = socket.getOutputStream();
				}
				// Serial settings depend on the device type: SI uses 4800 baud when configured and
				// 38400 otherwise, with 8 data bits and 1 stop bit; EMIT uses 9600 baud with 2
				// stop bits.
				if(serialPort != null){
					if(deviceType == EDeviceType.SI){
						if(usbBaudrate == 4800){
							serialPort.setParameters(4800, 8, 1, UsbSerialPort.PARITY_NONE);
						}else{
							serialPort.setParameters(38400, 8, 1, UsbSerialPort.PARITY_NONE);
						}
					}else if(deviceType == EDeviceType.EMIT){
						serialPort.setParameters(9600, 8, 2, UsbSerialPort.PARITY_NONE);
					}
				}
				
				// The mode command is sent before reading starts; its reply (0xf0) drives the rest
				// of the SI setup in checkSiRingBuffer.
				if(deviceType == EDeviceType.SI){
					writeLog("[CommThread] send SetMsMode to " + address);
					sendSiSetMsMode(out, serialPort);
				}
				
				// Parser state is reset at thread start, so a reconnect never resumes a
				// half-parsed frame from an earlier thread.
				ringBuffer = new int[4096];
				ringBufferPos = 0;
				receivedBytesSize = 0;
				checkedByteSize = 0;
				emitReadingStartIndex = null;
				emitReadingStartDate = null;
				siReadingCardNumber = 0;
				siReadingRecordList = null;
				
	            // Only an exception ends this loop, apart from the disconnect checks; a Bluetooth
	            // read blocks until data or close, and a USB read returns 0 after the timeout.
	            while(true){
	            	
	            	if(in != null){
	                	buffer = new byte[1024];
	                    bytes = in.read(buffer);
	                    
	                    // Checked right after read returns, so data arriving during shutdown is
	                    // not parsed or reported as a card.
	                    if(disconnectRequested) return;
	                    
	                    for(i = 0; i < bytes; i++){
	                    	// The mask turns the signed byte into 0..255, e.g. byte -1 becomes
	                    	// 255.
	                    	setToRingBuffer(buffer[i] & 0xFF);
	                    }
	                    if(bytes > 0) checkRingBuffer(out, serialPort);
	                    
	                }else if(serialPort != null){
	                	buffer = new byte[1024];
	                    bytes = serialPort.read(buffer, USB_SERIAL_TIMEOUT);
	                    
	                    if(disconnectRequested) return;
	                    
	                    for(i = 0; i < bytes; i++){
	                    	setToRingBuffer(buffer[i] & 0xFF);
	                    }
	                    if(bytes > 0) checkRingBuffer(out, serialPort);
	                }
	            }
			}
			catch (Exception e) {
				// A close by disconnect also throws here; the flag keeps that from being logged or
				// returned by getErrorMessage.
				if(!disconnectRequested){
					writeLog("[CommThread] Exception at " + address, e);
					errorMessage = e.getMessage();
				}
			}
		}
		
		/**
		 * Called by ControlThread; setting the flag before closing matters because the blocked
		 * read throws as soon as the socket or port closes.
		 */
		public void disconnect(){
			disconnectRequested = true;
			try {
                if(socket != null){
                    socket.close();
                }
                else if(serialPort != null){
                    serialPort.close();
                }
            } catch (IOException e) {
            }
		}
		
		public String getErrorMessage(){
			return errorMessage;
		}
		
		/**
		 * EMIT bytes are XORed with a fixed mask as they arrive, so all EMIT parsing works on
		 * unmasked values; SI bytes are stored unchanged.
		 */
		private void setToRingBuffer(int aByte) throws IOException{
			switch(deviceType){
			case EMIT:
				ringBuffer[ringBufferPos] = 0xFF & (aByte ^ 0xDF);
				break;
			case SI:
				ringBuffer[ringBufferPos] = 0xFF & aByte;
				break;
			}
			// Wraps at 4096 while receivedBytesSize keeps counting, which is why getFromRingBuffer
			// takes absolute positions.
			ringBufferPos = (ringBufferPos + 1) % ringBuffer.length;
			receivedBytesSize ++;
		}
		
		private void checkRingBuffer(OutputStream aOut, UsbSerialPort aSerialPort) throws IOException{
			switch(deviceType){
			case EMIT:
				checkEmitRingBuffer(aOut, aSerialPort);
				break;
			case SI:
				checkSiRingBuffer(aOut, aSerialPort);
				break;
			}
		}
		
		/**
		 * Two phases that may repeat in one call: find and accept a 10-byte header, then wait
		 * until the records after it are complete and decode one card; one decoded card ends the
		 * call.
		 */
		private void checkEmitRingBuffer(OutputStream aOut, UsbSerialPort aSerialPort) throws IOException{
			long i, j;
			boolean reLoop;
			Integer emitPunchRecordSize;
			int returnArray[] = null;
			Date nowDate = new Date();
			
			do{
				reLoop = false;
				
				if(emitReadingStartIndex == null){
					// Needs 10 bytes after i, so a header that has only partly arrived is left for
					// a later call.
					readingFor:
					for(i = checkedByteSize; i < receivedBytesSize - 10; i++){
						// A header is two 0xFF bytes followed by 8 bytes whose sum modulo 256 is
						// 0; despite its name xorSum is an additive sum.
						if(getFromRingBuffer(i, 0) == 0xFF 
							&& getFromRingBuffer(i, 1) == 0xFF){
							int xorSum = 0;
							for(j = 2; j <= 9; j++){
								xorSum = (xorSum + getFromRingBuffer(i, (int)j)) % 256;
							}
							if(xorSum == 0){
								returnArray = new int[10];
								for(j = 0; j < 10; j++){
									returnArray[(int)j] = getFromRingBuffer(i, (int)j);
								}
								
								// Offset 6 is taken as the production week; a value above 53
								// rejects this position and the search moves on by one byte.
								int productionWeek = returnArray[6];
								if(productionWeek < 0 || productionWeek > 53){
									continue;
								}
								
								// The number is little-endian in offsets 2..4: bytes 0x40, 0xE2,
								// 0x01 give (1*256+226)*256+64 = 123456; values outside
								// 1000..999999 reject the header.
								int cardNumber = (returnArray[4] * 256 + returnArray[3]) * 256 + returnArray[2];
								if(cardNumber < 1000 || cardNumber > 999999){
									continue;
								}
								
								// The same card again within five seconds skips just this header:
								// the search resumes two bytes after it and the loop runs again.
								if(cardNumber == lastCardNumber 
									&& lastCardReadTime != null
                                    && nowDate.getTime() - lastCardReadTime.getTime() < 5000){
                                    
                                    // Throw away this data.
                                    emitReadingStartIndex = null;
                                    checkedByteSize = i + 2;
                                    reLoop = true;
                                    break readingFor;
                                    
                                }
								
								writeLog("[CommThread] reading " + cardNumber + " from " + address);
								
								// Progress is broadcast as soon as the header is accepted, before
								// any record has arrived.
								raiseCardReading(deviceIndex, cardNumber, null);
								
								// Detect starting index
								emitReadingStartIndex = i;
								// The header time becomes the card's read time and feeds the card
								// value and object id.
								emitReadingStartDate = nowDate;
								break readingFor;
							}
						}
					}
				}
				
				if(emitReadingStartIndex != null){	
					
					emitPunchRecordSize = null;
					// Without checksum, records are 3 bytes from offset 13 onward and are checked
					// only once fully received; a missing record leaves emitPunchRecordSize null
					// so the call waits for more data.
					if(ignoreChecksum){
						for(j = 1; j <= 50; j++){
							
							if(emitReadingStartIndex + 10 + j * 3 + 2 < receivedBytesSize){
								// A 0xFF in the first or third byte of a record is taken as a new
								// header overlapping this card, so this header is dropped and the
								// search restarts ten bytes after it.
								if(getFromRingBuffer(emitReadingStartIndex, (int)(j * 3 + 10)) == 0xFF
									|| getFromRingBuffer(emitReadingStartIndex, (int)(j * 3 + 10 + 2)) == 0xFF){
									
									StringBuilder builder = new StringBuilder();
									for(i = 1; i <= j; i++){
										int b = getFromRingBuffer(emitReadingStartIndex, (int)(i * 3 + 10));
										builder.append(((b < 0x10) ? "0" : "") + Integer.toHexString(b) + " ");
										b = getFromRingBuffer(emitReadingStartIndex, (int)(i * 3 + 10 + 1));
										builder.append(((b < 0x10) ? "0" : "") + Integer.toHexString(b) + " ");
										b = getFromRingBuffer(emitReadingStartIndex, (int)(i * 3 + 10 + 2));
										builder.append(((b < 0x10) ? "0" : "") + Integer.toHexString(b) + " ");
									}
									
									writeLog("[CommThread] ff found at " + j + " ( " + builder.toString() + " )");
									
									checkedByteSize = emitReadingStartIndex + 10;
									emitReadingStartIndex = null;
									reLoop = true;
									break;
									
								}else if(j == 50
									|| (getFromRingBuffer(emitReadingStartIndex, (int)(j * 3 + 10)) == 0
									&& getFromRingBuffer(emitReadingStartIndex, (int)(j * 3 + 10 + 1)) == 0
									&& getFromRingBuffer(emitReadingStartIndex, (int)(j * 3 + 10 + 2)) == 0
									)){
									// The first all-zero record, or record 50, sets the number of
									// records to decode, so records 0..j-1 are used.
									emitPunchRecordSize = (int)j;
									break;
								}
							}
						}
					}else{
						// With checksum the whole 217-byte block must be present: the sum of all
						// 217 bytes modulo 256 must be 0, and two consecutive 0xFF bytes between
						// offsets 2 and 159 force a mismatch.
						if(receivedBytesSize - emitReadingStartIndex >= 217){
							int xorSum = 0;
							int prevByte = 0;
							for(i = 0; i < 217; i++){
								int currentByte = getFromRingBuffer(emitReadingStartIndex, (int)i);
								xorSum = (xorSum + currentByte) % 256;
								if(i >= 2 && i <= 159
									&& prevByte == 0xFF
									&& currentByte == 0xFF){
									
									xorSum = 0xFF;
									break;
								}
								prevByte = currentByte;
							}
							// On mismatch the block is logged in hex and this header is skipped;
							// the call returns without searching again, so the next call resumes
							// ten bytes after the header.
							if(xorSum != 0){
								
								StringBuilder builder = new StringBuilder();
								for(i = 0; i < 217; i++){
									int b = getFromRingBuffer(emitReadingStartIndex, (int)i);
									builder.append(((b < 0x10) ? "0" : "") + Integer.toHexString(b) + " ");
								}
								
								writeLog("[CommThread] wrong checksum ( " + builder.toString() + " )");
								
								// start code -> overwritten -> skip this start code.
								checkedByteSize = emitReadingStartIndex + 10;
								emitReadingStartIndex = null;
								return;
								
							}else{
								// After a good checksum the record count is found the same way as
								// without it, by the first all-zero record or 50.
								for(j = 1; j <= 50; j++){
									if(j == 50
										|| (getFromRingBuffer(emitReadingStartIndex, (int)(j * 3 + 10)) == 0
										&& getFromRingBuffer(emitReadingStartIndex, (int)(j * 3 + 10 + 1)) == 0
										&& getFromRingBuffer(emitReadingStartIndex, (int)(j * 3 + 10 + 2)) == 0
										)){
										emitPunchRecordSize = (int)j;
										break;
									}
								}
							}
						}
					}
					
					if(emitPunchRecordSize != null){	
						// Decodes from the ring buffer again instead of the header copy, because
						// the header may have been accepted in an earlier call.
						int cardNumber = (getFromRingBuffer(emitReadingStartIndex, 4) * 256 + getFromRingBuffer(emitReadingStartIndex, 3)) * 256 + getFromRingBuffer(emitReadingStartIndex, 2);
						int productionWeek = getFromRingBuffer(emitReadingStartIndex, 6);
						int productionYear = getFromRingBuffer(emitReadingStartIndex, 7);
						// Two-digit year: 80 or less counts as 2000s, above as 1900s, e.g. 5 gives
						// 2005 and 95 gives 1995.
						if(productionYear <= 80){
							productionYear += 2000;
						}else{
							productionYear += 1900;
						}
						float cardVersion = 0;
						
						DecimalFormat decimalFormat2 = new DecimalFormat("00");
						DecimalFormat decimalFormat3 = new DecimalFormat("000");
						
						StringBuilder builder = new StringBuilder();
						int checkStartCode = 0;
						int punchTime = 0;
						int lastPunchTime = 0;
						int lastUnitCode = 0;
						// Each record is a code byte followed by a little-endian time in seconds;
						// 0xfe records carry the card version, and codes above 0xfa other than
						// 0xfe are ignored.
						for(i = 0; i < emitPunchRecordSize; i++){
							checkStartCode = getFromRingBuffer(emitReadingStartIndex, (int)(i * 3 + 10));
							punchTime = getFromRingBuffer(emitReadingStartIndex, (int)(i * 3 + 10 + 2)) * 256 + getFromRingBuffer(emitReadingStartIndex, (int)(i * 3 + 10 + 1));
							// A punch becomes a 3-digit code plus HHMMSS, e.g. code 31 at 3725 s
							// gives hour 1, minute 2, second 5 and "031010205"; punches are joined
							// with "_".
							if(checkStartCode <= 0xfa){
								lastPunchTime = punchTime;
								lastUnitCode = checkStartCode;
								int hour = punchTime / 3600;
								int minute = (punchTime - hour * 3600) / 60;
								int seconds = punchTime % 60;
								String punchValue = new StringBuilder(decimalFormat3.format(checkStartCode))
								                    .append(decimalFormat2.format(hour))
								                    .append(decimalFormat2.format(minute))
								                    .append(decimalFormat2.format(seconds))
								                    .toString();
								if(builder.length() != 0) builder.append("_");
								builder.append(punchValue);
							}else if(checkStartCode == 0xfe){
								// The version is minutes.seconds of the time field: 125 gives 2 +
								// 5/100 = 2.05.
								cardVersion = (float)(Math.floor((double)punchTime / 60) + (punchTime % 60) / 100.0);
							}
						}
						
						// When the last punch is not code 0xfa, a 0xfa punch one second later is
						// appended and the read time moves one second on; after "031010205" this
						// adds "250010206".
						if(lastUnitCode != 0
							&& lastUnitCode != 0xfa){
							lastPunchTime ++;
							emitReadingStartDate = new Date(emitReadingStartDate.getTime() + 1000);
							int hour = lastPunchTime / 3600;
							int minute = (lastPunchTime - hour * 3600) / 60;
							int seconds = lastPunchTime % 60;
							String punchValue = new StringBuilder(decimalFormat3.format(0xfa))
							                    .append(decimalFormat2.format(hour))
							                    .append(decimalFormat2.format(minute))
							                    .append(decimalFormat2.format(seconds))
							                    .toString();
							if(builder.length() != 0) builder.append("_");
							builder.append(punchValue);
						}
						
						String body = builder.toString();
						// Card value: read time as yyyyMMddHHmmss, "_ _", 8-digit card number,
						// "_", 4-digit year and 2-digit week, "_", version with two decimals,
						// "/mk2emd/", then the punches.
						String cardValue = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(emitReadingStartDate)
						    + "_ _"
	                        + String.format("%08d", cardNumber) + "_"
                            + String.format("%04d", productionYear) + String.format("%02d", productionWeek) + "_"
                            + String.format("%.2f", cardVersion) + "/mk2emd/"
	                        + body;
						// Object id: prefix + "E" + card number + "_" + upper-case hex of the
						// whole day serial of the read time minus 25000, upper-case hex of its
						// seconds of day, "_" + the last punch time, so the same card read at
						// another time or with other punches gets a different id.
						String cardObjectId = OBJECT_ID_CARD_DATA + "E"
						    + Integer.toString(cardNumber) + "_"
						    + Integer.toHexString((int)Math.floor(getMsTimeSerial(emitReadingStartDate)) - 25000).toUpperCase(Locale.US)
						    + Integer.toHexString(getSeconds(emitReadingStartDate)).toUpperCase(Locale.US) + "_"
						    + Integer.toString(lastPunchTime);
						
						writeLog("[CommThread] read " + cardNumber + " " + cardValue);
						
						raiseCardRead(deviceIndex, new CardData(emitReadingStartDate, cardNumber, EDeviceType.EMIT.name(), cardObjectId, cardValue));
						
						// Consumes the 10-byte header and the decoded records; any further bytes
						// are examined by the next call.
						checkedByteSize = emitReadingStartIndex + 10 + ((long)emitPunchRecordSize) * 3;
						emitReadingStartIndex = null;
						emitReadingStartDate = null;
						
						// Recorded after a full decode, so the five-second duplicate check in the
						// header search refers to completed reads.
						lastCardNumber = cardNumber;
						lastCardReadTime = new Date();
						return;
					}
				}
			}while(reLoop);
			
			// With no header pending, all bytes but the last ten have been searched, so
			// checkedByteSize moves up to receivedBytesSize - 10; e.g. 100 received and 40 checked
			// gives 90, keeping room for a header still arriving.
			if(!reLoop && emitReadingStartIndex == null){
				if(receivedBytesSize - 10 > checkedByteSize){
					checkedByteSize = receivedBytesSize - 10;
				}
				return;
			}
		}
		
		/**
		 * Collects every complete CRC-valid frame in the buffer, discards bytes that cannot start
		 * one, and then handles the frames in order; a frame is STX 0x02, command, length, data,
		 * two CRC bytes and ETX 0x03, which is length + 6 bytes in all.
		 */
		private void checkSiRingBuffer(OutputStream aOut, UsbSerialPort aSerialPort) throws IOException{
			long i, j;
			boolean reLoop;
			boolean waitingConnectiongData;
			int[] returnArray;
			int[] crc;
			long returnValueLength;
			List<int[]> returnArrayList = null;
			int[] intArrayForCheckSum;
			Date nowDate = new Date();
			
			do{
				reLoop = false;
				waitingConnectiongData = false;
				// The scan restarts from the new checkedByteSize after each accepted frame; a 0x02
				// without a valid frame behind it is passed over one byte at a time.
				for(i = checkedByteSize; i < receivedBytesSize; i++){
					if(getFromRingBuffer(i, 0) == 0x02){
						returnValueLength = getFromRingBuffer(i, 2);
						
						// A length that reaches past the received bytes means the frame is still
						// arriving, so scanning stops and the bytes are kept; e.g. length 3 at
						// position 10 needs 19 bytes received.
						if(returnValueLength + i + 6 > receivedBytesSize){
							waitingConnectiongData = true;
							break;
						}
						// ETX must sit at offset length + 5, e.g. offset 8 for length 3.
						if(getFromRingBuffer(i, (int)(returnValueLength + 5)) == 0x03){
							// The CRC covers the command, length and data bytes, offsets 1 to
							// length + 2, and is compared with the two bytes at length + 3 and
							// length + 4.
							intArrayForCheckSum = new int[(int)returnValueLength + 2];
							for(j = 1; j < returnValueLength + 3; j++){
								intArrayForCheckSum[(int)j - 1] = getFromRingBuffer(i, (int)j);
							}
							crc = SportIdentUtility.getSICommandCrc(intArrayForCheckSum);
							if(getFromRingBuffer(i, (int)(returnValueLength + 3)) == crc[0]
							    && getFromRingBuffer(i, (int)(returnValueLength + 4)) == crc[1]){
								
								if(returnArrayList == null) returnArrayList = new ArrayList<int[]>();
								// Stored frames keep STX, command, length and data but drop CRC
								// and ETX, so data byte k of a frame is at index 3 + k in the
								// handlers below.
								returnArray = new int[(int)returnValueLength + 3];
								for(j = 0; j < returnValueLength + 3; j++){
									returnArray[(int)j] = getFromRingBuffer(i, (int)j);
								}
								returnArrayList.add(returnArray);
								checkedByteSize = i + returnValueLength + 6;
								reLoop = true;
								break;
							}
						}
					}
				}
			}while(reLoop);
			
			// When no frame is waiting, the remaining bytes cannot begin a frame; they are logged
			// in hex and dropped so the next call does not scan them again.
			if(!waitingConnectiongData && receivedBytesSize > checkedByteSize){
				StringBuilder builder = new StringBuilder();
				for(i = 0; i < receivedBytesSize - checkedByteSize; i++){
					int b = getFromRingBuffer(checkedByteSize, (int)(i));
					builder.append(((b < 0x10) ? "0" : "") + Integer.toHexString(b) + " ");
				}
				
				writeLog("[CommThread] skipped " + Long.toString(receivedBytesSize-checkedByteSize) + " bytes ( " + builder.toString() + ")");
				
				checkedByteSize = receivedBytesSize;
			}
			
			if(returnArrayList != null){
				int deviceCmd;
				int cardNumber;
				SiCardData siCardData;
				String cardValue;
				String cardObjectId;
				
				SiacRadioReceivedData siacRadioData;
				int siacIndex;
				int siacSize;
				boolean startReading;
				boolean finishReading;
				
				// Each frame is handled on its own; a duplicate detection uses continue to skip
				// just that frame.
				for(int[] readReturnArray : returnArrayList){
					try{
						deviceCmd = readReturnArray[1];
						
						switch(deviceCmd){
	        			
			            // The reply to the mode command sent at thread start; it is answered by
			            // asking the station for its protocol settings.
			            case 0xf0: // GetProtocolConfig
			            	
	                        writeLog("[CommThread] send GetProtocolConfig to " + address);
	            			
	                        sendSiGetProtocolConfig(aOut, aSerialPort);
	            			
			            	break;
			            // Byte 6 of the reply holds the settings: bit 0 must be set or the thread
			            // ends with an IOException asking for extended protocol, and bit 1 set
			            // only raises an auto send warning before the station is asked to beep.
			            case 0x83: // GetSystemValue
	            			
			            	// Extended Protocol
			            	if((readReturnArray[6] & 1) == 1){
			            		
			            		if((readReturnArray[6] & 2) == 2){
		            				raiseCommError(getString(R.string.message_auto_send_mode));
		            			}
	            				
	            				writeLog("[CommThread] send BeepFromStation to " + address);
	            				
	            				sendSiBeepFromStation(aOut, aSerialPort);
	            			}
	            			else{
	            				throw new IOException("Set extended protocol \'ON\'.");
	            			}
	            			
			            	break;
			            // A complete SI5 card arrives in one frame: it is decoded, stored and
			            // acknowledged so the station can release the card.
			            case 0xb1: // GetSICard5
			            	
			            	siCardData = new SiCardData();
			            	siCardData.setSiCard5Data(nowDate, readReturnArray);
			            	
			            	cardNumber = siCardData.getCardNumber();
			            	cardValue = siCardData.toCardValue();
			            	cardObjectId = siCardData.buildObjectId();
			            	
			            	writeLog("[CommThread] read " + cardNumber + " " + cardValue);
			            	
			            	raiseCardRead(deviceIndex, new CardData(nowDate, cardNumber, EDeviceType.SI.name(), cardObjectId, cardValue));
			            	
			            	lastCardNumber = cardNumber;
			            	lastCardReadTime = nowDate;
			            	
			            	sendSiAck(aOut, aSerialPort);
			            	break;
	                    // SI6 blocks are requested in the order 0, 1, 6, 7, 2, 3, 4, 5, and byte
	                    // 24 of block 0 gives the punch count that decides when to stop.
	                    case 0xe1: // GetSICard6
	                    	
	                    	if(siReadingRecordList != null){
	                    		
	                    		Integer nextBlockNumber = null;
	                    		boolean complete = false;
	                    		
	                    		int blockNumber = readReturnArray[5];
	                    		siReadingRecordList.put(blockNumber, readReturnArray);
	                    		
	                    		// Block 0 is always requested first, so it is in the map when
	                    		// later blocks arrive.
	                    		int punchCount = siReadingRecordList.get(0)[24];
	                    		
	                    		// For example 20 punches finish at block 6 (20 <= 32), 40 at block
	                    		// 7 (40 <= 64) and 70 at block 2 (70 <= 96); block 5 always
	                    		// finishes.
	                    		switch(blockNumber){
		                    	case 0:
		                    		nextBlockNumber = 1;
		                    		break;
		                    	case 1:
		                    		nextBlockNumber = 6;
		                    		break;
		                    	case 2:
		                    	case 3:
	                    		case 4:
	                    			nextBlockNumber = blockNumber + 1;
		                    		if(punchCount <= (blockNumber + 1) * 32){
	                    				complete = true;
	                    			}
		                    		break;
		                    	case 5:
		                    		complete = true;
		                    		break;
		                    	case 6:
		                    		nextBlockNumber = 7;
		                    		if(punchCount <= (blockNumber - 5) * 32){
	                    				complete = true;
	                    			}
		                    		break;
		                    	case 7:
		                    		nextBlockNumber = 2;
		                    		if(punchCount <= (blockNumber - 5) * 32){
	                    				complete = true;
	                    			}
		                    		break;
		                    	}
		                    	
		                    	// A finished card is acknowledged and the block map cleared, so
		                    	// block replies arriving later are ignored until the next
		                    	// detection.
		                    	if(complete){
		                    		
		                    		siCardData = new SiCardData();
		                    		siCardData.setSiCard6Data(nowDate, siReadingRecordList);
									
									cardValue = siCardData.toCardValue();
									cardObjectId = siCardData.buildObjectId();
									
									writeLog("[CommThread] read " + siReadingCardNumber + " " + cardValue);
									
									raiseCardRead(deviceIndex, new CardData(nowDate, siReadingCardNumber, EDeviceType.SI.name(), cardObjectId, cardValue));
									
									lastCardNumber = siReadingCardNumber;
									lastCardReadTime = nowDate;
		                    		
		                    		sendSiAck(aOut, aSerialPort);
	                    			siReadingRecordList = null;
		                    		
		                    	}else if(nextBlockNumber != null){
		                    		
		                    		// Progress shows the block about to be requested.
		                    		raiseCardReading(deviceIndex, siReadingCardNumber, nextBlockNumber);
		                    		sendSiGetSICard6(aOut, aSerialPort, nextBlockNumber);
		                    		
		                    	}
	                    	}
	                    	
	                    	break;
				    	// Byte 6 is a series value: 1 counts as 0, otherwise it adds series*100000
				    	// to the 16-bit number in bytes 7 and 8; e.g. 2, 0x30, 0x39 give 200000 +
				    	// 12288 + 57 = 212345.
				    	case 0xe5: // SI-Card 5 detected
	                    	
	                    	cardNumber = ((readReturnArray[6] == 1) ? 0 : readReturnArray[6]) * 100000 + readReturnArray[7] * 256 + readReturnArray[8];
				    		
				    		if(cardNumber == lastCardNumber 
	                            && lastCardReadTime != null
	                            && nowDate.getTime() - lastCardReadTime.getTime() < 5000){
	                            
	                            // Throw away this data.
	                            continue;
	                            
	                        }
				    		
				    		writeLog("[CommThread] reading " + cardNumber + " from " + address);
	            			
	            			raiseCardReading(deviceIndex, cardNumber, null);
	                    	
	            			// Detection only broadcasts progress; the card data comes in the 0xb1
	            			// reply to this request.
	            			sendSiGetSICard5(aOut, aSerialPort);
	                    	break;
	                    case 0xe8: // SI-Card 8 or later detected
	                    	
	                    	// Three-byte big-endian number in bytes 6 to 8; a new detection
	                    	// replaces any unfinished block map.
	                    	cardNumber = (readReturnArray[6] * 256 + readReturnArray[7]) * 256 + readReturnArray[8];
	                    	
	                    	if(cardNumber == lastCardNumber 
	                            && lastCardReadTime != null
	                            && nowDate.getTime() - lastCardReadTime.getTime() < 5000){
	                            
	                            // Throw away this data.
	                            continue;
	                            
	                        }
	            			
	            			writeLog("[CommThread] reading " + cardNumber + " from " + address);
	            			
	            			siReadingRecordList = new HashMap<Integer, int[]>();
	            			siReadingCardNumber = cardNumber;
	            			
	            			raiseCardReading(deviceIndex, cardNumber, 0);
	                    	
	            			// SI8 and later cards always start at block 0, which holds the series
	            			// and punch count used to choose later blocks.
	            			sendSiGetSICard8(aOut, aSerialPort, 0);
	                    	break;
	                    // SI6 numbers use four bytes, 5 to 8, big-endian.
	                    case 0xe6: // SI-Card 6 detected
	                    	
	                    	cardNumber = ((readReturnArray[5] * 256 + readReturnArray[6]) * 256 + readReturnArray[7]) * 256 + readReturnArray[8];
	                    	
	                    	if(cardNumber == lastCardNumber 
	                            && lastCardReadTime != null
	                            && nowDate.getTime() - lastCardReadTime.getTime() < 5000){
	                            
	                            // Throw away this data.
	                            continue;
	                            
	                        }
	            			
	            			writeLog("[CommThread] reading " + cardNumber + " from " + address);
	            			
	            			siReadingRecordList = new HashMap<Integer, int[]>();
	            			siReadingCardNumber = cardNumber;
	            			
	            			raiseCardReading(deviceIndex, cardNumber, 0);
	                    	
	            			sendSiGetSICard6(aOut, aSerialPort, 0);
	                    	break;
	                    // The low nibble of byte 30 of block 0 selects the layout: 0x0F uses the
	                    // long block sequence below, series up to 6 finish after blocks 0 and 1.
	                    case 0xef: // GetSICard8 (SI-Card 8 or later)
	                    	
	                    	if(siReadingRecordList != null){
	                    		
	                    		Integer nextBlockNumber = null;
	                    		boolean complete = false;
	                    		
	                    		int blockNumber = readReturnArray[5];
	                    		siReadingRecordList.put(blockNumber, readReturnArray);
	                    		
	                    		int[] firstBlock = siReadingRecordList.get(0);
	                    		int cardSeries = firstBlock[30] & 0x0F;
	                    		
	                    		if(cardSeries == 0x0F){
	                    			// For the 0x0F layout, byte 28 of block 0 is the punch count.
	                    			int punchCount = firstBlock[28];
		                    		switch(blockNumber){
		                    		case 0:
		                    			// Card numbers 7000000..7999999 and 9000000..9999999 go
		                    			// straight from block 0 to block 4; others read block 3
		                    			// first.
		                    			if((siReadingCardNumber >= 7000000 && siReadingCardNumber <= 7999999)
		                    				|| (siReadingCardNumber >= 9000000 && siReadingCardNumber <= 9999999)){
		                    				nextBlockNumber = 4;
		                    			}else{
		                    				nextBlockNumber = 3;
		                    			}
		                    			break;
		                    		case 1:
		                    			if(punchCount > 40){
		                    				nextBlockNumber = 2;
		                    			}else{
		                    				nextBlockNumber = 4;
		                    			}
		                    			break;
		                    		case 2:
		                    			nextBlockNumber = 4;
		                    			break;
		                    		case 3:
		                    			// Byte 72 of block 3 decides whether block 1 is read
		                    			// before the punch blocks.
		                    			if(readReturnArray[72] >= 4){
		                    				nextBlockNumber = 1;
		                    			}else{
		                    				nextBlockNumber = 4;
		                    			}
		                    			break;
		                    		case 4:
		                    		case 5:
		                    		case 6:
	                    				nextBlockNumber = blockNumber + 1;
			                    		// Punch blocks start at block 4 with 32 punches each; e.g.
			                    		// 50 punches read 4 (50 > 32) and finish at 5 (50 <= 64),
			                    		// while block 7 always finishes.
			                    		if(punchCount <= (blockNumber - 3) * 32){
		                    				complete = true;
		                    			}
			                    		break;
		                    		case 7:
		                    			complete = true;
		                    			break;
		                    		}
	                    		}
	                    		else if(cardSeries <= 6){
	                    			if(blockNumber == 0){
	                    				nextBlockNumber = 1;
	                    			}else{
	                    				complete = true;
	                    			}
	                    		}
		                    	
		                    	if(complete){
		                    		
		                    		siCardData = new SiCardData();
		                    		// The 0x0F layout is decoded as SI10 data, all other finished
		                    		// layouts as SI8 data.
		                    		if(cardSeries == 0x0F){
		                    			siCardData.setSiCard10Data(nowDate, siReadingRecordList);
		                    		}else{
		                    			siCardData.setSiCard8Data(nowDate, siReadingRecordList);
		                    		}
									
									cardValue = siCardData.toCardValue();
									cardObjectId = siCardData.buildObjectId();
									
									writeLog("[CommThread] read " + siReadingCardNumber + " " + cardValue);
									
									raiseCardRead(deviceIndex, new CardData(nowDate, siReadingCardNumber, EDeviceType.SI.name(), cardObjectId, cardValue));
									
									lastCardNumber = siReadingCardNumber;
									lastCardReadTime = nowDate;
		                    		
		                    		sendSiAck(aOut, aSerialPort);
	                    			siReadingRecordList = null;
		                    		
		                    	}else if(nextBlockNumber != null){
		                    		
		                    		raiseCardReading(deviceIndex, siReadingCardNumber, nextBlockNumber);
		                    		sendSiGetSICard8(aOut, aSerialPort, nextBlockNumber);
		                    		
		                    	}
	                    	}
	                    	
	                    	break;
				    	// SIAC data arrives unasked in fragments, which are gathered per card
				    	// number in the shared siacRadioBuffer until the announced count is
				    	// reached.
				    	case 0xd3: // SIAC radio data
				    		
				    		// Bit 7 of byte 3 must be set; otherwise the frame is dropped and an
				    		// auto send warning is raised.
				    		if((readReturnArray[3] & 0x80) != 0x80){
				    			raiseCommError(getString(R.string.message_auto_send_mode));
				    			continue;
	            			}
				    		
				    		// Frames with 0xFF in byte 4 and 1 in byte 13 are dropped without a
				    		// message.
				    		if(readReturnArray[4] == 0xFF 
				    			&& readReturnArray[13] == 1){
				    			
				    			continue;
				    			
				    		}
			    			
			    			// Big-endian number in bytes 6 to 8; number 0 is dropped.
			    			cardNumber = (readReturnArray[6] * 256 + readReturnArray[7]) * 256 + readReturnArray[8];
			    			
			    			if(cardNumber == 0){
				                 // Throw away this data.
				                continue;
				            }
			    			
			    			// Byte 14 is this fragment's index and byte 15 the number of
			    			// fragments; e.g. with a count of 3, indexes 0, 1 and 2 complete the
			    			// card.
			    			siacIndex = readReturnArray[14];
			    			siacSize = readReturnArray[15];
			    			
			    			startReading = false;
			    			finishReading = false;
			    			
			    			// The whole lookup and update is under the buffer lock, because
			    			// ControlThread removes expired entries from another thread.
			    			synchronized(siacRadioBuffer){
			    				Integer key = Integer.valueOf(cardNumber);
			    				siacRadioData = siacRadioBuffer.get(key);
				    			
				    			if(siacRadioData == null){
				    				siacRadioData = new SiacRadioReceivedData();
				    				siacRadioData.cardNumber = cardNumber;
				    				siacRadioData.readStartDate = nowDate;
				    				siacRadioData.recordSize = siacSize;
				    				siacRadioData.recordList = new HashMap<Integer, int[]>();
				    				siacRadioBuffer.put(key, siacRadioData);
				    				
				    				startReading = true;
				    				
				    			}else if(siacRadioData.recordSize != siacSize){
				    				// A changed fragment count starts the collection over,
				    				// dropping fragments gathered under the old count.
				    				siacRadioData.recordSize = siacSize;
				    				siacRadioData.recordList = new HashMap<Integer, int[]>();
				    			}
				    			
				    			// An index at or above the count is not stored, though it still
				    			// refreshes readLastDate.
				    			if(siacIndex < siacSize){
				    				siacRadioData.recordList.put(Integer.valueOf(siacIndex), readReturnArray);
				    			}
				    			
				    			siacRadioData.readLastDate = nowDate;
				    			
				    			// The entry is removed as soon as it is complete, so a repeat
				    			// transmission of the same card starts a new collection.
				    			if(siacRadioData.recordList.size() >= siacSize){
				    				siacRadioBuffer.remove(key);
				    				finishReading = true;
				    			}
			    			}
			    			
			    			if(startReading){
			    				
			    				writeLog("[CommThread] reading " + cardNumber + " received from " + address);
		            			
			    			}
			    			
	            			if(siacIndex < siacSize){
	            				raiseCardReading(deviceIndex, cardNumber, siacIndex);
	            			}
	            			
	            			if(finishReading){
	            				
	            				// A finished transfer is dropped when it matches the last card
	            				// read on this thread, with no time limit, unlike the five-second
	            				// check for other frames.
	            				if(cardNumber != lastCardNumber){
	            					
		                    		siCardData = new SiCardData();
		                    		siCardData.setSiacRadioData(siacRadioData);
									
									cardValue = siCardData.toCardValue();
									cardObjectId = siCardData.buildObjectId();
									
									writeLog("[CommThread] read " + cardNumber + " " + cardValue);
									
									raiseCardRead(deviceIndex, new CardData(nowDate, cardNumber, EDeviceType.SI.name(), cardObjectId, cardValue));
									
									lastCardNumber = cardNumber;
									lastCardReadTime = nowDate;
		                    		
	            				}
	            				
	            			}
	            			
	            			break;
						default:
							break;
						}
					}catch(IOException e){
						// I/O errors end the thread and reach ControlThread as a dead reader; any
						// other error affects only this frame, which is logged, and the next frame
						// is processed.
						throw e;
					}catch(Exception e){
						writeLog(e.getMessage(), e);
					}
				}
			}
		}
		
		/**
		 * Maps an absolute stream position plus offset onto the ring; e.g. position 4094 with
		 * offset 5 reads slot 3.
		 */
		private int getFromRingBuffer(long aStartIndex, int aOffset){
			int i = (int)((aOffset + aStartIndex) % ringBuffer.length);
			return ringBuffer[i];
		}
		
		/**
		 * The command bytes are built by SportIdentUtility.getSIExtendedCommand; this one and the
		 * beep use the complete sequence flag, the requests below do not.
		 */
		private void sendSiSetMsMode(OutputStream aOut, UsbSerialPort aSerialPort){
			byte cmd = (byte)0xf0;
			byte[] args = new byte[]{'M'};
			sendSiCommand(aOut, aSerialPort, cmd, args, true);
		}
		
		/**
		 * Its reply comes back as command 0x83 and is checked for the extended protocol bit.
		 */
		private void sendSiGetProtocolConfig(OutputStream aOut, UsbSerialPort aSerialPort){
			byte cmd = (byte)0x83;
			byte[] args = new byte[]{'t', 1};
			sendSiCommand(aOut, aSerialPort, cmd, args, false);
		}
		
		private void sendSiBeepFromStation(OutputStream aOut, UsbSerialPort aSerialPort){
			byte cmd = (byte)0xF9;
			byte[] args = new byte[]{1};
			sendSiCommand(aOut, aSerialPort, cmd, args, true);
		}
		
		/**
		 * Its reply comes back as command 0xb1 with the whole SI5 card.
		 */
		private void sendSiGetSICard5(OutputStream aOut, UsbSerialPort aSerialPort){
			byte cmd = (byte)0xb1;
			byte[] args = new byte[0];
			sendSiCommand(aOut, aSerialPort, cmd, args, false);
		}
		
		/**
		 * The block number goes in the single argument byte; replies come back as command 0xe1
		 * with the block number at index 5.
		 */
		private void sendSiGetSICard6(OutputStream aOut, UsbSerialPort aSerialPort, int aBlockNumber){
			byte cmd = (byte)0xe1;
			byte[] args = new byte[]{(byte)aBlockNumber};
			sendSiCommand(aOut, aSerialPort, cmd, args, false);
		}
		
		/**
		 * Replies come back as command 0xef with the block number at index 5.
		 */
		private void sendSiGetSICard8(OutputStream aOut, UsbSerialPort aSerialPort, int aBlockNumber){
			byte cmd = (byte)0xef;
			byte[] args = new byte[]{(byte)aBlockNumber};
			sendSiCommand(aOut, aSerialPort, cmd, args, false);
		}
		
		/**
		 * Writes a single 0x06 byte on its own thread, so the reader thread never blocks on
		 * output; an error is only logged and does not end the reader.
		 */
		private void sendSiAck(final OutputStream aOut, final UsbSerialPort aSerialPort){
			
			Thread thread = new Thread("SendSIAck"){
            	public void run(){
            		try {
    					// ACK
    					byte[] values = new byte[] {0x06};
    					if(aOut != null){
    						aOut.write(values);
    						aOut.flush();
    					}else if(aSerialPort != null){
    						aSerialPort.write(values, USB_SERIAL_TIMEOUT);
    					}
    				}
    				catch (IOException e) { 
    					writeLog("[CommThread] IOException at " + address, e);
    				}
            	}
            };
            thread.start();
		}
		
		/**
		 * Every command is written on a new thread after a 200 ms pause, so the reader keeps
		 * reading while the station gets time before the next command; the Bluetooth stream is
		 * used when present, otherwise the USB port.
		 */
		private void sendSiCommand(final OutputStream aOut, final UsbSerialPort aSerialPort, final byte aCommand, final byte[] aArgs, final boolean aUseCompleteSequence){
			Thread thread = new Thread("SendSICommand"){
            	public void run(){
            		try {
    					try{sleep(200);}catch(InterruptedException ie){}
    					if(aOut != null){
    						aOut.write(SportIdentUtility.getSIExtendedCommand(aCommand, aArgs, aUseCompleteSequence));
    						aOut.flush();
    					}else if(aSerialPort != null){
    						aSerialPort.write(SportIdentUtility.getSIExtendedCommand(aCommand, aArgs, aUseCompleteSequence), USB_SERIAL_TIMEOUT);
    					}
    				}
    				catch (IOException e) { 
    					writeLog("[CommThread] IOException at " + address, e);
    				}
            	}
            };
            thread.start();
		}
		
	}
	
	/**
	 * Fragments of one SIAC transfer: readStartDate is the first fragment, readLastDate the latest
	 * one used for the five-second timeout, recordSize the announced count and recordList the
	 * frames by index.
	 */
	public class SiacRadioReceivedData{
		public int cardNumber;
		public Date readStartDate;
		public Map<Integer, int[]> recordList;
		public Date readLastDate;
		public int recordSize;
	}
	
	/**
	 * Converts a date into a fractional number of days counted from a fixed millisecond constant,
	 * shifted by the zone and DST offset in effect now rather than at aDate.
	 */
	private static double getMsTimeSerial(Date aDate){
		
		Calendar c = Calendar.getInstance();
		long offsetMs = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		// Dividing by 86400000 keeps the fraction, and callers take its floor for the whole day
		// count.
		return (((double)aDate.getTime()) - (-2209161600000L - offsetMs)) / (24 * 60 * 60 * 1000);
	}
	
	/**
	 * Seconds since local midnight, e.g. 01:02:05 gives 3725.
	 */
	private static int getSeconds(Date aDate){
		Calendar c = Calendar.getInstance();
		c.setTime(aDate);
		return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
	}
	
	/**
	 * Opens today's log file in the app files directory, appending when it exists, and writes a
	 * separator line to mark each service start; returns null when the file cannot be opened, and
	 * writeLog then logs only to Log.
	 */
	@SuppressWarnings("resource")
	private PrintWriter makeLogWriter(){
		
		PrintWriter writer = null;
        
		try{
		    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		    
		    String fileName = LOG_FILE_PRIFIX + dateFormat.format(new Date()) + LOG_FILE_SUFFIX;
			
	        // The existence check picks append or create mode so earlier runs of the same day are
	        // kept.
	        File dataFile = new File(getFilesDir().getPath() + '/' + fileName);
	        if (dataFile.exists()){
	            
	            FileOutputStream out = openFileOutput(fileName, Context.MODE_APPEND);
	            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out), 4096));
	        }
	        else{
	            FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
	            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out), 4096));
	        }
            
            // The 4096-character buffer means lines reach the file only when it fills or in
            // onDestroy, so a killed process loses the latest lines.
            writer.println("-----------------------");
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }
		
		return writer;
	}
	
	/**
	 * Called from the main thread and from reader and helper threads, so a new SimpleDateFormat is
	 * made on each call rather than sharing one.
	 */
	private void writeLog(String aMessage){
		Log.i(TAG, aMessage);
		if(logWriter != null){ 
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
			logWriter.println(dateFormat.format(new Date()) + "," + aMessage);
		}
	}
	
	/**
	 * The stack trace goes to the file and standard error only while the log writer exists; Log.e
	 * gets it in every case.
	 */
	private void writeLog(String aMessage, Throwable aThrowable){
		Log.e(TAG, aMessage, aThrowable);
		if(logWriter != null){ 
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
			logWriter.println(dateFormat.format(new Date()) + "," + aMessage);
			aThrowable.printStackTrace(logWriter);
			aThrowable.printStackTrace();
		}
	}
	
	/**
	 * Fixes today's data file name at service creation, so a service running past midnight keeps
	 * adding to the file of the day it started.
	 */
	private void loadCardReadingLog(){
		
		SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		cardDataFileName = DATA_FILE_PRIFIX + fileDateFormat.format(new Date()) + DATA_FILE_SUFFIX;
		
		Pair<List<CardData>, Map<String, CardData>> pair = loadCardReadingLog(cardDataFileName);
		cardDataList = pair.getOne();
		cardDataMap = pair.getTwo();
	}
	
	/**
	 * Rebuilds the card list and index from one data file; a missing file gives empty collections,
	 * and a line that fails to parse is logged and skipped.
	 */
	private Pair<List<CardData>, Map<String, CardData>> loadCardReadingLog(String aFileName){
		
		SimpleDateFormat readDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		
		List<CardData> retList = new ArrayList<CardData>();
		Map<String, CardData> retMap = new HashMap<String, CardData>();
		BufferedReader reader;
		
		try {
			File dataFile = new File(getFilesDir().getPath() + '/' + aFileName);
			if (dataFile.exists()) {
				
				FileInputStream in = openFileInput(aFileName);
				reader = new BufferedReader(new InputStreamReader(in));
				String line;
		    	// Each line starts with the write timestamp; a DATA line continues with read time,
		    	// number, type, object id and value, and a RESULT line with object id, start
		    	// number, runner name and result.
		    	while((line = reader.readLine()) != null){
		    		try{
		    			if(!line.equals("")){
			    			String[] elements = line.split("\t");
			    			if(elements.length > 2){
				    			// The first DATA line for an object id wins, matching the
				    			// duplicate rule in raiseCardRead.
				    			if(elements[1].equals("DATA")){
				    				Date readDate = readDateFormat.parse(elements[2]);
				    				int cardNumber = Integer.parseInt(elements[3]);
				    				String cardType = elements[4];
				    				String cardObjectId = elements[5];
				    				String cardValue = elements[6];
				    				CardData cardData = new CardData(readDate, cardNumber, cardType, cardObjectId, cardValue);
				    				
				    				synchronized(retMap){
				    					if(!retMap.containsKey(cardObjectId)){
				    						retMap.put(cardObjectId, cardData);
				    						retList.add(cardData);
				    					}
				    				}
				    			}else if(elements[1].equals("RESULT")){
				    				// A RESULT line only updates a card loaded from an earlier
				    				// DATA line, which appendCardDataLog keeps in order.
				    				String cardObjectId = elements[2];
				    				synchronized(retMap){
				    					CardData cardData = retMap.get(cardObjectId);
				    					if(cardData != null){
				    						cardData.sent = true;
				    						cardData.startNumber = elements[3];
				    						cardData.runnerName = elements[4];
				    						cardData.managedResult = elements[5];
				    					}
				    				}
				    			}
			    			}
		    			}
		    		}catch(Exception e){
	    				e.printStackTrace();
	        			writeLog(e.getMessage(), e);
	    			}
	    		}
		    	reader.close();
			}
	    	
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return new Pair<List<CardData>, Map<String, CardData>>(retList, retMap);
	}
	
	private void appendCardReadLog(CardData aCardData){
		SimpleDateFormat readDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		
		// Tab-separated, so a tab inside the card value would shift the fields when the line is
		// read back.
		String value = "\t" + readDateFormat.format(aCardData.readDate)
		     + "\t" + Integer.toString(aCardData.cardNumber)
		     + "\t" + aCardData.cardType
		     + "\t" + aCardData.cardObjectId
		     + "\t" + aCardData.cardValue;
		
		appendCardDataLog("DATA" + value);
	}
	
	private void appendCardResultLog(String aOriginalCardObjectId, String aStartNumber, String aRunnerName, String aResult){
        // Written with the same field order that loadCardReadingLog reads for RESULT lines.
        String value = "RESULT"
            + "\t" + aOriginalCardObjectId
            + "\t" + aStartNumber
            + "\t" + aRunnerName
            + "\t" + aResult;
        
        appendCardDataLog(value);
    }
	
	/**
	 * synchronized on the service so lines from different threads never interleave; the file is
	 * opened and closed for every line, so each record is on disk before the call returns.
	 */
	@SuppressWarnings("resource")
	private synchronized void appendCardDataLog(String aValue){
		
		SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        java.io.PrintWriter writer = null; 
        
        try{
            File dataFile = new File(getFilesDir().getPath() + '/' + cardDataFileName);
            
            // The existence check picks append or create mode, so the first write of a day creates
            // the file.
            if (dataFile.exists()){
                FileOutputStream out = openFileOutput(cardDataFileName, Context.MODE_APPEND);
                writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out), 1024));
            }
            else {
                FileOutputStream out = openFileOutput(cardDataFileName, Context.MODE_PRIVATE);
                writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out), 1024));
            }
            
            // The write timestamp becomes field 0, which loadCardReadingLog skips.
            writer.println(logDateFormat.format(new Date()) + "\t" + aValue);
            writer.flush();
    		writer.close();
            
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }
	}
	
    /**
     * Returns the day of the current data file first, then the day of every other data file,
     * sorted newest first; a file name that fails to parse stops the scan and the days found so
     * far are returned.
     */
    public List<Date> getCardReadingLogDateList(){
		
	    List<Date> dateList = new ArrayList<Date>();
	    File[] files;
	    
	    try{
	        
	        File dataFileDir = new File(getFilesDir().getPath());
	        files = dataFileDir.listFiles();
	        
	        int prifixLength = DATA_FILE_PRIFIX.length();
	        
	        SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
	        
	        // Today's day comes from the file name itself, so it is listed even before a card has
	        // been read.
	        Date todayDate = fileDateFormat.parse(cardDataFileName.substring(prifixLength, prifixLength + 8));
	        dateList.add(todayDate);
	        
	        String fileName;
	        for(File file : files) {
	        	
	        	fileName = file.getName();
	        	
	        	// The current file is skipped here because it was added above.
	        	if(!fileName.equals(cardDataFileName) && fileName.startsWith(DATA_FILE_PRIFIX) && fileName.endsWith(DATA_FILE_SUFFIX)){
	        		dateList.add(fileDateFormat.parse(fileName.substring(prifixLength, prifixLength + 8)));
	        	}
	        }
	        
	    }catch (Exception e){
	        e.printStackTrace();
	    }
	    
	    // Sorting ascending and then reversing gives newest first.
	    Collections.sort(dateList);
	    Collections.reverse(dateList);
	    
        return dateList;
    }
	
	// Delete old log file  
	private void deleteOldLog(){
		
		// Log and data files are both deleted when the date in their name is more than 28 days
		// old; e.g. a file named with a day 30 days ago is deleted and one 27 days ago is kept.
		try{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
			
			File filesDir = new File(getFilesDir().getPath());
			File[] files = filesDir.listFiles();
			
			int logFilePrifixLength = LOG_FILE_PRIFIX.length();
			int dataFilePrifixLength = DATA_FILE_PRIFIX.length();
			
			List<File> deleteFileList = new ArrayList<File>();
			
			String fileName;
			for(File file : files) {
				fileName = file.getName();
				if(fileName.startsWith(LOG_FILE_PRIFIX) && fileName.endsWith(LOG_FILE_SUFFIX)){
					String dateString = fileName.substring(logFilePrifixLength, logFilePrifixLength + 8);
					try{
						// The name's date parses to local midnight of that day, and the comparison
						// uses milliseconds.
						Date date = dateFormat.parse(dateString);
						// 2419200000 : 28 days msec.
						if(date.getTime() < System.currentTimeMillis() - 2419200000L){
							deleteFileList.add(file);
						}
					}catch(ParseException e){
						e.printStackTrace();
					}
				}else if(fileName.startsWith(DATA_FILE_PRIFIX) && fileName.endsWith(DATA_FILE_SUFFIX)){
					String dateString = fileName.substring(dataFilePrifixLength, dataFilePrifixLength + 8);
					try{
						Date date = dateFormat.parse(dateString);
						// 2419200000 : 28 days msec.
						if(date.getTime() < System.currentTimeMillis() - 2419200000L){
							deleteFileList.add(file);
						}
					}catch(ParseException e){
						e.printStackTrace();
					}
				}
			}
			
			// Deletion happens after the scan, so the file array is not changed while it is read.
			for(File file : deleteFileList) {
				writeLog("[deleteOldLog] delete " + file.getName());
				file.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Read by bound clients to decide whether to start or stop.
	 */
	public EConnectionStatus getConnectionStatus(){
		return connectionStatus;
	}
	
	/**
	 * Read on Volley worker threads in getHeaders and written there in parseNetworkResponse.
	 */
	public String getSessionCookie(){
		return sessionCookie;
	}
	
	public void setSessionCookie(String aSessionCookie){
		sessionCookie = aSessionCookie;
	}
	
	public String getServerDomain(){
		return serverDomain;
	}
	
	/**
	 * Called when a login reply redirects to another domain; requests built after this go to the
	 * new domain.
	 */
	public void setServerDomain(String aServerDomain){
		serverDomain = aServerDomain;
	}
	
	public String getEventName(){
		return eventName;
	}
	
	public String getEventId(){
		return eventId;
	}
	
	/**
	 * Returns the cards of one day: today's come from memory, other days are read from their file
	 * each time and are empty when no file exists.
	 */
	public List<CardData> getCardDataList(Date aDate){
		
		List<CardData> retList = null;
		
		SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		String fileName = DATA_FILE_PRIFIX + fileDateFormat.format(aDate) + DATA_FILE_SUFFIX;
		
		if(fileName.equals(cardDataFileName)){
			
			// The list is copied under the lock, so the caller can iterate while readers add
			// cards; the CardData objects themselves are shared and may still be updated by later
			// results.
			synchronized(cardDataMap){
				int size = cardDataList.size();
				retList = new ArrayList<CardData>(size);
				for(int i=0;i<size;i++){
					retList.add(cardDataList.get(i));
				}
			}
				
		}else{
			
			Pair<List<CardData>, Map<String, CardData>> pair = loadCardReadingLog(fileName);
			retList = pair.getOne();
		}
		
		return retList;
	}
	
	/**
	 * Returns an empty string when the package cannot be found, so requests then carry an empty
	 * appVersion.
	 */
	public static String getVersionName(Context aContext){
		String ret = "";
		PackageManager pm = aContext.getPackageManager();
		try{
			PackageInfo packageInfo = pm.getPackageInfo(aContext.getPackageName(), 0);
			ret = packageInfo.versionName;
		}catch(PackageManager.NameNotFoundException e){}
		return ret;
	}
	
}
