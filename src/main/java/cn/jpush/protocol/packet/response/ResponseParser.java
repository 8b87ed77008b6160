/*
 * Decodes one server frame: length, command byte, eight-byte request id, signed two-byte error
 * code and error string, keeping the rest as the body; commands 19 and 100 get subclasses, others
 * a plain Response.
 */
package cn.jpush.protocol.packet.response;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class ResponseParser {

	/** One whole frame, its length included; null when it is cut short. */
	public static Response parse(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int length = in.readUnsignedShort();
			// The length excludes its own two bytes, so a length of 20 needs a 22-byte array;
			// extra or missing bytes give null.
			if (length + 2 != data.length) {
				return null;
			}
			int command = in.readUnsignedByte();
			long rid = in.readLong();
			int errorCode = in.readShort();
			String errorInfo = in.readUTF();
			byte[] body = Arrays.copyOfRange(data, data.length - in.available(), data.length);
			switch (command) {
			case 19:
				return new CommandResponse(rid, errorCode, errorInfo, body);
			case 100:
				return new MessageResponse(rid, errorCode, errorInfo, body);
			default:
				return new Response(command, rid, errorCode, errorInfo, body);
			}
		} catch (IOException e) {
			return null;
		}
	}
}
