/*
 * Base of outgoing frames: a subclass gives the command number and writes its body, and toBytes
 * lays the header out around it, sizing the body only after it has been written in full.
 */
package cn.jpush.proto.common.packets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A frame that the client sends. Every frame, both ways: u16 length of what follows, u8
 * command, i64 request id, then the command's body.
 */
public abstract class AbstractPacket {
	public static final int REGISTER = 0;
	public static final int LOGIN = 1;
	public static final int HEARTBEAT = 2;
	public static final int ACK = 4;
	public static final int USER_CTRL = 10;
	public static final int REPORT = 14;
	public static final int SIS = 30;
	public static final int MESSAGE_ACK = 101;

	/** Set when the packet is sent. */
	public long rid;

	public abstract int getCommand();

	protected abstract void writeBody(DataOutputStream out) throws IOException;

	/**
	 * Example: a 10-byte body gives 1 + 8 + 10 = 19 bytes, so the frame starts 00 13; writeShort
	 * keeps only the low 16 bits of larger sizes.
	 */
	public final byte[] toBytes() {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			// writeByte keeps only the low eight bits of the command.
			out.writeByte(getCommand());
			out.writeLong(rid);
			writeBody(out);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			new DataOutputStream(frame).writeShort(body.size());
			body.writeTo(frame);
			return frame.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[command=" + getCommand() + ", rid=" + rid + "]";
	}
}
