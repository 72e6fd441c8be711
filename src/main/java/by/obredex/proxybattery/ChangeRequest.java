/*
 * Plain mutable record that pairs a socket channel with one of three request kinds and an
 * interest-ops value.
 */
package by.obredex.proxybattery;

import java.nio.channels.SocketChannel;

public class ChangeRequest {

	public static final int REGISTER = 1;
	public static final int CHANGEOPS = 2;
	public static final int CLOSE = 3;

	public SocketChannel socketchan;
	public int type;
	public int ops;

	public ChangeRequest(SocketChannel socketchan, int type, int ops) {
		this.socketchan = socketchan;
		this.type = type;
		this.ops = ops;
	}
}
