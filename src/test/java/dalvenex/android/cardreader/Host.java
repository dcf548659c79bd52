/*
 * Lets tests run the real BluetoothService inside Robolectric against a local CloudServer. Tests
 * call startServer first, because start needs the server's port, then bindService and start. After
 * that, waitFor is how they let the main looper deliver callbacks and broadcasts before asserting.
 */
package dalvenex.android.cardreader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cloudserver.CloudServer;

/**
 * The host's part in Robolectric: it creates the real BluetoothService, hands its binder to every
 * bindService call and delivers the app's startService calls to it, as Android would.
 */
public class Host {

	public static BluetoothService bindService() {
		Application application = RuntimeEnvironment.getApplication();
		// setupService creates the service and runs onCreate; the binder from onBind is then
		// registered, so any bindService for BluetoothService receives it.
		BluetoothService service = Robolectric.setupService(BluetoothService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, BluetoothService.class), service.onBind(null));
		return service;
	}

	/** Starts the service as MainActivity joins it: setCondition, then the start. */
	public static void start(BluetoothService aService, CloudServer aServer, BluetoothService.EDeviceType aType,
			List<String> aAddresses, int aBaudrate, boolean aIgnoreChecksum) {
		// The domain points at the local server's port, and club and secret match the account line
		// the tests give startServer.
		aService.setCondition(aType, aAddresses, "127.0.0.1:" + aServer.getPort(), "club", "secret", "Reader",
				aBaudrate, aIgnoreChecksum);
		aService.onStartCommand(new Intent(), 0, 1);
	}

	/** Delivers the startService calls made since the last delivery (Robolectric records bindService there too). */
	public static void deliverStarts(BluetoothService aService) {
		// Idles first so work queued on the main looper gets to make its startService calls.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			aService.onStartCommand(intent, 0, 1);
		}
	}

	/** Runs the main looper, where Volley and the service's broadcasts deliver, until aCondition holds. */
	public static void waitFor(Callable<Boolean> aCondition) throws Exception {
		// Polls every 20 ms for up to 20 s; the condition is checked after each idle and before
		// the deadline, so a condition that turns true on the last pass still passes, and fail
		// throws to end the loop.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (aCondition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** The server replacement on a free port, with the given data file lines; the app's HTTPS trusts it. */
	public static CloudServer startServer(String... aLines) throws Exception {
		File data = File.createTempFile("cloud", ".txt");
		data.deleteOnExit();
		Files.write(data.toPath(), Arrays.asList(aLines), StandardCharsets.UTF_8);
		// Sets the JVM-wide default, so every HttpsURLConnection the app opens uses
		// CloudServer.tls().
		HttpsURLConnection.setDefaultSSLSocketFactory(CloudServer.tls().getSocketFactory());
		// Port 0 lets the server take a free port, which callers read back through getPort.
		return new CloudServer(0, data.getPath()).start();
	}
}
