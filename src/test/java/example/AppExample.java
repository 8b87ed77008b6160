/*
 * Runs an app-like client for one minute against a StandInServer already listening. One printer
 * receiver is registered for both the connection-change broadcast and message broadcasts carrying
 * the package category. The printer tells the two apart by whether the state extra is present.
 * After ServiceInterface asks for the connection, the test creates the requested PushService
 * itself. It then keeps idling the main looper and prints each notification once.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.jpush.android.helpers.ConnectingHelper;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceInterface;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's example, not part of the test run: an app that starts push through ServiceInterface
 * against the running stand-in, then prints for a minute what it receives.
 * Run: mvn test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BroadcastReceiver printer = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(ConnectingHelper.EXTRA_STATE);
				System.out.println("app received: " + (state != null ? state
						: "message " + intent.getStringExtra("title") + " / " + intent.getStringExtra("message")));
			}
		};
		app.registerReceiver(printer, new IntentFilter(app.getPackageName() + ConnectingHelper.ACTION_CONNECTION_CHANGED));
		IntentFilter messages = new IntentFilter(PushReceiver.mLog_strs[32]);
		messages.addCategory(app.getPackageName());
		app.registerReceiver(printer, messages);

		ServiceInterface.startConnection(app);
		// Robolectric plays the system: it creates the service that the app asked for.
		Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// getAllNotifications returns everything posted so far, so the set skips those already
		// printed: add returns false for them.
		Set<Notification> shown = new HashSet<>();
		// Each pass idles the main looper so broadcasts and service callbacks run, then sleeps 100
		// ms, for 60 s in all.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			ShadowLooper.idleMainLooper();
			for (Notification n : shadowOf(manager).getAllNotifications()) {
				if (shown.add(n)) System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
						+ " / " + n.extras.getString(Notification.EXTRA_TEXT));
			}
		}
	}
}
