/*
 * Runs the connection steps against the push server through PushProtocol's handle calls. sendSis
 * asks the configured address for a server, openConnection dials host and port, register obtains a
 * uid and password, and login sends them and records the session id. Every request goes through
 * request, which sends one packet and waits up to TIMEOUT_SECONDS for one answer. Results land in
 * shared state: PushConfig, PushSettings, PushGlobals.status, and the host and port fields. The
 * last methods pass the handle to ServiceHandler and announce ConnectState changes to the app.
 */
package cn.jpush.android.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import cn.jpush.android.AppResources;
import cn.jpush.android.PushConfig;
import cn.jpush.android.PushGlobals;
import cn.jpush.android.PushSettings;
import cn.jpush.android.service.ConnectState;
import cn.jpush.android.service.PushConnectThread;
import cn.jpush.android.service.PushProtocol;
import cn.jpush.android.service.ServiceHandler;
import cn.jpush.android.service.SisInfo;
import cn.jpush.android.util.ConfigUtil;
import cn.jpush.android.util.Logger;
import cn.jpush.proto.common.builders.RequestBuilder;
import cn.jpush.proto.common.packets.AbstractPacket;
import cn.jpush.protocol.packet.response.Response;
import cn.jpush.protocol.packet.response.ResponseParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/** The steps of connecting: SIS, open, register, login; and telling the service and the app. */
public final class ConnectingHelper {
	private static final String TAG = "ConnectingHelper";
	/** The broadcast (the app's package name + this) that carries the new ConnectState as EXTRA_STATE. */
	public static final String ACTION_CONNECTION_CHANGED = ".CONNECTION_CHANGED";
	public static final String EXTRA_STATE = "state";
	private static final int TIMEOUT_SECONDS = 10;
	/** The address that openConnection dials: the SIS answer's, or the settings'. */
	public static volatile String host;
	public static volatile int port;

	/** Sends a request on the handle and waits for its answer; null without one. */
	private static Response request(long handle, AbstractPacket packet) {
		// A failed send returns null at once, without waiting.
		if (!PushProtocol.Send(handle, packet.toBytes())) {
			return null;
		}
		byte[] buffer = new byte[8192];
		int received = PushProtocol.RecvPush(handle, buffer, TIMEOUT_SECONDS);
		// Only the received bytes are copied out, so the parser never sees the buffer's unused
		// tail; a count of 0 or less gives null.
		return received > 0 ? ResponseParser.parse(Arrays.copyOf(buffer, received)) : null;
	}

	/** Asks the settings' address which address to open; null when it doesn't answer. */
	public static SisInfo sendSis(Context context) {
		long handle = PushProtocol.InitConn();
		try {
			// Dials the manifest's address with a 10000 ms timeout; on failure null is returned
			// and the handle is still closed.
			if (!PushProtocol.Connect(handle, AppResources.serverHost, AppResources.serverPort, TIMEOUT_SECONDS * 1000)) {
				return null;
			}
			Response answer = request(handle, new RequestBuilder(AbstractPacket.SIS).build(AppResources.appKey));
			if (answer == null || answer.errorCode != 0) {
				return null;
			}
			DataInputStream in = answer.body();
			// The body holds the host as a modified-UTF string followed by a 4-byte port, read in
			// that order.
			return new SisInfo(in.readUTF(), in.readInt());
		} catch (IOException e) {
			return null;
		} finally {
			// Runs on every path, including the early returns, so the handle sendSis opened is
			// always closed.
			PushProtocol.Close(handle);
		}
	}

	public static boolean openConnection(PushConnectThread thread, Context context, long handle, SisInfo info) {
		// A null info, as sendSis returns on failure, falls back to the manifest's address.
		if (info == null) {
			host = AppResources.serverHost;
			port = AppResources.serverPort;
		}
		Logger.debug(TAG, "open " + host + ":" + port);
		// A stopped thread returns false without dialling, because && skips Connect.
		return !thread.isStopped() && PushProtocol.Connect(handle, host, port, TIMEOUT_SECONDS * 1000);
	}

	/** Registers this device and saves its uid and password; a refusal stops the service until its next start. */
	public static boolean register(Context context, long handle, boolean registerEnabled) {
		Response answer = request(handle, new RequestBuilder(AbstractPacket.REGISTER)
				.putString(ConfigUtil.getDeviceInfo(context)).build(AppResources.appKey));
		// No answer, whether from a send failure or a timeout, returns false and leaves the retry
		// interval unchanged; only an explicit refusal sets the day-long wait.
		if (answer == null) {
			return false;
		}
		if (answer.errorCode != 0) {
			Logger.warn(TAG, "register refused: " + answer.errorCode + " " + answer.errorInfo);
			PushSettings.setRetryInterval(86400);
			return false;
		}
		try {
			DataInputStream in = answer.body();
			// The uid is read as a long and then the password as a UTF string, in the order the
			// answer's body holds them.
			PushConfig.saveRegistration(in.readLong(), in.readUTF(), AppResources.appKey);
			PushSettings.setRetryInterval(0);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** 0 when logged in, the server's error code when refused, -1 without an answer. */
	public static int login(Context context, long handle) {
		// Sends the uid and password that register saved, so a successful register must come
		// first.
		Response answer = request(handle, new RequestBuilder(AbstractPacket.LOGIN).putLong(PushConfig.getUid())
				.putString(PushConfig.getPassword()).build(AppResources.appKey));
		if (answer == null) {
			return -1;
		}
		if (answer.errorCode != 0) {
			Logger.warn(TAG, "login refused: " + answer.errorCode + " " + answer.errorInfo);
			// A refusal marks the client as logged out and returns the server's code for the
			// caller to act on.
			PushGlobals.status = 0;
			return answer.errorCode;
		}
		try {
			PushConfig.setSid(answer.body().readInt());
		} catch (IOException e) {
			// A body without a sid returns -1, and status keeps its earlier value.
			return -1;
		}
		PushGlobals.status = 1;
		return 0;
	}

	/** Sends the message with the connection handle where ServiceHandler reads it. */
	public static void sendConnectionToHandler(Message message, long connHandle) {
		Bundle data = new Bundle();
		// ServiceHandler reads the handle under this key. The message must come from a Handler,
		// since sendToTarget delivers to its target.
		data.putLong(ServiceHandler.strings[0], connHandle);
		message.setData(data);
		message.sendToTarget();
	}

	public static void sendConnectionChanged(Context context, ConnectState state) {
		Intent intent = new Intent(context.getPackageName() + ACTION_CONNECTION_CHANGED);
		// setPackage keeps the broadcast inside this app; the state travels as its enum constant's
		// name.
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_STATE, state.name());
		context.sendBroadcast(intent);
	}

	public static short getIMLoginFlag() {
		// Narrows the login status to a short: 1 after a successful login, otherwise 0.
		return (short) PushGlobals.status;
	}
}
