/*
 * Drives PushService through numbered commands, each sent as a start intent, and checks what each
 * one leaves behind. The commands cover shared preferences that outlast a restart, a cap on posted
 * notifications that cancels the oldest ids, local notifications posted only once due, and a rate
 * report reaching the StandInServer. cmd builds the intent and send delivers it to one running
 * controller. posted lists the active notification ids in ascending order, so an assertion can
 * compare a single string.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.PushConfig;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.helpers.NotificationIdQueue;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import pushserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProtocolCommandTest {
	/**
	 * Every action and extra key here is an index into PushService.strings, so reordering that
	 * table changes what each intent carries.
	 */
	static final String[] S = PushService.strings;
	final NotificationManager nm = TestSupport.context().getSystemService(NotificationManager.class);

	static Intent cmd(int cmd) {
		return new Intent(TestSupport.context(), PushService.class).setAction(S[40]).putExtra(S[52], cmd);
	}

	static void send(ServiceController<PushService> c, Intent intent) {
		c.withIntent(intent).startCommand(0, 2);
	}

	String posted() {
		return Arrays.stream(nm.getActiveNotifications()).map(n -> n.getId()).sorted().toList().toString();
	}

	@Test
	public void settingsCommandsSurviveRestart() {
		ServiceController<PushService> c = TestSupport.service(S[40]);
		send(c, cmd(1).putExtra(S[36], "a.pkg").putExtra(S[55], "key1"));
		send(c, cmd(3).putExtra(S[22], "b.pkg"));
		send(c, cmd(4).putExtra(S[53], "c,d"));
		send(c, cmd(5).putExtra(S[39], false));
		SharedPreferences p = PushConfig.prefs(TestSupport.context());
		HashMap<String, ?> before = new HashMap<>(p.getAll());
		// Command 99 carries extras that commands 3 and 5 read, yet the preferences must equal the
		// snapshot, so an unknown command number writes nothing.
		send(c, cmd(99).putExtra(S[22], "x").putExtra(S[39], true));
		assertEquals(before, p.getAll());
		c.destroy();
		TestSupport.service(S[40]).destroy();
		assertEquals("a.pkg,key1", p.getString(PushConfig.KEY_APP_INFO, null));
		assertEquals("b.pkg", p.getString(PushConfig.KEY_PACKAGE_NAME, null));
		assertEquals("c,d", p.getString(PushConfig.KEY_PACKAGES, null));
		assertFalse(p.getBoolean(PushConfig.KEY_PUSH_ENABLED, true));
	}

	@Test
	public void capCancelsOldest() {
		while (NotificationIdQueue.poll() != 0) {
		}
		ServiceController<PushService> c = TestSupport.service(S[40]);
		for (int id = 1; id <= 6; id++) {
			NotificationHelper.notify(TestSupport.context(), id, new Notification());
		}
		// Six posts through NotificationHelper leave ids 2 to 6: with five allowed, id 1, the
		// oldest, was cancelled.
		assertEquals("[2, 3, 4, 5, 6]", posted());
		send(c, cmd(2).putExtra(S[45], 3));
		assertEquals("[4, 5, 6]", posted());
		nm.notify(7, new Notification());
		// Id 7 was posted straight to NotificationManager, outside the queue; command 9 with 7 in
		// S[59] enrols it, so with the cap of 3 the oldest tracked id, 4, is cancelled and [5, 6,
		// 7] remain.
		send(c, cmd(9).putExtra(S[59], 7));
		assertEquals("[5, 6, 7]", posted());
		send(c, cmd(10));
		assertEquals("[]", posted());
		c.destroy();
	}

	static Intent local(long id, long dueIn) {
		JPushLocalNotification n = new JPushLocalNotification();
		n.notificationId = id;
		n.title = "t" + id;
		n.broadcastTime = System.currentTimeMillis() + dueIn;
		return cmd(6).putExtra(S[20], n);
	}

	@Test
	public void localNotificationsPostedOnceDue() {
		ServiceController<PushService> c = TestSupport.service(S[40]);
		send(c, local(11, 3600000));
		send(c, local(12, -1));
		send(c, local(13, -1));
		send(c, cmd(7).putExtra(S[26], 13L));
		PushService s = c.get();
		long h = PushConnectThread.connHandle.get();
		// Due local notifications go out on a heartbeat response for the current handle, not when
		// added: 11 is an hour off, 13 was removed by command 7, so only t12 appears.
		s.onHeartbeatResponse(h);
		assertEquals(1, nm.getActiveNotifications().length);
		assertEquals("t12", nm.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
		nm.cancelAll();
		s.onHeartbeatResponse(h);
		send(c, local(14, -1));
		// Command 8 drops every pending local notification, so the last heartbeat posts neither
		// the due 14 nor 12 a second time.
		send(c, cmd(8));
		s.onHeartbeatResponse(h);
		assertEquals("[]", posted());
		c.destroy();
	}

	@Test
	public void rateReportReachesServer() throws Exception {
		StandInServer standIn = TestSupport.standIn();
		ServiceController<PushService> c = TestSupport.service(S[21]);
		TestSupport.await("connected", () -> c.get().connectionThread.isConnected());
		send(c, cmd(11).putExtra(S[24], "rate-1"));
		TestSupport.await("report", () -> standIn.reports.contains("rate-1"));
		TestSupport.stop(c, standIn);
	}
}
