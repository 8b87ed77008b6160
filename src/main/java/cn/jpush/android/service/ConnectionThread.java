package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import cn.jpush.android.AppResources;
import cn.jpush.android.util.Logger;
import cn.jpush.proto.common.builders.RequestBuilder;
import cn.jpush.proto.common.packets.AbstractPacket;
import cn.jpush.protocol.packet.body.MessageContent;
import cn.jpush.protocol.packet.response.MessageResponse;
import cn.jpush.protocol.packet.response.Response;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends requests over the push connection and matches their answers. Requests made while
 * disconnected wait and go out once logged in.
 */
public class ConnectionThread extends HandlerThread {
	private static final String TAG = "ConnectionThread";
	private static final AtomicLong nextRid = new AtomicLong(1);
	/** The running one, for MessageReporter. */
	public static volatile ConnectionThread instance;

	public final Handler serviceHandler;
	private final Handler handler;
	/** Sent requests waiting for their answer, by request id. */
	final Map<Long, AbstractPacket> pending = new ConcurrentHashMap<Long, AbstractPacket>();
	final Queue<AbstractPacket> waiting = new ConcurrentLinkedQueue<AbstractPacket>();
	volatile boolean connected;

	public ConnectionThread(Context context, Handler serviceHandler) {
		super(TAG);
		this.serviceHandler = serviceHandler;
		start();
		handler = new Handler(getLooper());
		instance = this;
	}

	public boolean isConnected() {
		return connected;
	}

	/** Sends the request; its answer is awaited for timeout ms (not at all when 0). */
	public void sendRequest(final AbstractPacket packet, final int timeout) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				send(packet, timeout);
			}
		});
	}

	private void send(AbstractPacket packet, int timeout) {
		if (!connected) {
			Logger.debug(TAG, "not connected, request waits: " + packet);
			waiting.add(packet);
			return;
		}
		final long rid = nextRid.getAndIncrement();
		packet.rid = rid;
		pending.put(rid, packet);
		if (!PushProtocol.Send(PushConnectThread.connHandle.get(), packet.toBytes())) {
			pending.remove(rid);
			waiting.add(packet);
			return;
		}
		Logger.debug(TAG, "sent " + packet);
		if (timeout > 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AbstractPacket lost = pending.remove(rid);
					if (lost != null) {
						Logger.warn(TAG, "no answer in time: " + lost);
					}
				}
			}, timeout);
		} else {
			pending.remove(rid);
		}
	}

	public void onConnected() {
		connected = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				AbstractPacket packet;
				while (connected && (packet = waiting.poll()) != null) {
					send(packet, 20000);
				}
			}
		});
	}

	public void onDisconnected() {
		connected = false;
	}

	/** A packet from the server: a pushed message is acked, an answer ends its request's wait. */
	public void handlePacket(final long connHandle, final Object packet) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (packet instanceof MessageResponse) {
					MessageContent content = ((MessageResponse) packet).getContent();
					if (content != null) {
						PushProtocol.Send(connHandle, new RequestBuilder(AbstractPacket.MESSAGE_ACK)
								.putLong(content.messageId).build(AppResources.appKey).toBytes());
					}
				} else if (packet instanceof Response) {
					Response response = (Response) packet;
					AbstractPacket request = pending.remove(response.rid);
					Logger.debug(TAG, "answer " + response + " to " + request);
				}
			}
		});
	}
}
