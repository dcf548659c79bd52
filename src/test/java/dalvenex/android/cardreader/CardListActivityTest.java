/*
 * Drives the card list screen against stored card files and the local test server. Each test
 * writes data or log files straight into app storage, in the layout the service reads: a timestamp
 * column, then tab-separated records. The first test opens the list from MainActivity's menu and
 * checks the rows for each date. It then confirms a resend and hands the list's result back to
 * MainActivity, which must happen before the server records the read. The second test only creates
 * the service and checks which dated files survive.
 */
package dalvenex.android.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cloudserver.CloudServer;
import dalvenex.android.cardreader.BluetoothService.EConnectionStatus;
import dalvenex.android.cardreader.BluetoothService.EDeviceType;

@RunWith(RobolectricTestRunner.class)
public class CardListActivityTest {

	/**
	 * Formats the day aDaysAgo days before now as yyyyMMdd, the stamp used in data and log file
	 * names; the long constant keeps the millisecond product from overflowing int, e.g. 29 days is
	 * 2505600000 ms, above Integer.MAX_VALUE.
	 */
	private static String day(int aDaysAgo) {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(System.currentTimeMillis() - aDaysAgo * 86400000L));
	}

	/**
	 * Writes each record after a fixed timestamp and a tab, one per line; with no lines it creates
	 * an empty file, which is all the cleanup test needs.
	 */
	private static void write(String aName, String... aLines) throws Exception {
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(aName, Context.MODE_PRIVATE);
		for (String line : aLines) {
			out.write(("2026/01/01 00:00:00\t" + line + "\n").getBytes("UTF-8"));
		}
		out.close();
	}

	/**
	 * Renders one row through the adapter and joins its two text views with " | " so one assertion
	 * can match the whole row.
	 */
	private static String row(ListView aList, int aPosition) {
		View view = aList.getAdapter().getView(aPosition, null, aList);
		return ((TextView) view.findViewById(android.R.id.text1)).getText() + " | "
				+ ((TextView) view.findViewById(android.R.id.text2)).getText();
	}

	@Test
	public void listsTheCardsOfADateNewestFirstAndResendsOne() throws Exception {
		String today = day(0);
		String older = day(3);
		// Today's file holds two reads, of which only card 12345 has a RESULT line; the older file
		// holds one read whose result is PENDING with an empty bib and name.
		write(BluetoothService.DATA_FILE_PRIFIX + today + BluetoothService.DATA_FILE_SUFFIX,
				"DATA\t" + today + "100000\t12345\tSI\tCARD_S12345_1\tV2_first",
				"RESULT\tCARD_S12345_1\t101\tAnna Berg\tOK",
				"DATA\t" + today + "101000\t54321\tSI\tCARD_S54321_2\tV2_second");
		write(BluetoothService.DATA_FILE_PRIFIX + older + BluetoothService.DATA_FILE_SUFFIX,
				"DATA\t" + older + "090000\t777\tEMIT\tCARD_E777_3\tE_third",
				"RESULT\tCARD_E777_3\t\t\tPENDING");
		// The service is connected to this server because the resend at the end goes out through
		// it.
		CloudServer server = Host.startServer("account|club|secret|E1", "event|E1|Spring Sprint");
		BluetoothService service = Host.bindService();
		Host.start(service, server, EDeviceType.SI, new ArrayList<String>(), 38400, false);
		Host.waitFor(() -> service.getConnectionStatus() == EConnectionStatus.CONNECTED);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.mnuCardList);
		Intent listIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		CardListActivity list = Robolectric.buildActivity(CardListActivity.class, listIntent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Spinner dates = (Spinner) list.findViewById(R.id.cboFileDate);
		// One spinner entry per date that has a data file, shown in the device's date format; the
		// older date sits at position 1, so entries run newest first.
		assertEquals(2, dates.getCount());
		assertEquals(android.text.format.DateFormat.getDateFormat(list).format(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(older)),
				dates.getItemAtPosition(1));
		ListView cards = (ListView) list.findViewById(R.id.lstCardList);
		assertEquals(2, cards.getAdapter().getCount());
		// Rows run newest first within the date, 10:10:00 before 10:00:00; a card with no RESULT
		// line carries the not-sent label, and one with a result shows bib, name and verdict after
		// its time.
		assertEquals("<54321> " + list.getString(R.string.label_not_sent) + " | 10:10:00", row(cards, 0));
		assertEquals("<12345> | 10:00:00 (101) Anna Berg  OK", row(cards, 1));

		dates.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, cards.getAdapter().getCount());
		assertEquals("<777> | 09:00:00  PENDING", row(cards, 0));

		dates.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Position 1 is card 12345 after the newest-first sort; confirming the dialog finishes the
		// list with a result.
		cards.performItemClick(null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());

		// The resend only happens once MainActivity receives the list's result; the server then
		// gets the object id and value stored on the card's DATA line.
		shadowOf(main).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		Host.waitFor(() -> server.reads.size() == 1);
		assertEquals("CARD_S12345_1", server.reads.get(0).get("cardObjectId"));
		assertEquals("V2_first", server.reads.get(0).get("cardValue"));
		service.tryStopService();
		server.stop();
	}

	@Test
	public void logAndCardFilesOlderThan28DaysAreDeletedWhenTheServiceStarts() throws Exception {
		// Files 29 days old must go and files 27 days old must stay, for both the log and the data
		// prefix.
		String[] names = {BluetoothService.LOG_FILE_PRIFIX + day(29) + BluetoothService.LOG_FILE_SUFFIX,
				BluetoothService.DATA_FILE_PRIFIX + day(29) + BluetoothService.DATA_FILE_SUFFIX,
				BluetoothService.LOG_FILE_PRIFIX + day(27) + BluetoothService.LOG_FILE_SUFFIX,
				BluetoothService.DATA_FILE_PRIFIX + day(27) + BluetoothService.DATA_FILE_SUFFIX};
		for (String name : names) {
			write(name);
		}
		// Creating the service is enough, because Robolectric.setupService runs its onCreate; no
		// start command is sent.
		Robolectric.setupService(BluetoothService.class);
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(false, context.getFileStreamPath(names[0]).exists());
		assertEquals(false, context.getFileStreamPath(names[1]).exists());
		assertTrue(context.getFileStreamPath(names[2]).exists());
		assertTrue(context.getFileStreamPath(names[3]).exists());
	}
}
