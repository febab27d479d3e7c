package com.garnobex.core.sever;

import java.net.InetAddress;

/**
 * This class holds a client that is connected
 * to a server: its name, where to send to it,
 * its ID and how many pings it has left unanswered.
 */
public class ServerClient {
	
	/**
	 * May end in zero chars from the receive buffer. Readers trim it.
	 */
	public String name;
	public InetAddress address;
	public int port;
	public final int ID;
	/**
	 * Counts ping checks missed in a row. A reply resets it to 0.
	 */
	public int attempt = 0;
	
	/**
	 * Creates a new client of a server.
	 * 
	 * @param name the name of the client
	 * @param address the address of the client
	 * @param port the port of the client
	 * @param ID the unique ID of the client
	 */
	public ServerClient(String name, InetAddress address, int port, int ID) {
		this.name = name;
		this.address = address;
		this.port = port;
		this.ID = ID;
	}
}
