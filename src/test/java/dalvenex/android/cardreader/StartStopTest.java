package dalvenex.android.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cloudserver.CloudServer;
import dalvenex.android.cardreader.BluetoothService.EConnectionStatus;

@RunWith(RobolectricTestRunner.class)
public class StartStopTest {

	private static final String[] DATA = {"account|club|secret|E1", "event|E1|Spring Sprint"};
	private CloudServer server;
	private CloudServer otherServer;
	private BluetoothService service;
	private MainActivity activity;

	@After
	public void tearDown() {
		if (this.service != null && this.service.getConnectionStatus() == EConnectionStatus.CONNECTED) {
			this.service.tryStopService();
		}
		this.server.stop();
		if (this.otherServer != null) {
			this.otherServer.stop();
		}
	}

	/** Opens the main screen, fills the form and chooses Start; no adapter, so Yes in the dialog. */
	private void start(String aUserId, String aPassword) {
		this.service = Host.bindService();
		this.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		((RadioGroup) this.activity.findViewById(R.id.rdoDevice)).check(R.id.rdoDeviceSI);
		((EditText) this.activity.findViewById(R.id.txtUserId)).setText(aUserId);
		((EditText) this.activity.findViewById(R.id.txtPassword)).setText(aPassword);
		((EditText) this.activity.findViewById(R.id.txtUserName)).setText("Reader");
		((EditText) this.activity.findViewById(R.id.txtDomain)).setText(domain(this.server));
		shadowOf(this.activity).clickMenuItem(R.id.mnuCommand);
		if (aUserId.length() > 0) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		Host.deliverStarts(this.service);
	}

	private static String domain(CloudServer aServer) {
		return "127.0.0.1:" + aServer.getPort();
	}

	private String loadedUrl() {
		return shadowOf((WebView) this.activity.findViewById(R.id.pnlWebView)).getLastLoadedUrl();
	}

	@Test
	public void startLogsInAndShowsTheMonitorPageWithTheSessionCookie() throws Exception {
		this.server = Host.startServer(DATA);
		start("club", "secret");
		Host.waitFor(() -> loadedUrl() != null);

		assertEquals(EConnectionStatus.CONNECTED, this.service.getConnectionStatus());
		assertTrue(ShadowToast.showedToast("Connected : Spring Sprint"));
		assertEquals("https://" + domain(this.server) + "/cloud/tool/card-reader-monitor.jsp?waiting=true", loadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(domain(this.server)).contains("SESSION="));
		assertFalse(this.activity.findViewById(R.id.txtDomain).isEnabled());
		assertEquals(1, this.server.sessions.size());
		assertEquals("Card Reader : Spring Sprint", shadowOf(shadowOf(this.service).getLastForegroundNotification())
				.getContentTitle().toString());
		assertEquals(this.activity.getString(R.string.button_stop),
				shadowOf(this.activity).getOptionsMenu().findItem(R.id.mnuCommand).getTitle().toString());
	}

	@Test
	public void titleReloadsBackGoesBackAndCloseLeavesTheServiceRunning() throws Exception {
		this.server = Host.startServer(DATA);
		start("club", "secret");
		Host.waitFor(() -> loadedUrl() != null);
		WebView webView = (WebView) this.activity.findViewById(R.id.pnlWebView);
		webView.loadUrl("https://" + domain(this.server) + "/cloud/tool/card-reader-monitor.jsp?show=E1-1&eventId=E1");
		shadowOf(webView).setCanGoBack(true);

		this.activity.getActionBar().getCustomView().performClick();
		assertEquals("https://" + domain(this.server) + "/cloud/tool/card-reader-monitor.jsp?waiting=true", loadedUrl());

		this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(this.activity.isFinishing());

		shadowOf(this.activity).clickMenuItem(R.id.mnuClose);
		assertTrue(this.activity.isFinishing());
		assertEquals(EConnectionStatus.CONNECTED, this.service.getConnectionStatus());
	}

	@Test
	public void startIsRefusedWhenAFieldIsEmpty() throws Exception {
		this.server = Host.startServer(DATA);
		start("", "secret");
		assertEquals("User ID is empty.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(EConnectionStatus.DISCONNECTED, this.service.getConnectionStatus());
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStaysDisconnected() throws Exception {
		this.server = Host.startServer(DATA);
		start("club", "wrong");
		Host.waitFor(() -> ShadowToast.showedToast("Wrong user ID or password"));
		assertEquals(EConnectionStatus.DISCONNECTED, this.service.getConnectionStatus());
		assertTrue(this.activity.findViewById(R.id.txtDomain).isEnabled());
		assertTrue(shadowOf(this.service).isStoppedBySelf());
	}

	@Test
	public void redirectLogsInAgainAtTheGivenDomain() throws Exception {
		this.otherServer = Host.startServer(DATA);
		this.server = Host.startServer("account|club|secret|@" + domain(this.otherServer));
		start("club", "secret");
		Host.waitFor(() -> loadedUrl() != null);
		assertEquals(domain(this.otherServer), this.service.getServerDomain());
		assertEquals(1, this.otherServer.sessions.size());
		assertTrue(loadedUrl().startsWith("https://" + domain(this.otherServer) + "/"));
	}

	@Test
	public void stopLogsOutAndStopsTheService() throws Exception {
		this.server = Host.startServer(DATA);
		start("club", "secret");
		Host.waitFor(() -> loadedUrl() != null);

		shadowOf(this.activity).clickMenuItem(R.id.mnuCommand);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> this.server.sessions.isEmpty() && shadowOf(this.service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(EConnectionStatus.DISCONNECTED, this.service.getConnectionStatus());
		assertTrue(shadowOf(this.service).isStoppedBySelf());
		assertTrue(shadowOf(this.service).isForegroundStopped());
		NotificationManager notifications = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(ShadowToast.showedToast(this.activity.getString(R.string.toast_disconnected)));
		assertTrue(this.activity.findViewById(R.id.txtDomain).isEnabled());
	}
}
