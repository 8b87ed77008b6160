/*
 * Robolectric tests of PushService heartbeats against StandInServer: an answered heartbeat sets
 * lastAliveTime and flushes the queued and due reports exactly once, while unanswered heartbeats
 * end in a disconnect and a fresh login.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.jpush.android.AppResources;
import cn.jpush.android.PushConfig;
import cn.jpush.android.helpers.MessageReporter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import pushserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

	/** The heartbeat alarm goes off: AlarmReceiver starts the service with its heartbeat action. */
	private static void alarm(ServiceController<PushService> controller) {
		new AlarmReceiver().onReceive(TestSupport.context(), new Intent());
		controller.withIntent(shadowOf(TestSupport.context()).getNextStartedService()).startCommand(0, 2);
	}

	/**
	 * Counts events that contain the text anywhere in them.
	 */
	private static long count(StandInServer standIn, String part) {
		return standIn.events.stream().filter(e -> e.contains(part)).count();
	}

	@Test
	public void heartbeatAnswerFlushesOfflineReportsAndDueReportsOnce() throws Exception {
		StandInServer standIn = TestSupport.standIn();
		AppResources.init(TestSupport.context());
		// Queued before the service starts; it is still pending after connecting and leaves only
		// with the first heartbeat answer.
		MessageReporter.report("42", 1000, TestSupport.context());
		List<String> states = TestSupport.connectionStates();
		ServiceController<PushService> controller = TestSupport.service(PushService.strings[21]);
		TestSupport.await("connected", () -> states.contains("CONNECTED"));
		assertTrue(PushConfig.hasPendingReport());
		PushService service = controller.get();

		alarm(controller);
		// Five reports reach the server: the queued msg_id 42 report plus app_list, device_info,
		// network_info and status.
		TestSupport.await("answer", () -> service.lastAliveTime > 0 && standIn.reports.size() == 5);
		assertFalse(PushConfig.hasPendingReport());
		String all = String.join("\n", standIn.reports);
		for (String part : new String[] {"\"msg_id\":\"42\"", "app_list", "device_info", "network_info", "status"}) {
			assertTrue(part, all.contains(part));
		}

		long firstAnswer = service.lastAliveTime;
		// lastAliveTime is zeroed so the second answer shows up as a new value.
		service.lastAliveTime = 0;
		alarm(controller);
		TestSupport.await("second answer", () -> service.lastAliveTime >= firstAnswer);
		// The pause and looper run give any extra report time to arrive; the count staying at five
		// means due reports are not resent.
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals(5, standIn.reports.size());
		TestSupport.stop(controller, standIn);
	}

	@Test
	public void missedHeartbeatsLeadToReconnect() throws Exception {
		StandInServer standIn = TestSupport.standIn();
		// The server now ignores heartbeats, so only the missed-heartbeat path runs.
		standIn.answerHeartbeats = false;
		List<String> states = TestSupport.connectionStates();
		ServiceController<PushService> controller = TestSupport.service(PushService.strings[21]);
		TestSupport.await("connected", () -> states.contains("CONNECTED"));
		PushService service = controller.get();

		alarm(controller);
		TestSupport.await("heartbeat", () -> count(standIn, "heartbeat") == 1);
		// Ten seconds unanswered counts one missed heartbeat; five more bring a second heartbeat.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(1, service.missedHeartbeats);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		TestSupport.await("second heartbeat", () -> count(standIn, "heartbeat") == 2);
		// Ten more unanswered seconds end in DISCONNECTED, and three seconds after that the
		// service logs in again.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		TestSupport.await("disconnected", () -> states.contains("DISCONNECTED"));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		TestSupport.await("logged in again", () -> count(standIn, "logged in") == 2);
		TestSupport.stop(controller, standIn);
	}
}
