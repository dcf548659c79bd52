/*
 * Checks that the log screen lists only log and card files, log files first and each group newest
 * first, and that tapping an entry shares the file's text. Files are written raw into app storage
 * before the activity is built, so its list sees them.
 */
package dalvenex.android.cardreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

	private static void write(String aName, String aText) throws Exception {
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(aName, Context.MODE_PRIVATE);
		out.write(aText.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void listsLogAndCardFilesNewestFirstAndSharesTheTappedOne() throws Exception {
		String log = BluetoothService.LOG_FILE_PRIFIX;
		String card = BluetoothService.DATA_FILE_PRIFIX;
		write(log + "20261201.txt", "old log\n");
		write(log + "20261214.txt", "new log\n");
		write(card + "20261201.txt", "old\tcards\n");
		// This file has no final newline, which shows that sharing puts a newline after each line.
		write(card + "20261214.txt", "line one\nline two");
		// A name with neither prefix must not appear.
		write("other.txt", "not listed\n");

		LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lstLogList);
		ListAdapter adapter = list.getAdapter();

		assertEquals(4, adapter.getCount());
		assertEquals(log + "20261214.txt", adapter.getItem(0));
		assertEquals(log + "20261201.txt", adapter.getItem(1));
		assertEquals(card + "20261214.txt", adapter.getItem(2));
		assertEquals(card + "20261201.txt", adapter.getItem(3));

		// Position 2 is the newer card file.
		list.performItemClick(null, 2, 2);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("text/plain", shared.getType());
		assertEquals("line one\nline two\n", shared.getStringExtra(Intent.EXTRA_TEXT));
	}
}
