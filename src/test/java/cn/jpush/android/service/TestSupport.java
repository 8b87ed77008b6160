/*
 * Holds shared helpers for the service tests. standIn resets static connection state and opens a
 * StandInServer on port 17000 for APP_KEY, and service then creates and starts PushService. await
 * polls a condition while running the main looper, and connectionStates records connection
 * broadcasts. stop ends a test in order. Tests call standIn before service, so the service meets a
 * fresh server and fresh static state.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.jpush.android.helpers.ConnectingHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import pushserver.StandInServer;

/** Starts the stand-in on the manifest's port and the service as the app would, and waits on both. */
final class TestSupport {
	static final String APP_KEY = "demo-app-key";

	/**
	 * Kept so that the next standIn can close a server that a failed test left open, freeing the
	 * port for the new bind.
	 */
	private static StandInServer last;

	/** A new stand-in on the manifest's port; the last test's one is closed, should it have failed. */
	static StandInServer standIn() throws Exception {
		if (last != null) {
			last.close();
		}
		// Static connection state outlives a test; resetting it keeps a new service from seeing
		// the previous handle, closing flag or thread.
		PushConnectThread.connHandle.set(0);
		PushConnectThread.closing.set(false);
		ConnectionThread.instance = null;
		return last = new StandInServer(17000, APP_KEY);
	}

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			// The sleep gives the service's and the server's own threads time between looper runs.
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, false);
	}

	/** The ConnectState names that the app's broadcast receiver got. */
	static List<String> connectionStates() {
		final List<String> states = new CopyOnWriteArrayList<String>();
		Context context = context();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				states.add(intent.getStringExtra(ConnectingHelper.EXTRA_STATE));
			}
		}, new IntentFilter(context.getPackageName() + ConnectingHelper.ACTION_CONNECTION_CHANGED));
		return states;
	}

	/** A created PushService, started with the action as ServiceInterface sends it. */
	static ServiceController<PushService> service(String action) {
		Intent intent = new Intent(context(), PushService.class).setAction(action).putExtra("from", "test");
		return Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
	}

	static void stop(ServiceController<PushService> controller, StandInServer standIn) throws Exception {
		// Destroy first, then wait for the ConnectionThread before closing the server, and idle
		// once more to deliver the broadcasts left on the main looper.
		controller.destroy();
		controller.get().connectionThread.join(5000);
		standIn.close();
		ShadowLooper.idleMainLooper();
	}
}
