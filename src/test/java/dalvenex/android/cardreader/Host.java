package dalvenex.android.cardreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in Robolectric: it creates the real BluetoothService and hands its binder to
 * every bindService call, as Android would.
 */
public class Host {

	public static BluetoothService bindService() {
		Application application = RuntimeEnvironment.getApplication();
		BluetoothService service = Robolectric.setupService(BluetoothService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, BluetoothService.class), service.onBind(null));
		return service;
	}
}
