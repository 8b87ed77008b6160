// Stand-in for the push server, which can't be had here: a small working server that speaks the
// client's frames (u16 length of what follows, u8 command, i64 request id, body). It answers the
// SIS question with its own address, registers devices, checks logins, answers heartbeats and
// requests, records reports and acks, and pushes messages to the logged-in clients of an app key
// when a line on its standard input ("push <app key> <json>") or a test's call says so. It prints
// each thing it does. Run: java -cp target/classes pushserver.StandInServer [port] [app key ...]
package pushserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class StandInServer {
	public static final int UNKNOWN_APP_KEY = 1005;
	public static final int LOGIN_REFUSED = 1012;

	private final Set<String> appKeys;
	private final ServerSocket server;
	private final Thread acceptor = new Thread(this::accept, "stand-in");
	private final AtomicLong nextUid = new AtomicLong(1000);
	private final AtomicLong nextMessageId = new AtomicLong(1);
	private final Map<Long, String[]> accounts = new ConcurrentHashMap<>();
	/** Logged-in connections and their app keys. */
	private final Map<Socket, String> sessions = new ConcurrentHashMap<>();
	/** Everything it did, one line each, as printed. */
	public final List<String> events = new CopyOnWriteArrayList<>();
	public final List<String> reports = new CopyOnWriteArrayList<>();
	public final List<Long> acked = new CopyOnWriteArrayList<>();
	public volatile boolean answerHeartbeats = true;
	public volatile boolean answerRequests = true;

	public StandInServer(int port, String... appKeys) throws IOException {
		this.appKeys = new HashSet<>(Arrays.asList(appKeys));
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("localhost", port));
		acceptor.setDaemon(true);
		acceptor.start();
		print("listening on " + server.getLocalSocketAddress() + " for " + this.appKeys);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 17000;
		String[] keys = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {"demo-app-key"};
		StandInServer stub = new StandInServer(port, keys);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] parts = line.trim().split(" ", 3);
			if (parts.length == 3 && parts[0].equals("push")) {
				stub.push(parts[1], parts[2]);
			} else if (!line.isBlank()) {
				System.out.println("say: push <app key> <json>");
			}
		}
		stub.close();
	}

	private void print(String event) {
		events.add(event);
		System.out.println("[stand-in] " + event);
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				Thread reader = new Thread(() -> serve(client), "stand-in client");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			while (true) {
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(frame));
				handle(client, body.readUnsignedByte(), body.readLong(), body);
			}
		} catch (IOException e) {
			if (sessions.remove(client) != null) {
				print("client gone");
			}
		}
	}

	private void handle(Socket client, int command, long rid, DataInputStream in) throws IOException {
		switch (command) {
		case 30: {
			String host = client.getLocalAddress().getHostAddress();
			print("sis: answered " + host + ":" + server.getLocalPort());
			send(client, 30, rid, 0, "", out -> {
				out.writeUTF(host);
				out.writeInt(server.getLocalPort());
			});
			break;
		}
		case 0: {
			String device = in.readUTF();
			String appKey = in.readUTF();
			if (!appKeys.contains(appKey)) {
				print("register refused: unknown app key " + appKey);
				send(client, 0, rid, UNKNOWN_APP_KEY, "unknown app key", out -> { });
				break;
			}
			long uid = nextUid.getAndIncrement();
			String password = UUID.randomUUID().toString();
			accounts.put(uid, new String[] {password, appKey});
			print("registered uid " + uid + " for " + appKey + " (" + device + ")");
			send(client, 0, rid, 0, "", out -> {
				out.writeLong(uid);
				out.writeUTF(password);
			});
			break;
		}
		case 1: {
			long uid = in.readLong();
			String password = in.readUTF();
			String appKey = in.readUTF();
			String[] account = accounts.get(uid);
			if (account == null || !account[0].equals(password) || !account[1].equals(appKey)) {
				print("login refused: uid " + uid);
				send(client, 1, rid, LOGIN_REFUSED, "wrong uid or password", out -> { });
				break;
			}
			sessions.put(client, appKey);
			print("logged in uid " + uid);
			send(client, 1, rid, 0, "", out -> out.writeInt((int) uid));
			break;
		}
		case 2:
			print("heartbeat from uid " + in.readLong());
			if (answerHeartbeats) {
				send(client, 19, rid, 0, "", out -> out.writeInt(2));
			}
			break;
		case 4: {
			String token = in.readUTF();
			int pkg = in.readInt();
			print("ack token " + token + " package " + pkg + " for " + in.readUTF());
			answer(client, 3, rid, "ack " + token);
			break;
		}
		case 10: {
			long sessId = in.readLong();
			String appKey = in.readUTF();
			String json = in.readUTF();
			print("user control " + json + " session " + sessId + " for " + appKey);
			answer(client, 25, rid, json);
			break;
		}
		case 14: {
			String report = in.readUTF();
			reports.add(report);
			print("report " + report);
			answer(client, 3, rid, "reported");
			break;
		}
		case 101: {
			long messageId = in.readLong();
			acked.add(messageId);
			print("message " + messageId + " acked");
			break;
		}
		default:
			print("unknown command " + command);
		}
	}

	private void answer(Socket client, int command, long rid, String text) throws IOException {
		if (answerRequests) {
			send(client, command, rid, 0, "", out -> out.writeUTF(text));
		}
	}

	private interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	private static void send(Socket client, int command, long rid, int errorCode, String errorInfo, Body body)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(command);
		out.writeLong(rid);
		out.writeShort(errorCode);
		out.writeUTF(errorInfo);
		body.write(out);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		new DataOutputStream(frame).writeShort(bytes.size());
		bytes.writeTo(frame);
		synchronized (client) {
			client.getOutputStream().write(frame.toByteArray());
			client.getOutputStream().flush();
		}
	}

	/** Pushes the message (a JSON text) to the app key's logged-in clients; returns its id. */
	public long push(String appKey, String json) {
		long messageId = nextMessageId.getAndIncrement();
		List<Socket> targets = new ArrayList<>();
		sessions.forEach((client, key) -> {
			if (key.equals(appKey)) {
				targets.add(client);
			}
		});
		for (Socket client : targets) {
			try {
				send(client, 100, 0, 0, "", out -> {
					out.writeLong(messageId);
					out.writeUTF(json);
				});
			} catch (IOException e) {
				sessions.remove(client);
			}
		}
		print("pushed message " + messageId + " to " + targets.size() + " client(s) of " + appKey);
		return messageId;
	}

	/** Closes every client's connection, as a server restart would. */
	public void dropClients() throws IOException {
		for (Socket client : Collections.list(Collections.enumeration(sessions.keySet()))) {
			sessions.remove(client);
			client.close();
		}
		print("dropped all clients");
	}

	/** Returns once the port is free: the thread blocked in accept holds the socket until it wakes. */
	public void close() throws IOException {
		dropClients();
		server.close();
		try {
			acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
