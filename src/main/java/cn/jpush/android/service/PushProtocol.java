package cn.jpush.android.service;

import cn.jpush.android.AppResources;
import cn.jpush.proto.common.builders.RequestBuilder;
import cn.jpush.proto.common.packets.AbstractPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/** The push connection: one TCP socket a handle, read and written a frame at a time. */
public final class PushProtocol {
	private static final AtomicLong nextHandle = new AtomicLong(1);
	private static final Map<Long, Socket> sockets = new ConcurrentHashMap<Long, Socket>();
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();

	/** A new handle, not yet connected. */
	public static long InitConn() {
		return nextHandle.getAndIncrement();
	}

	public static boolean Connect(long handle, String host, int port, int timeoutMs) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeoutMs);
			sockets.put(handle, socket);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Writes one frame; false when the handle has no open socket. */
	public static boolean Send(long handle, byte[] frame) {
		Socket socket = sockets.get(handle);
		if (socket == null) {
			return false;
		}
		try {
			OutputStream out = socket.getOutputStream();
			synchronized (socket) {
				out.write(frame);
				out.flush();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads one frame into buffer: its byte count, -994 when nothing came within the time, -1
	 * when the socket is closed.
	 */
	public static int RecvPush(long handle, byte[] buffer, int seconds) {
		Socket socket = sockets.get(handle);
		if (socket == null) {
			return -1;
		}
		try {
			socket.setSoTimeout(seconds * 1000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int length = in.readUnsignedShort();
			buffer[0] = (byte) (length >> 8);
			buffer[1] = (byte) length;
			in.readFully(buffer, 2, length);
			return length + 2;
		} catch (SocketTimeoutException e) {
			return -994;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Sends a heartbeat from a writer thread, so that the caller's thread does no network work. */
	public static void HbJPush(final long handle, Long uid, int sid, long rid, short flag) {
		final AbstractPacket packet = new RequestBuilder(AbstractPacket.HEARTBEAT).putLong(uid).putInt(sid).putInt(flag)
				.build(AppResources.appKey);
		packet.rid = rid;
		writer.execute(new Runnable() {
			@Override
			public void run() {
				Send(handle, packet.toBytes());
			}
		});
	}

	/** Ends a blocked RecvPush by closing the socket. */
	public static void Stop(long handle) {
		Close(handle);
	}

	/** Closes the socket; returns the new handle, 0. */
	public static long Close(long handle) {
		Socket socket = sockets.remove(handle);
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}
		return 0L;
	}
}
