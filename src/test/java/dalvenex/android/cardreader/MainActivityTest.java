/*
 * Exercises MainActivity's settings screen: which device options are visible, how settings are
 * saved and restored, and how the adapter spinner is filled from bonded Bluetooth devices and
 * permitted USB devices. setUp bonds one station address and binds the real service through Host.
 * USB permission answers arrive as broadcasts, and the main looper is idled so the activity
 * handles them before the spinner is read.
 */
package dalvenex.android.cardreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		Station.bond("00:11:22:33:44:55");
		Host.bindService();
	}

	private static String text(MainActivity aActivity, int aId) {
		return ((TextView) aActivity.findViewById(aId)).getText().toString();
	}

	@Test
	public void opensWithVersionTitleAndDeviceTypeChoice() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("Ver.1.0.0", text(activity, R.id.lblVersionName));
		TextView title = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.lblActivityTitle);
		assertEquals(activity.getString(R.string.title_activity_main), title.getText().toString());
		// The domain field shows a default before anything has been saved.
		assertEquals("server.example", text(activity, R.id.txtDomain));

		View baudrate = activity.findViewById(R.id.rdoBaudrate);
		View checksum = activity.findViewById(R.id.chkIgnoreCheckSum);
		// With no device chosen, the baud rate and checksum options are both hidden.
		assertEquals(View.GONE, baudrate.getVisibility());
		assertEquals(View.GONE, checksum.getVisibility());

		RadioGroup device = (RadioGroup) activity.findViewById(R.id.rdoDevice);
		// EMIT shows only the ignore-checksum box; SI shows the baud rate group with its label and
		// hides the box.
		device.check(R.id.rdoDeviceEMIT);
		assertEquals(View.GONE, baudrate.getVisibility());
		assertEquals(View.VISIBLE, checksum.getVisibility());

		device.check(R.id.rdoDeviceSI);
		assertEquals(View.VISIBLE, baudrate.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lblBaudrate).getVisibility());
		assertEquals(View.GONE, checksum.getVisibility());
	}

	@Test
	public void settingsAreSavedOnStartAndShownOnTheNextLaunch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioGroup) activity.findViewById(R.id.rdoDevice)).check(R.id.rdoDeviceSI);
		((RadioGroup) activity.findViewById(R.id.rdoBaudrate)).check(R.id.rdoBaudrate4800);
		((EditText) activity.findViewById(R.id.txtUserId)).setText("club");
		((EditText) activity.findViewById(R.id.txtPassword)).setText("secret");
		((EditText) activity.findViewById(R.id.txtUserName)).setText("Reader");
		((EditText) activity.findViewById(R.id.txtDomain)).setText("127.0.0.1:8080");
		((Spinner) activity.findViewById(R.id.cboAdapter)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The start command saves every field, and a newly built activity must show them all
		// again.
		shadowOf(activity).clickMenuItem(R.id.mnuCommand);

		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.id.rdoDeviceSI, ((RadioGroup) next.findViewById(R.id.rdoDevice)).getCheckedRadioButtonId());
		assertEquals(R.id.rdoBaudrate4800, ((RadioGroup) next.findViewById(R.id.rdoBaudrate)).getCheckedRadioButtonId());
		assertEquals("club", text(next, R.id.txtUserId));
		assertEquals("secret", text(next, R.id.txtPassword));
		assertEquals("Reader", text(next, R.id.txtUserName));
		assertEquals("127.0.0.1:8080", text(next, R.id.txtDomain));
		// Spinner entry 1 is the bonded station, shown with its address.
		assertEquals("Station [00:11:22:33:44:55]", ((Spinner) next.findViewById(R.id.cboAdapter)).getSelectedItem());
	}

	private static void answerUsbPermission(UsbDevice aDevice, boolean aGranted) {
		// The broadcast carries the device and the answer, as the activity's permission receiver
		// expects.
		Intent intent = new Intent("com.android.example.USB_PERMISSION");
		intent.putExtra(UsbManager.EXTRA_DEVICE, aDevice);
		intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, aGranted);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void adapterListHoldsBondedDevicesAndUsbDevicesOncePermitted() {
		// Both devices start without permission; only the one that is granted gets listed.
		UsbDevice granted = Station.attachUsb("/dev/bus/usb/001/002", false);
		UsbDevice refused = Station.attachUsb("/dev/bus/usb/001/003", false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		answerUsbPermission(granted, true);
		answerUsbPermission(refused, false);

		SpinnerAdapter adapters = ((Spinner) activity.findViewById(R.id.cboAdapter)).getAdapter();
		assertEquals(3, adapters.getCount());
		// Entry 0 is a placeholder, then come bonded stations, then permitted USB devices.
		assertEquals("---", adapters.getItem(0));
		assertEquals("Station [00:11:22:33:44:55]", adapters.getItem(1));
		assertEquals("USB device [/dev/bus/usb/001/002]", adapters.getItem(2));
	}

	@Test
	public void usbPermissionAnsweredWhileTheDialogPausesTheScreenFillsTheList() {
		UsbDevice device = Station.attachUsb("/dev/bus/usb/001/002", false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The answer arrives while the activity is paused, as when the permission dialog covers
		// it; after resume the granted device must still be listed.
		controller.pause();
		answerUsbPermission(device, true);
		controller.resume();

		SpinnerAdapter adapters = ((Spinner) controller.get().findViewById(R.id.cboAdapter)).getAdapter();
		assertEquals(3, adapters.getCount());
		assertEquals("USB device [/dev/bus/usb/001/002]", adapters.getItem(2));
	}
}
