/*
 * Shows the card readings kept by BluetoothService for one date chosen in a spinner, and lets the
 * user resend one of them. onResume binds the service and onPause unbinds it; once connected,
 * refreshDateSpinner loads the dates, selects the first and calls refreshCardList, which fetches
 * that date's cards in reverse order. A spinner change goes through the same refreshCardList path.
 * Tapping a card while the service reports CONNECTED asks for confirmation, then returns the
 * card's command string as the activity result and finishes.
 */
package dalvenex.android.cardreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import dalvenex.android.util.UiEventHandler;

public class CardListActivity extends Activity {
	
	/**
	 * Null until onServiceConnected runs and again after a disconnect; the item click checks it
	 * before offering a resend.
	 */
	private BluetoothService bluetoothService;
	/**
	 * Non-null while a bind is in effect; onResume uses null to avoid binding twice and onPause
	 * clears it.
	 */
	private ServiceConnection bluetoothServiceConnection;
	
	/**
	 * Each change to the spinner or list made by this class is wrapped in setIgnoreEvent(true) and
	 * setIgnoreEvent(false).
	 */
	private UiEventHandler uiEventListner;
	
	/**
	 * Spinner positions index into this list, because the spinner adapter is filled from it in the
	 * same order.
	 */
	private List<Date> dateList;

