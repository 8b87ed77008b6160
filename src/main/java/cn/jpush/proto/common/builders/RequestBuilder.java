/*
 * Collects a request body through chained put calls in DataOutputStream's big-endian form and
 * wraps it with the stored command in a RequestPacket. build appends the app key, so every other
 * field must be put first.
 */
package cn.jpush.proto.common.builders;

import cn.jpush.proto.common.packets.AbstractPacket;
import cn.jpush.protocol.packet.response.RequestPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes a request's fields in order; build adds the app key last. */
public class RequestBuilder {
	private final int command;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(body);

	public RequestBuilder(int command) {
		this.command = command;
	}

	public static RequestBuilder buildAckRequest(String token, int pkg) {
		return new RequestBuilder(AbstractPacket.ACK).putString(token).putInt(pkg);
	}

	public RequestBuilder putString(String value) {
		try {
			// Null becomes an empty string, written as a two-byte zero length; text whose encoding
			// passes 65535 bytes fails and surfaces as IllegalStateException.
			out.writeUTF(value == null ? "" : value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	public RequestBuilder putInt(int value) {
		try {
			out.writeInt(value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	public RequestBuilder putLong(long value) {
		try {
			out.writeLong(value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	public AbstractPacket build(String appKey) {
		putString(appKey);
		return new RequestPacket(command, body.toByteArray());
	}
}
