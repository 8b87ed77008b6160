/*
 * Checks what PushService does on create and on destroy. On create it sets a repeating RTC_WAKEUP
 * alarm aimed at AlarmReceiver and drops a registration saved for another app key. With no app key
 * in the manifest it stays without a ConnectionThread. On destroy it stops its connecting task,
 * executor and ConnectionThread and closes the connection.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.jpush.android.AppResources;
import cn.jpush.android.PushConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import pushserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceLifecycleTest {

	@Test
	public void createSetsHeartbeatAlarmAndDropsOtherKeysRegistration() throws Exception {
		Context context = TestSupport.context();
		AppResources.init(context);
		// The uid 77 registration belongs to another key, so create must wipe it: uid back to 0
		// and no saved key.
		PushConfig.saveRegistration(77L, "secret", "another-key");
		ServiceController<PushService> controller = TestSupport.service(PushService.strings[27]);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// getHeartbeatInterval is in seconds, while the alarm interval is in milliseconds.
		assertEquals(PushConfig.getHeartbeatInterval() * 1000L, alarm.interval);
		assertEquals(AlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(0L, (long) PushConfig.getUid());
		assertNull(PushConfig.getSavedAppKey());
		controller.destroy();
	}

	@Test
	public void withoutAppKeyServiceStaysIdle() throws Exception {
		Context context = TestSupport.context();
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.remove(AppResources.META_APP_KEY);
		// With no app key in the metadata and no active network, even a user-control command
		// leaves the service without a ConnectionThread and uninitialised.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		ServiceController<PushService> controller = TestSupport.service(PushService.strings[27]);
		controller.withIntent(new Intent(context, PushService.class).setAction(PushService.strings[29])
				.putExtra(PushService.strings[41], "u1")).startCommand(0, 2);
		assertFalse(AppResources.isInitialized(context));
		assertNull(controller.get().connectionThread);
		controller.destroy();
	}

	@Test
	public void destroyStopsThreadsAndClosesConnection() throws Exception {
		StandInServer standIn = TestSupport.standIn();
		java.util.List<String> states = TestSupport.connectionStates();
		ServiceController<PushService> controller = TestSupport.service(PushService.strings[21]);
		TestSupport.await("connected", () -> states.contains("CONNECTED"));
		PushService service = controller.get();
		controller.destroy();
		assertTrue(service.connectingTask.isStopped());
		assertTrue(service.executor.isShutdown());
		service.connectionThread.join(2000);
		assertFalse(service.connectionThread.isAlive());
		// The handle returning to 0 shows the connection closed, which can happen after destroy
		// returns, hence the wait.
		TestSupport.await("connection closed", () -> PushConnectThread.connHandle.get() == 0);
		standIn.close();
	}
}
