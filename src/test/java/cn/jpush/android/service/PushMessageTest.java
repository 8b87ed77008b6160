/*
 * Exercises PushReceiver along the message path. Messages that the StandInServer pushes to a
 * connected PushService are posted or broadcast to the app and acked. Clicks on posted
 * notifications report and open a link or the launcher activity. Ordered broadcasts forwarded by
 * another app are handled or passed on. Toasts and forwarding to the app follow what the manifest
 * declares. Each instance registers a PushReceiver at priority 1 and `after` at priority 0 for
 * S[26], so forwarded broadcasts reach PushReceiver first and `after` sees only what it lets
 * through.
 */
package cn.jpush.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.net.Uri;
import android.util.Log;

import cn.jpush.android.AppResources;
import cn.jpush.android.PushConfig;
import cn.jpush.android.data.MessageStore;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import pushserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	static final String[] S = PushReceiver.mLog_strs;
	final Application app = TestSupport.context();
	final String pkg = app.getPackageName();

	List<Intent> listen(String action, int priority) {
		List<Intent> got = new CopyOnWriteArrayList<>();
		IntentFilter filter = new IntentFilter(action);
		filter.setPriority(priority);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, filter);
		return got;
	}

	List<Notification> posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	String title(Notification n) {
		return "" + n.extras.getCharSequence(Notification.EXTRA_TITLE);
	}

	/**
	 * Calls onReceive directly, then idles the main looper so anything PushReceiver posted there
	 * has run before the test asserts.
	 */
	void receive(Context context, Intent intent) {
		new PushReceiver().onReceive(context, intent);
		ShadowLooper.idleMainLooper();
	}

	/** Another app's service forwards messages: ordered broadcasts, to PushReceiver first, then to after. */
	{
		IntentFilter filter = new IntentFilter(S[26]);
		filter.setPriority(1);
		app.registerReceiver(new PushReceiver(), filter);
	}
	final List<Intent> after = listen(S[26], 0);

	String key = TestSupport.APP_KEY;

	/**
	 * Builds the broadcast from a status, the JSON text, a message id and the app key; key is a
	 * field so a test can switch to a key that isn't this app's.
	 */
	void forward(int status, String text, String id) {
		app.sendOrderedBroadcast(new Intent(S[26]).putExtra(S[44], status).putExtra(S[43], text).putExtra(S[37], id).putExtra(S[3], key), null);
		ShadowLooper.idleMainLooper();
	}

	List<String> reports() throws Exception {
		List<String> codes = new ArrayList<>();
		for (String r : PushConfig.takePendingReports(app)) {
			JSONObject json = new JSONObject(r);
			codes.add(json.get("msg_id") + ":" + json.get("result"));
		}
		return codes;
	}

	@Test
	public void pushedMessagesArePostedOrSentToTheAppAndAcked() throws Exception {
		StandInServer standIn = TestSupport.standIn();
		List<String> states = TestSupport.connectionStates();
		List<Intent> got = listen(S[32], 0);
		ServiceController<PushService> service = TestSupport.service(PushService.strings[21]);
		TestSupport.await("connected", () -> states.contains("CONNECTED"));
		standIn.push(TestSupport.APP_KEY, "{\"type\":9,\"title\":\"F\",\"message\":\"f\"}");
		// The type 9 push before these gets no ack: acked must hold exactly the type 0 and type 1
		// ids, in push order.
		long note = standIn.push(TestSupport.APP_KEY, "{\"type\":0,\"title\":\"T\",\"message\":\"M\"}");
		long custom = standIn.push(TestSupport.APP_KEY, "{\"type\":1,\"message\":\"C\",\"extras\":{\"k\":\"v\"}}");
		TestSupport.await("acks", () -> standIn.acked.contains(custom) && !got.isEmpty());
		assertEquals(List.of(note, custom), standIn.acked);
		assertEquals(1, posted().size());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("T", title(posted().get(0)));
		assertEquals("M", "" + posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
		assertTrue(MessageStore.getMessage(app, "" + note).startsWith(note + MessageStore.SEPARATOR));
		assertEquals(1, got.size());
		// The type 1 message reaches the app as an S[32] broadcast with the package as category
		// and its extras as JSON text.
		assertTrue(got.get(0).hasCategory(pkg));
		assertEquals("{\"k\":\"v\"}", got.get(0).getStringExtra("extras"));
		TestSupport.stop(service, standIn);
	}

	@Test
	public void clickReportsAndOpensTheLinkOrTheMessage() throws Exception {
		forward(1, "{\"type\":0,\"title\":\"L\",\"link\":\"http://x.org/\"}", "17");
		forward(1, "{\"type\":0,\"title\":\"A\",\"alias\":\"other\"}", "28");
		ComponentName main = new ComponentName(pkg, "Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
		for (String t : new String[] {"L", "A"}) {
			for (Notification n : posted()) {
				if (title(n).equals(t)) {
					// Each click replays, through PushReceiver, the intent saved in that
					// notification's content PendingIntent, L before A.
					receive(app, shadowOf(n.contentIntent).getSavedIntent());
				}
			}
		}
		// Robolectric hands back the most recent activity start first, so A's launch comes before
		// L's VIEW.
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(main, launch.getComponent());
		assertEquals("28", launch.getStringExtra("message_id"));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://x.org/", view.getDataString());
		// Reports follow message order: 17's two codes, then 28's three, where 28 alone adds 1100.
		assertEquals(List.of("17:1000", "17:1002", "28:1000", "28:1002", "28:1100"), reports());
	}

	@Test
	public void receiptIsReported() throws Exception {
		receive(app, new Intent(S[31], Uri.parse("message:5")));
		assertEquals(List.of("5:1018"), reports());
	}

	@Test
	public void forwardedMessageIsProcessedUnlessTheServiceRunsOrItHasNoText() {
		// With a matching key and the service not running, PushReceiver posts T and does not pass
		// the broadcast on to after.
		forward(1, "{\"type\":0,\"title\":\"T\"}", "3");
		assertTrue(after.isEmpty());
		assertEquals("T", title(posted().get(0)));
		PushConfig.setStopState(app, 1);
		AppResources.serviceRunning = true;
		// Messages 4 (stop state set, service marked running), 5 (no text) and 6 (another key)
		// each pass on to after and post nothing: three in after, one posted.
		forward(0, "{\"type\":0,\"title\":\"U\"}", "4");
		AppResources.serviceRunning = false;
		forward(1, null, "5");
		key = "another-key";
		forward(1, "{\"type\":0,\"title\":\"V\"}", "6");
		assertEquals(3, after.size());
		assertEquals(1, posted().size());
		assertTrue(ShadowLog.getLogsForTag(S[48]).stream().anyMatch(l -> l.type == Log.ERROR && S[21].equals(l.msg)));
	}

	@Test
	public void toastShowsAndForwardReachesTheAppOnlyWhenDeclared() {
		for (int style : new int[] {-1, 1, 2}) {
			receive(app, new Intent(S[50]).putExtra(S[23], true).putExtra(S[42], "t" + style).putExtra(S[49], style));
			assertEquals("t" + style, ShadowToast.getTextOfLatestToast());
		}
		List<Intent> got = listen(S[32], 0);
		// Copies the permission argument into the intent, because the received intent doesn't
		// otherwise show which permission it was sent with.
		Context context = new ContextWrapper(app) {
			@Override
			public void sendBroadcast(Intent intent, String permission) {
				super.sendBroadcast(intent.putExtra("permission", permission), permission);
			}
		};
		PushConfig.saveAppInfo(app, pkg, TestSupport.APP_KEY);
		receive(context, new Intent(S[50]).putExtra("k", "v"));
		// With no manifest receiver for S[32] and the package category, nothing is forwarded and
		// the saved app info is removed.
		assertTrue(got.isEmpty());
		assertFalse(PushConfig.prefs(app).contains(PushConfig.KEY_APP_INFO));
		IntentFilter filter = new IntentFilter(S[32]);
		filter.addCategory(pkg);
		ComponentName receiver = new ComponentName(pkg, "AppReceiver");
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, filter);
		// Once such a receiver is declared, the same intent goes out with its extras and category,
		// under the package name plus S[2] as permission.
		receive(context, new Intent(S[50]).putExtra("k", "v"));
		assertEquals("v", got.get(0).getStringExtra("k"));
		assertTrue(got.get(0).hasCategory(pkg));
		assertEquals(pkg + S[2], got.get(0).getStringExtra("permission"));
	}
}
