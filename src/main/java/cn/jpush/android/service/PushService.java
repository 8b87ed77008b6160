package cn.jpush.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import cn.jpush.android.AppResources;
import cn.jpush.android.PushBinder;
import cn.jpush.android.PushConfig;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.helpers.ConnectingHelper;
import cn.jpush.android.helpers.MessageReporter;
import cn.jpush.android.helpers.NotificationIdQueue;
import cn.jpush.android.helpers.PushServiceBinder;
import cn.jpush.android.util.AppListReporter;
import cn.jpush.android.util.ConfigUtil;
import cn.jpush.android.util.DeviceInfoReporter;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.NetworkInfoReporter;
import cn.jpush.android.util.RegistrationHelper;
import cn.jpush.android.util.StringUtils;
import cn.jpush.proto.common.builders.RequestBuilder;
import cn.jpush.proto.common.packets.AbstractPacket;
import cn.jpush.proto.common.packets.UserCtrlPacket;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {
	// 服务总开关
	private boolean serviceEnabled = true;
	public static String appKey;
	public static boolean useSecure;
	public static boolean debugMode;
	public static long mainThreadId;
	ServiceHandler handler;
	ConnectionThread connectionThread;
	PushConnectThread connectingTask;
	ExecutorService executor;
	// 长连接状态
	boolean connected = false;
	// 重试次数
	int retryCount = 0;
	// 心跳丢失次数
	int missedHeartbeats = 0;
	long lastAliveTime = 0;
	private PushBinder binder = null;
	// What message 1002 restarts the service with, and the task that message 1010 runs.
	static String startConfig;
	static Bundle startExtras;
	static int startOptions;
	Runnable pendingTask;

	@Override
	public void onCreate() {
		Logger.logInfo();
		new StringBuilder(strings[67]).append(Thread.currentThread().getId());
		Logger.logVerbose();
		AppResources.serviceRunning = true;
		binder = new PushServiceBinder(this);
		mainThreadId = Thread.currentThread().getId();
		ServiceInterface.setServiceStarted(getApplicationContext(), true);
		super.onCreate();
		handler = new ServiceHandler(this);
		Logger.debug(strings[0], strings[66]);
		if (AppResources.init(getApplicationContext())) {
			// Get service status.
			serviceEnabled = ConfigUtil.isServiceEnabled(getApplicationContext());
			if (!serviceEnabled) {
				Logger.warn(strings[0], strings[69]);
			} else {
				connectionThread = new ConnectionThread(getApplicationContext(), handler);
				// A registration saved under another app key is dropped.
				String savedAppKey = PushConfig.getSavedAppKey();
				if (!StringUtils.isEmpty(savedAppKey)
						&& !strings[68].equals(savedAppKey) && !AppResources.appKey.equalsIgnoreCase(savedAppKey)) {
					Logger.debug(strings[65], strings[64]);
					PushConfig.clearRegistration();
					RegistrationHelper.onAppKeyChanged(getApplicationContext());
				}
				ConfigUtil.onServiceCreated(getApplicationContext());
			}
		}
		Logger.logVerbose();

		long interval = PushConfig.getHeartbeatInterval() * 1000L;

		long firstWakeTime = System.currentTimeMillis() + interval;
		Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				alarmIntent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				firstWakeTime, interval, pendingIntent);

		if (AppResources.keepAliveEnabled) {
			startAliveThread(0);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.logDebug();
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.logError();
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug(strings[0], strings[33] + intent + strings[30] + AppResources.statusFlag
				+ strings[23] + PushConnectThread.connHandle.get());
		if (serviceEnabled) {
			// Analyze the intent.
			String action = null;
			Bundle extras = null;
			if (intent != null) {
				action = intent.getAction();
				extras = intent.getExtras();
			}
			if (extras != null) {
				new StringBuilder(strings[15]).append(extras.toString());
				Logger.logVerbose();
			}
			if (action == null || extras == null) {
				return START_STICKY;
			}
			Logger.debug(strings[0], strings[46] + action);
			// Take care of the specified action.
			if (strings[49].equals(action)) {
				String token = extras.getString(strings[19]);
				int pkg = extras.getInt(strings[54]);
				if (token == null || pkg == 0) {
					Logger.error(strings[0],
							strings[56]);
					return START_STICKY;
				}

				AbstractPacket msg = RequestBuilder.buildAckRequest(token, pkg).build(AppResources.appKey);
				int timeout = 60000;
				if (pkg == 3 || pkg == 4) {
					timeout *= 5;
				}
				if (pkg == 1) {
					if (ServiceInterface.isPushAllowed(getApplicationContext())) {
						PushConfig.setPushEnabled(getApplicationContext(), true);
						PushConfig.setStopState(getApplicationContext(), 0);
						ServiceInterface.setServiceStarted(getApplicationContext(), true);
						if (PushConnectThread.connHandle.get() == 0) {
							startConnection();
						}
					} else {
						PushConfig.setPushEnabled(getApplicationContext(), false);
					}
				}
				if (connectionThread != null) {
					connectionThread.sendRequest(msg, timeout);
					return START_STICKY;
				}
				Logger.error(strings[0],
						strings[44]);
			} else if (strings[35].equals(action)) {
				ConfigUtil.acquireWakeLock(this);
				// Handler heart beat timer.
				if (PushConnectThread.connHandle.get() != 0) {
					int second = extras.getInt(strings[38], 0);
					String session = extras.getString(strings[28]);
					if (!StringUtils.isEmpty(session)) {
						if (second != 0) {
							handler.removeMessages(1005);
							handler.removeMessages(1004);
							handler.sendEmptyMessageDelayed(1004, second);
						} else {
							handler.removeMessages(1005);
							if (!handler.hasMessages(1004)) {
								handler.sendEmptyMessage(1005);
							}
						}
					} else {
						handler.sendEmptyMessage(1005);
					}
				} else {
					refreshConnection();
				}
				ConfigUtil.releaseWakeLock();
				return START_STICKY;
			} else if (strings[17].equals(action)) {
				ConfigUtil.acquireWakeLock(this);
				String state = extras.getString(strings[60]);
				if (!StringUtils.isEmpty(state)) {
					if (state.equals(ConnectState.CONNECTED.name())) {

						Logger.logDebug();
						if (PushConnectThread.connHandle.get() == 0) {
							refreshConnection();
						} else {
							handler.sendEmptyMessage(1006);
						}
					} else {
						state.equals(ConnectState.DISCONNECTED.name());
						Logger.logDebug();
					}
				} else {
					Logger.logDebug();
				}
				ConfigUtil.releaseWakeLock();
				return START_STICKY;
			} else if (strings[25].equals(action)) {
				PushConfig.setStopState(getApplicationContext(), 1);
				String cause = extras.getString(strings[18]);
				onConnectionFailed(cause, AppResources.appKey);
				return START_STICKY;
			} else if (strings[21].equals(action)) {
				PushConfig.setStopState(getApplicationContext(), 0);
				if (PushConnectThread.connHandle.get() == 0) {
					startConnection();
				} else {
					Logger.logDebug();
				}
				return START_STICKY;
			} else if (strings[27].equals(action) || strings[51].equals(action)) {
				return START_STICKY;
			} else if (strings[47].equals(action)) {
				extras.getString(strings[48]);
				return START_STICKY;
			} else if (strings[32].equals(action)) {
				int cmd = extras.getInt(strings[43], -1);
				if (cmd == -1) {
					return START_STICKY;
				}
				Logger.logDebug();
				return START_STICKY;
			} else if (strings[29].equals(action)) {
				if (PushConnectThread.connHandle.get() == 0) {
					startConnection();
				}
				String userId = extras.getString(strings[41]);
				String developerArg0 = extras.getString(strings[31]);
				long sessId = extras.getLong(strings[50], 0);
				if (userId == null && developerArg0 == null) {
					return START_STICKY;
				}
				JSONObject json = new JSONObject();
				try {
					if (userId != null) {
						json.put(strings[41], userId);
					}
					if (developerArg0 != null) {
						json.put(strings[31], developerArg0);
					}
					UserCtrlPacket pkg = new UserCtrlPacket(sessId,
							AppResources.appKey, json.toString());
					if (connectionThread != null) {
						connectionThread.sendRequest(pkg, 20000);
					}
					return START_STICKY;
				} catch (JSONException e) {
					new StringBuilder(strings[42]).append(e.getMessage());
				}
				Logger.logWarn();
				return START_STICKY;
			} else if (strings[40].equals(action)) {
				int protocolCmd = extras.getInt(strings[52]);
				new StringBuilder(strings[37]).append(protocolCmd);
				Logger.logVerbose();
				switch (protocolCmd) {
				case 1:
					String packageName = extras.getString(strings[36]);
					String appKey = extras.getString(strings[55]);
					PushConfig.saveAppInfo(getApplicationContext(), packageName, appKey);
					break;
				case 2:
					int num = extras.getInt(strings[45]);
					int total = NotificationIdQueue.size();
					if (num < total) {
						new StringBuilder(strings[16]).append(total - num);
						Logger.logVerbose();
						NotificationHelper.removeOldest(getApplicationContext(), total
								- num);
					}
					PushConfig.setMaxNotificationCount(getApplicationContext(), num);
					break;
				case 3:
					PushConfig.savePackageName(getApplicationContext(), extras.getString(strings[22]));
					break;
				case 4:
					String packages = extras.getString(strings[53]);
					PushConfig.savePackages(getApplicationContext(), packages);
					break;
				case 5:
					boolean enabled = extras.getBoolean(strings[39]);
					PushConfig.setPushEnabled(getApplicationContext(), enabled);
					break;
				case 6:
					JPushLocalNotification lnInfo = (JPushLocalNotification) extras
							.getSerializable(strings[20]);
					LocalNotificationManager.getInstance(getApplicationContext())
							.add(getApplicationContext(), lnInfo);
					break;
				case 7:
					long messageId = extras.getLong(strings[26]);
					LocalNotificationManager.getInstance(getApplicationContext())
							.remove(getApplicationContext(), messageId);
					break;
				case 8:
					LocalNotificationManager.getInstance(getApplicationContext())
							.clear(getApplicationContext());
					break;
				case 9:
					addNotificationId(getApplicationContext(), extras.getInt(strings[59]));
					break;
				case 10:
					NotificationHelper.clearAll(getApplicationContext());
					break;
				case 11:
					String rateReportStr = extras.getString(strings[24]);
					MessageReporter.report(getApplicationContext(), rateReportStr);
					break;
				default:
					break;
				}
				return START_STICKY;
			} else if (strings[57].equals(action)) {
				PushConfig.setStopState(getApplicationContext(), 0);
				if (PushConnectThread.connHandle.get() == 0) {
					startConnection();
				} else {
					Logger.logDebug();
				}
				return START_STICKY;
			} else {
				new StringBuilder(strings[34]).append(action);
				Logger.logWarn();
				return START_STICKY;
			}
		} else {
			Logger.debug(strings[0], strings[58]);
		}
		handler.sendEmptyMessageDelayed(1003, 100);
		return START_STICKY;
	}


	/** Command 9: records a posted notification's id and cancels the oldest past the cap. */
	public static void addNotificationId(Context context, int nid) {
		if (!NotificationIdQueue.contains(nid)) {
			NotificationIdQueue.add(nid);
		}
		if (NotificationIdQueue.size() > PushConfig.getMaxNotificationCount(context)) {
			int old = NotificationIdQueue.poll();
			if (old != 0) {
				NotificationHelper.cancel(
						context, old);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		new StringBuilder(strings[14]).append(Process.myPid());
		Logger.logDebug();
		AppResources.serviceRunning = false;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		ConfigUtil.onServiceDestroyed(getApplicationContext());
		if (connectionThread != null) {
			connectionThread.onDisconnected();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				connectionThread.quitSafely();
			} else {
				connectionThread.quit();
			}
		}
		if(connectingTask != null && PushConnectThread.connHandle.get() != 0) {
			connectingTask.stop();
		}
		if (executor != null && !executor.isShutdown()) {
			shutdownExecutor(executor);
		}
	}

	final boolean isReady() {
		return PushConnectThread.connHandle.get() != 0 && !connected;
	}

	final void refreshConnection() {
		Logger.verbose(strings[0], strings[73]);
		if (isReady()) {
			Logger.debug(strings[0], strings[71]);
		} else if (connected && !hasMissedHeartbeats()) {
			Logger.debug(strings[0], strings[72]);
		} else {
			handler.removeMessages(1011);
			handler.removeMessages(1005);
			// otherwise, recreate the connection
			startConnection();
		}
	}

	private void startAliveThread(long delay) {
		Logger.logDebug();
		new Thread(new ServiceKeepAliveTask(this, delay)).start();
	}

	private void onConnectionFailed(String cause, String key) {
		try {
			new StringBuilder(strings[74]).append(key);
			Logger.logDebug();
			if (StringUtils.isEmpty(cause) || StringUtils.isEmpty(key)) {
				String.format(strings[75], cause, key);
				Logger.logError();
			}
		} catch (Exception e) {
			// The service is stopped below either way.
		} finally {
			if (handler.hasMessages(1005)) {
				Logger.logVerbose();
				handler.removeMessages(1005);
			}
			ConnectingHelper.sendConnectionChanged(getApplicationContext(),
					ConnectState.DISCONNECTED);
			if (connectingTask == null) {
				Logger.logWarn();
			} else {
				connectingTask.stop();
			}
			if (connectionThread != null) {
				connectionThread.onDisconnected();
			}
			stopSelf();
		}
	}

	private synchronized void startConnection() {
		Logger.debug(strings[0], strings[9] + Process.myPid());
		if (!ConfigUtil.isNetworkConnected(getApplicationContext())) {
			Logger.info(strings[0], strings[8]);
		} else {
				if (executor!=null&&!executor.isShutdown()){
					Logger.logDebug();
					shutdownExecutor(executor);
				}
				executor = Executors.newSingleThreadExecutor();
				connectingTask = new PushConnectThread(
						getApplicationContext(), handler, false);
				executor.execute(connectingTask);
		}
	}

	static void shutdownExecutor(ExecutorService service) {
		Logger.logVerbose();
		if (service == null) {
			return;
		}
		service.shutdown();
		try {
			if (!service.awaitTermination(100L, TimeUnit.MILLISECONDS)) {
				service.shutdownNow();
				if (!service.awaitTermination(100L, TimeUnit.MILLISECONDS)) {
					Logger.logVerbose();
				}
			}
		} catch (InterruptedException e) {
			service.shutdownNow();
			Logger.logVerbose();
			Thread.currentThread().interrupt();
		}
		Logger.logVerbose();
	}

	// reConnect after a period of time.
	final void scheduleReconnect() {
		Logger.debug(strings[0], strings[62] + this.retryCount);
		int netType = ConfigUtil.getNetworkType(getApplicationContext());
		// exponential back off.
		int delay = (int) ((3 * Math.pow(2, retryCount)) * 1000);
		int maxDelay = PushConfig.getHeartbeatInterval() * 1000 / 2;
		if (delay > maxDelay) {
			delay = maxDelay;
		}
		// Max retry count exceeded or the handler has already set retry task .
		if (!(retryCount < 5 || netType == ConnectivityManager.TYPE_WIFI) || handler.hasMessages(1011)) {
			Logger.logDebug();
			
		} else {
			Logger.debug(strings[0], strings[61]
					+ delay);
			handler.sendEmptyMessageDelayed(1011, delay);
		}
	}

	void runPendingTask(Runnable task) {
		pendingTask = null;
		if (task != null) {
			task.run();
		}
	}

	final boolean hasMissedHeartbeats() {
		return this.missedHeartbeats > 1;
	}

	// Called once the long connection is established.
	void onConnected(long connHandle) {
		Logger.debug(strings[0], strings[70] + connHandle);
		connected = true;
		retryCount = 0;
		missedHeartbeats = 0;
		ConnectingHelper.sendConnectionChanged(getApplicationContext(), ConnectState.CONNECTED);
		handler.sendEmptyMessageDelayed(1005, 15000L);
		connectionThread.onConnected();
	}

	void onConnectError(long connHandle, int code) {
		Logger.debug(strings[0], strings[1] + connHandle + strings[2] + code);
	}

	// Sends a heartbeat unless one went out less than 30 seconds ago.
	void sendHeartbeat(boolean force) {
		if (force || System.currentTimeMillis() - lastAliveTime >= 30000L) {
			Logger.debug(strings[0], strings[5]);
			handler.removeMessages(1005);
			if (!PushConnectThread.closing.get() && connected) {
				Long uid = PushConfig.getUid();
				int sid = PushConfig.getSid();
				long rid = PushConfig.getRid();
				short imLoginFlag = ConnectingHelper.getIMLoginFlag();
				new StringBuilder(strings[4]).append(rid).append(strings[6]).append(imLoginFlag);
				Logger.logDebug();
				PushProtocol.HbJPush(PushConnectThread.connHandle.get(), uid, sid, rid, imLoginFlag);
				// 1022 is cleared when the heartbeat response arrives.
				if (!handler.hasMessages(1022)) {
					handler.sendEmptyMessageDelayed(1022, 10000L);
				}
				return;
			}
		}
		Logger.logVerbose();
	}

	void onDisconnected(long connHandle) {
		Logger.debug(strings[0], strings[7] + connHandle);
		boolean stopped = PushConfig.getStopState(getApplicationContext()) > 0;
		if (PushConnectThread.connHandle.get() == 0 && stopped) {
			Logger.logDebug();
			return;
		}
		if (connectionThread != null) {
			connectionThread.onDisconnected();
		}
		connected = false;
		missedHeartbeats = 0;
		ConnectingHelper.sendConnectionChanged(getApplicationContext(), ConnectState.DISCONNECTED);
		shutdownExecutor(executor);
		if (ConfigUtil.isNetworkConnected(getApplicationContext())) {
			scheduleReconnect();
		}
		retryCount++;
	}

	void onHeartbeatResponse(long connHandle) {
		Logger.debug(strings[0], strings[3] + connHandle);
		// Responses for an older connection are ignored.
		if (connHandle != PushConnectThread.connHandle.get()) {
			Logger.logDebug();
			return;
		}
		if (handler.hasMessages(1022)) {
			handler.removeMessages(1022);
		}
		lastAliveTime = System.currentTimeMillis();
		missedHeartbeats = 0;
		LocalNotificationManager.getInstance(getApplicationContext()).checkPending(getApplicationContext());
		if (PushConfig.shouldReportAppList()) {
			AppListReporter.report(getApplicationContext());
		}
		if (PushConfig.shouldReportDeviceInfo()) {
			DeviceInfoReporter.report(getApplicationContext());
		}
		if (PushConfig.isStatusReportAllowed(getApplicationContext()) && PushConfig.shouldReportStatus()) {
			MessageReporter.reportStatus(getApplicationContext(), true, appKey, debugMode, useSecure);
		}
		if (PushConfig.hasPendingReport()) {
			MessageReporter.report(getApplicationContext(), null);
		}
		if (PushConfig.shouldReportNetworkInfo(getApplicationContext())) {
			NetworkInfoReporter.report(getApplicationContext());
		}
		if (AppResources.keepAliveEnabled) {
			startAliveThread(3600L);
		}
	}

	void onHeartbeatTimeout() {
		missedHeartbeats++;
		Logger.debug(strings[0], strings[10] + missedHeartbeats);
		Logger.verbose(strings[0], strings[13]);
		if (isReady()) {
			Logger.debug(strings[0], strings[12]);
			handler.sendEmptyMessageDelayed(1005, 10000L);
		} else if (!connected || hasMissedHeartbeats()) {
			if (connectingTask != null) {
				connectingTask.stop();
			}
			scheduleReconnect();
		} else {
			Logger.debug(strings[0], strings[11]);
			handler.sendEmptyMessageDelayed(1005, 5000L);
		}
	}

	static final String[] strings;

	static {
		String[] decoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "\u0001\u0011", "\u0002\u0012", "\u0002\u0013",
				"\u0002\u0014", "\u0001\u0015", "\u0002\u0016", "", "\u0002\u0018", "\u0001\u0019", "\u0002\u001a", "\u0001\u001b", "\u0002\u001c", "\u0001\u001d",
				"", "\u0002\u001f", "\u0001\u0020", "", "", "\u0001\u0023", "\u0002\u0024", "", "\u0002\u0026", "\u0002\u0027",
				"\u0001\u0028", "\u0002\u0029", "", "\u0002\u002b", "", "\u0002\u002d", "", "\u0001\u002f", "\u0002\u0030", "\u0001\u0031",
				"\u0002\u0032", "\u0001\u0033", "\u0002\u0034", "\u0002\u0035", "\u0002\u0036", "\u0002\u0037", "", "\u0001\u0039", "", "\u0002\u003b",
				"\u0002\u003c", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", ""
		};
		for (int index = 0; index < decoded.length; index++) {
			decoded[index] = decode(decoded[index]);
		}
		strings = decoded;
		appKey = decode("");
	}

	// XORs each char with a repeating five-value key; a blank entry stays blank.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int index = 0;
		while (index < length) {
			int mask;
			switch (index % 5) {
				case 0:
					mask = 1;
					break;
				case 1:
					mask = 48;
					break;
				case 2:
					mask = 85;
					break;
				case 3:
					mask = 71;
					break;
				default:
					mask = 123;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		}
		return new String(chars).intern();
	}

}
