/*
 * Checks how PushReceiver starts and stops PushService in answer to system broadcasts. A boot
 * starts it after a delay, and a resume intent clears the stop state and leads to a connection.
 * Connectivity changes start or stop it according to the network type. ServiceKeepAliveTask starts
 * another app's PushService only once. next pops the latest started service intent and returns its
 * action's index in PushService.strings, so 21 and 25 are compared only as indexes.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.net.ConnectivityManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.NetworkInfo.State;

import cn.jpush.android.PushConfig;
import cn.jpush.android.data.DownloadTask;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import pushserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiverStartTest {
	final Context ctx = TestSupport.context();
	final ShadowApplication app = shadowOf((Application) ctx);

	void receive(Intent intent) {
		new PushReceiver().onReceive(ctx, intent);
	}

	/** The started service's action as its index in PushService.strings; -1: none. */
	int next() {
		Intent started = app.getNextStartedService();
		// An action that isn't in the table also gives -1, since indexOf finds nothing.
		return started == null ? -1 : Arrays.asList(PushService.strings).indexOf(started.getAction());
	}

	@Test
	public void bootStartsServiceAfterDelay() {
		receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
		assertEquals(-1, next());
		// Nothing is started after 499 ms and the service starts on the next millisecond, so the
		// delay is 500 ms on the main looper's clock.
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals(21, next());
	}

	@Test
	public void resumeClearsStopAndConnects() throws Exception {
		StandInServer standIn = TestSupport.standIn();
		PushConfig.setStopState(ctx, 1);
		receive(new Intent(PushReceiver.mLog_strs[22]));
		// The receiver only requests the service; the test builds it from that intent, as the
		// system would.
		ServiceController<PushService> c = Robolectric.buildService(PushService.class, app.getNextStartedService())
				.create().startCommand(0, 1);
		assertEquals(0, PushConfig.getStopState(ctx));
		TestSupport.await("connected", () -> c.get().connected);
		TestSupport.stop(c, standIn);
	}

	Intent net(State state, int type) {
		return new Intent(CONNECTIVITY_ACTION).putExtra(EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(null, type, 0, true, state));
	}

	@Test
	public void connectivityStartsAndStopsConnection() {
		DownloadTask task = new DownloadTask();
		task.handled = true;
		// A handled task pending in DownloadService makes the connected broadcast start
		// DownloadService as well, right after PushService.
		DownloadService.pendingDownloads.add(task);
		receive(net(State.CONNECTED, TYPE_WIFI));
		assertEquals(21, next());
		assertTrue(ConnectionState.connected);
		assertEquals(DownloadService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		receive(net(State.DISCONNECTED, TYPE_WIFI));
		assertEquals(25, next());
		assertFalse(ConnectionState.connected);
		// EXTRA_NO_CONNECTIVITY outweighs the CONNECTED state: it gives the same stop as a
		// disconnect.
		receive(net(State.CONNECTED, 0).putExtra(EXTRA_NO_CONNECTIVITY, true));
		assertEquals(25, next());
		receive(net(State.CONNECTED, TYPE_MOBILE_MMS));
		receive(net(State.CONNECTED, TYPE_MOBILE_SUPL));
		// MMS and SUPL network types start or stop nothing.
		assertEquals(-1, next());
	}

	@Test
	public void keepAliveStartsOtherPushServicesOnce() {
		ServiceInfo service = new ServiceInfo();
		service.name = PushService.class.getName();
		PackageInfo other = new PackageInfo();
		other.packageName = service.packageName = "other.app";
		other.services = new ServiceInfo[] {service};
		shadowOf(ctx.getPackageManager()).installPackage(other);
		ServiceController<PushService> c = Robolectric.buildService(PushService.class).create();
		new ServiceKeepAliveTask(c.get(), 60).run();
		assertEquals(new ComponentName("other.app", service.name), app.getNextStartedService().getComponent());
		// A new task object still starts nothing the second time, so the record of services
		// already started outlives one task.
		new ServiceKeepAliveTask(c.get(), 60).run();
		assertNull(app.getNextStartedService());
		c.destroy();
	}
}