	private Date selectedDate;
	/**
	 * The list adapter is built on this same list, so a clicked row position indexes it directly.
	 */
	private List<CardData> cardList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_list);
		
		this.uiEventListner = new UiEventHandler() {

			@Override
			public void listItemClicked(int aId, int aPosition, View aListItem) {
				switch (aId) {
				case R.id.lstCardList:
					// The click does nothing unless cards are loaded and the service is bound and
					// reports CONNECTED.
					if (CardListActivity.this.cardList != null && 
							bluetoothService != null &&
							bluetoothService.getConnectionStatus()== BluetoothService.EConnectionStatus.CONNECTED) {
						// Declared final so the dialog's button listener can still read it after
						// this method has returned.
						final CardData cardData = CardListActivity.this.cardList.get(aPosition);
						
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CardListActivity.this); 
						dialogBuilder.setTitle(R.string.dialog_send_again);
						dialogBuilder.setPositiveButton(R.string.dialog_stop_yes, new DialogInterface.OnClickListener () {
							@Override
							public void onClick(DialogInterface aDialog, int aWhich) {
								Intent intentForActivity = new Intent();
								// The extra holds the tab-separated form that the CardData string
								// constructor parses back.
								intentForActivity.putExtra(BluetoothService.PARAM_KEY_CARD_COMMAND_STRING, cardData.toCommandString());
								CardListActivity.this.setResult(RESULT_OK, intentForActivity);
								CardListActivity.this.finish();
							}
						});
						// The negative button has an empty handler, so it only closes the dialog.
						dialogBuilder.setNegativeButton(R.string.dialog_stop_no, new DialogInterface.OnClickListener () {
							@Override
							public void onClick(DialogInterface aDialog, int aWhich) {
							}
						});
						dialogBuilder.show(); 
					}
					break;
				}
			}

			@Override
			public void spinnerItemSelected(int aId, Integer aPosition, View aListItem) {
				switch (aId) {
				case R.id.cboFileDate:
					CardListActivity.this.uiEventListner.setIgnoreEvent(true);
					// A null position means nothing is selected, which clears selectedDate so
					// refreshCardList shows an empty list.
					if (aPosition == null) {
						CardListActivity.this.selectedDate = null;
					} else {
						CardListActivity.this.selectedDate = CardListActivity.this.dateList.get(aPosition);						
					}
					refreshCardList();
					CardListActivity.this.uiEventListner.setIgnoreEvent(false);
					break;
				}
			}
		};
		this.uiEventListner.listen(this,  R.id.cboFileDate);
		this.uiEventListner.listen(this,  R.id.lstCardList);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// onResume can run many times; a new bind is made only after onPause has dropped the
		// previous connection.
		if (this.bluetoothServiceConnection == null) {
			this.bluetoothServiceConnection = new ServiceConnection() {
				
				@Override
				public void onServiceConnected(ComponentName aName, IBinder aService) {
					// Assumes the binder comes from BluetoothService, the only service bound here.
					CardListActivity.this.bluetoothService = ((BluetoothService.BluetoothServiceBinder) aService).getService();
					refreshDateSpinner();
				}
				@Override
				public void onServiceDisconnected(ComponentName aName) {
					CardListActivity.this.bluetoothService = null;
				}
			};
			Intent intent = new Intent(getApplicationContext(), BluetoothService.class);
			// BIND_AUTO_CREATE starts the service if it is not already running.
			bindService(intent, this.bluetoothServiceConnection, BIND_AUTO_CREATE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (this.bluetoothServiceConnection != null) {
			try {
				// A RuntimeException from unbinding is swallowed so that the connection is still
				// cleared and the next onResume binds again.
				unbindService(this.bluetoothServiceConnection);
			} catch (RuntimeException e) {
			}
			this.bluetoothServiceConnection = null;
		}
	}
	
	private void refreshDateSpinner() {
		// Runs only from onServiceConnected, so bluetoothService is set here.
		this.dateList = CardListActivity.this.bluetoothService.getCardReadingLogDateList();
		
		this.uiEventListner.setIgnoreEvent(true);
		
		ArrayAdapter<String> dateListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		dateListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
		for (Date date : this.dateList) {
			dateListAdapter.add(dateFormat.format(date));
		}
		Spinner spinner = (Spinner)findViewById(R.id.cboFileDate);
		spinner.setAdapter(dateListAdapter);
		
		// The first date is selected; dateList must hold at least one entry or get(0) below
		// throws.
		spinner.setSelection(0);
		
		this.selectedDate = this.dateList.get(0);
		refreshCardList();
		
		this.uiEventListner.setIgnoreEvent(false);
	}
	
	private void refreshCardList() {
		if (this.selectedDate != null) {
			this.cardList = this.bluetoothService.getCardDataList(this.selectedDate);
			// Reverses the list returned by the service in place, so its last entry shows at the
			// top.
			Collections.reverse(this.cardList);
		} else {
			this.cardList = new ArrayList<CardData>();
		}
		ListView lstCardList = (ListView)findViewById(R.id.lstCardList);
		// A new adapter is built on each refresh instead of updating the old one.
		ArrayAdapter<CardData> cardListAdapter = new CardDataAdapter(this, this.cardList);
		lstCardList.setAdapter(cardListAdapter);
	}
	
	/**
	 * Shows each card as a two-line row: the card number on the first line and the read time, plus
	 * any runner details, on the second.
	 */
	private class CardDataAdapter extends ArrayAdapter<CardData> {

		private LayoutInflater layoutInflater;
		private List<CardData> dataList;
		
		public CardDataAdapter(Context aContext, List<CardData> aDataList) {
			super(aContext, 0, aDataList);
			this.dataList = aDataList;
			this.layoutInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressLint("InflateParams")
		@Override
        public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
            View view = aConvertView;

            // A recycled row view is reused; a new two-line row is inflated only when none is
            // passed in.
            if (aConvertView == null) {
                view = layoutInflater.inflate(android.R.layout.simple_list_item_2, null);
            }

            CardData cardData = this.dataList.get(aPosition);
            
            TextView textView1 = (TextView)view.findViewById(android.R.id.text1);
            TextView textView2 = (TextView)view.findViewById(android.R.id.text2);
            // Time of day only; Locale.US keeps the digits ASCII whatever the device locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            if (cardData.sent == true) {
	            textView1.setText("<" + Integer.toString(cardData.cardNumber) + ">");
	            // Both start number and runner name must be non-empty to show them, giving for
	            // example "10:05:30 (101) name  result", with a missing result shown as empty.
	            if (cardData.startNumber != null && cardData.startNumber.equals("") == false && cardData.runnerName != null && cardData.runnerName.equals("") == false) {
		            textView2.setText(new StringBuilder()
		            		.append(dateFormat.format(cardData.readDate))
		            		.append(" (").append(cardData.startNumber).append(") ")
		            		.append(cardData.runnerName)
		            		.append("  ").append(cardData.managedResult == null ? "" : cardData.managedResult)
		            		.toString());	            	
	            }
	            else if (cardData.managedResult != null) {
	            	// Without runner details, a non-null result still follows the time after two
	            	// spaces.
	            	textView2.setText(new StringBuilder()
		            		.append(dateFormat.format(cardData.readDate))
		            		.append("  ").append(cardData.managedResult)
		            		.toString());	            			            	
	            } else {
	            	textView2.setText(dateFormat.format(cardData.readDate));
	            }
            } else {
	            // An unsent card adds the not-sent label after the bracketed number and shows only
	            // the time below.
	            textView1.setText("<" + Integer.toString(cardData.cardNumber) + "> " + getString(R.string.label_not_sent));
	            textView2.setText(dateFormat.format(cardData.readDate));
            }
            return view;
        }
		
	}
}
