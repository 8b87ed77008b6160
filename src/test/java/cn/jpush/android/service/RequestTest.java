/*
 * Tests the requests that a connected PushService sends to the StandInServer: acks, user control,
 * an ack that turns push on before login, and a request dropped at its timeout. connect starts the
 * server and the service and waits for the CONNECTED broadcast. send delivers further intents to
 * that same service. answered looks in the ConnectionThread log for an answer line that names the
 * request.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.jpush.android.PushConfig;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import pushserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
	private StandInServer standIn;
	private ServiceController<PushService> controller;

	private void connect() throws Exception {
		standIn = TestSupport.standIn();
		List<String> states = TestSupport.connectionStates();
		controller = TestSupport.service(PushService.strings[21]);
		TestSupport.await("connected", () -> states.contains("CONNECTED"));
	}

	private void send(Intent intent) {
		controller.withIntent(intent.setClass(TestSupport.context(), PushService.class)).startCommand(0, 2);
	}

	private static boolean answered(String request) {
		return ShadowLog.getLogsForTag("ConnectionThread").stream()
				.anyMatch(log -> log.msg.startsWith("answer") && log.msg.contains(request));
	}

	@Test
	public void ackReachesServerAndItsAnswerComesBack() throws Exception {
		connect();
		send(new Intent(PushService.strings[49]).putExtra(PushService.strings[54], 2));
		send(new Intent(PushService.strings[49]).putExtra(PushService.strings[19], "t1"));
		// Of the three ack intents, the first lacks a token and the second a package number; only
		// the third, t2 with package 2, reaches the server as the single ack event.
		send(new Intent(PushService.strings[49]).putExtra(PushService.strings[19], "t2").putExtra(PushService.strings[54], 2));
		TestSupport.await("answer", () -> answered("RequestPacket[command=4"));
		assertEquals(1, standIn.events.stream().filter(e -> e.startsWith("ack")).count());
		assertTrue(standIn.events.contains("ack token t2 package 2 for " + TestSupport.APP_KEY));
		TestSupport.stop(controller, standIn);
	}

	@Test
	public void userControlSendsJsonWithBoth() throws Exception {
		connect();
		send(new Intent(PushService.strings[29]).putExtra(PushService.strings[50], 3L));
		// The first user-control intent holds only a long in S[50] and sends nothing; the second's
		// two strings travel together in one JSON body.
		send(new Intent(PushService.strings[29]).putExtra(PushService.strings[41], "u7")
				.putExtra(PushService.strings[31], "dev-arg"));
		TestSupport.await("answer", () -> answered("UserCtrlPacket"));
		List<String> sent = standIn.events.stream().filter(e -> e.startsWith("user control")).toList();
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).contains("u7") && sent.get(0).contains("dev-arg"));
		TestSupport.stop(controller, standIn);
	}

	@Test
	public void ackWithPackageOneTurnsPushOnAndGoesOutAfterLogin() throws Exception {
		standIn = TestSupport.standIn();
		controller = TestSupport.service(PushService.strings[27]);
		// The service starts with action S[27] and push is off; the test doesn't wait for a
		// connection before sending.
		PushConfig.setPushEnabled(TestSupport.context(), false);
		send(new Intent(PushService.strings[49]).putExtra(PushService.strings[19], "t3").putExtra(PushService.strings[54], 1));
		// Package 1 turns push on at once, before the ack has gone out after login.
		assertTrue(PushConfig.isStatusReportAllowed(TestSupport.context()));
		TestSupport.await("ack after login", () -> standIn.events.stream().anyMatch(e -> e.startsWith("ack token t3")));
		PushConnectThread task = controller.get().connectingTask;
		send(new Intent(PushService.strings[49]).putExtra(PushService.strings[19], "t4").putExtra(PushService.strings[54], 1));
		// A second such ack must not start a new connect task: connectingTask is still the same
		// object.
		assertSame(task, controller.get().connectingTask);
		TestSupport.stop(controller, standIn);
	}

	@Test
	public void unansweredRequestEndsAtItsTimeout() throws Exception {
		connect();
		// With answerRequests off, the server still reads and logs the request but sends no reply
		// frame.
		standIn.answerRequests = false;
		send(new Intent(PushService.strings[29]).putExtra(PushService.strings[41], "u8"));
		ConnectionThread thread = controller.get().connectionThread;
		shadowOf(thread.getLooper()).idle();
		// The ConnectionThread looper is idled after each clock step so its messages run. The
		// request is still pending after 19 s and gone after 21 s, so its timeout lies between the
		// two.
		ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
		shadowOf(thread.getLooper()).idle();
		assertEquals(1, thread.pending.size());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		shadowOf(thread.getLooper()).idle();
		assertTrue(thread.pending.isEmpty());
		TestSupport.stop(controller, standIn);
	}
}
