/*
 * Carries a command number and bytes encoded elsewhere, such as by RequestBuilder; writeBody
 * copies them unchanged after the header that AbstractPacket writes.
 */
package cn.jpush.protocol.packet.response;

import cn.jpush.proto.common.packets.AbstractPacket;

import java.io.DataOutputStream;
import java.io.IOException;

/** A request whose body is already encoded. */
public class RequestPacket extends AbstractPacket {
	private final int command;
	private final byte[] body;

	public RequestPacket(int command, byte[] body) {
		this.command = command;
		this.body = body;
	}

	@Override
	public int getCommand() {
		return command;
	}

	@Override
	protected void writeBody(DataOutputStream out) throws IOException {
		out.write(body);
	}
}
