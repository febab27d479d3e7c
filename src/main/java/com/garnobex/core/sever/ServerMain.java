/*
 * Entry point builds the GUI into a static field; the constructor separately creates a Server for
 * a port.
 */
package com.garnobex.core.sever;

public class ServerMain {
	public static ServerGui serverGui;

	public ServerMain(int port) {
		new Server(port);
	}

	public static void main(String[] args) {
		serverGui = new ServerGui();
	}
}
