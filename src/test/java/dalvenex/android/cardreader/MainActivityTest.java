package dalvenex.android.cardreader;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensWithVersionTitleAndDeviceTypeChoice() {
		Host.bindService();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("Ver.1.0.0", ((TextView) activity.findViewById(R.id.lblVersionName)).getText().toString());
		TextView title = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.lblActivityTitle);
		assertEquals(activity.getString(R.string.title_activity_main), title.getText().toString());
		assertEquals("server.example", ((TextView) activity.findViewById(R.id.txtDomain)).getText().toString());

		View baudrate = activity.findViewById(R.id.rdoBaudrate);
		View checksum = activity.findViewById(R.id.chkIgnoreCheckSum);
		assertEquals(View.GONE, baudrate.getVisibility());
		assertEquals(View.GONE, checksum.getVisibility());

		RadioGroup device = (RadioGroup) activity.findViewById(R.id.rdoDevice);
		device.check(R.id.rdoDeviceEMIT);
		assertEquals(View.GONE, baudrate.getVisibility());
		assertEquals(View.VISIBLE, checksum.getVisibility());

		device.check(R.id.rdoDeviceSI);
		assertEquals(View.VISIBLE, baudrate.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lblBaudrate).getVisibility());
		assertEquals(View.GONE, checksum.getVisibility());
	}
}
