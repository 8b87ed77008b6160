/*
 * Robolectric tests that run PushService against a local StandInServer and follow the connection
 * states TestSupport records. They cover a first start that registers then logs in and a restart
 * that only logs in, a refused login or registration, a stop that outlasts the alarm, and
 * reconnects after a network intent or a server drop. The server writes each step it sees into
 * events, which count matches by prefix.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.jpush.android.AppResources;
import cn.jpush.android.PushConfig;
import cn.jpush.android.PushSettings;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import pushserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	private static long count(StandInServer standIn, String prefix) {
		return standIn.events.stream().filter(e -> e.startsWith(prefix)).count();
	}

	@Test
	public void startRegistersOnceThenLogsIn() throws Exception {
		StandInServer standIn = TestSupport.standIn();
		List<String> states = TestSupport.connectionStates();
		ServiceController<PushService> controller = TestSupport.service(PushService.strings[21]);
		TestSupport.await("connected", () -> states.contains("CONNECTED"));
		assertTrue(standIn.events.contains("logged in uid " + PushConfig.getUid()));
		// A restart reuses the saved registration, so registration stays at one while logins reach
		// two.
		controller.destroy();
		states.clear();
		controller = TestSupport.service(PushService.strings[21]);
		TestSupport.await("connected again", () -> states.contains("CONNECTED"));
		assertEquals(1, count(standIn, "registered"));
		assertEquals(2, count(standIn, "logged in"));
		TestSupport.stop(controller, standIn);
	}

	@Test
	public void refusedLoginNeverConnects() throws Exception {
		StandInServer standIn = TestSupport.standIn();
		AppResources.init(TestSupport.context());
		// A saved registration with uid 5 and the value wrong makes the service go straight to
		// login, which the server refuses.
		PushConfig.saveRegistration(5L, "wrong", TestSupport.APP_KEY);
		List<String> states = TestSupport.connectionStates();
		ServiceController<PushService> controller = TestSupport.service(PushService.strings[21]);
		TestSupport.await("refused", () -> states.contains("DISCONNECTED"));
		assertEquals(1, count(standIn, "login refused"));
		// A refused login reaches DISCONNECTED without ever passing CONNECTED, and the connected
		// flag stays false.
		assertFalse(states.contains("CONNECTED"));
		assertFalse(controller.get().connected);
		TestSupport.stop(controller, standIn);
	}

	@Test
	public void refusedRegistrationStopsTheService() throws Exception {
		// The default server is closed and replaced by one on port 17000 set up with another app
		// key, so registration is refused.
		TestSupport.standIn().close();
		StandInServer standIn = new StandInServer(17000, "another-key");
		List<String> states = TestSupport.connectionStates();
		ServiceController<PushService> controller = TestSupport.service(PushService.strings[21]);
		TestSupport.await("stopped", () -> {
			// Each poll advances the main looper by 100 ms so posted work can run before the state
			// is checked.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return states.contains("STOPPED");
		});
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertEquals(86400, PushSettings.getRetryInterval());
		TestSupport.stop(controller, standIn);
	}

	@Test
	public void stopDisconnectsAndAlarmKeepsItStopped() throws Exception {
		StandInServer standIn = TestSupport.standIn();
		List<String> states = TestSupport.connectionStates();
		ServiceController<PushService> controller = TestSupport.service(PushService.strings[21]);
		TestSupport.await("connected", () -> states.contains("CONNECTED"));
		// stopConnection only queues a service start; the test delivers that intent itself, which
		// disconnects, stops the service and saves stop state 1.
		ServiceInterface.stopConnection(TestSupport.context());
		controller.withIntent(shadowOf(TestSupport.context()).getNextStartedService()).startCommand(0, 2);
		assertEquals("DISCONNECTED", states.get(states.size() - 1));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertEquals(1, PushConfig.getStopState(TestSupport.context()));
		// Once the connection handle is back at 0, the alarm starts no service while the saved
		// stop state holds.
		TestSupport.await("closed", () -> PushConnectThread.connHandle.get() == 0);
		new AlarmReceiver().onReceive(TestSupport.context(), new Intent());
		assertNull(shadowOf(TestSupport.context()).getNextStartedService());
		TestSupport.stop(controller, standIn);
	}

	@Test
	public void networkStateAndServerDropReconnect() throws Exception {
		StandInServer standIn = TestSupport.standIn();
		List<String> states = TestSupport.connectionStates();
		ServiceController<PushService> controller = TestSupport.service(PushService.strings[21]);
		TestSupport.await("connected", () -> states.contains("CONNECTED"));
		PushService service = controller.get();
		// Starts the service with the action at strings[17] and an extra at strings[60] naming the
		// CONNECTED state.
		Intent network = new Intent(TestSupport.context(), PushService.class).setAction(PushService.strings[17])
				.putExtra(PushService.strings[60], ConnectState.CONNECTED.name());
		controller.withIntent(network).startCommand(0, 2);
		ShadowLooper.idleMainLooper();
		// Message 1011 is expected on the service handler both after the network report and after
		// the server drops the client.
		assertTrue("heartbeat check scheduled", service.handler.hasMessages(1011));

		standIn.dropClients();
		TestSupport.await("disconnected", () -> states.contains("DISCONNECTED"));
		assertTrue("reconnect scheduled", service.handler.hasMessages(1011));
		// The pending 1011 is removed so that only the second network intent can bring about the
		// second login.
		service.handler.removeMessages(1011);
		controller.withIntent(network).startCommand(0, 3);
		TestSupport.await("reconnected by network state", () -> count(standIn, "logged in") == 2);
		TestSupport.stop(controller, standIn);
	}
}
