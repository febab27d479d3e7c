package com.garnobex.core.sever;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class handles the server. It manages
 * clients, process packets, allows for sending
 * data to all clients or a single client,
 * disconnects clients, and more.
 */
public class Server implements Runnable {
	
	/*
	 * Variable declarations
	 */
	private List<ServerClient> clients = Collections.synchronizedList(new ArrayList<ServerClient>());
	/**
	 * Holds the IDs that answered a ping since the last check. Each ID is removed again when it is
	 * counted.
	 */
	private List<Integer> clientResponse = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Keys run 0, 1, 2... from id_score_index, so the loops can call get(i) for every i below
	 * size() in insertion order.
	 */
	private Map<Integer, String> id_score = new LinkedHashMap<Integer, String>();
	private int id_score_index;
	
	private DatagramSocket socket;
	
	private boolean running;
	
	private Thread run, manage, send, receive;
	
	private int port;
	
	/**
	 * Creates a new server on a port.
	 * 
	 * @param port the port to run the server on
	 */
	public Server(int port) {
		this.port = port;
		
		try {
			// A port already in use throws here, before any thread starts.
			socket = new DatagramSocket(port);
		} catch (SocketException e) {
			throw new UncheckedIOException(e);
		}
		
		run = new Thread(this, "Server");
		run.start();
	}
	
	/**
	 * This method runs the server allowing us to receive
	 * packets from clients
	 */
	@Override
	public void run() {
		running = true;
		
		manageClients();
		receive();
	}
	
	/**
	 * Manages clients and pings them to keep them
	 * alive. This also checks to see if clients are still
	 * connected or not, if not this will eventually
	 * remove them
	 */
	private void manageClients() {
		manage = new Thread("Manage") {
			public void run() {
				// Each round pings every client, sends the user list, waits 2 s, then checks
				// replies. Every missed check adds one to attempt. The sixth missed check in a
				// row, at attempt 5, drops the client, so a silent client goes after about 12 s.
				while(running) {
					sendToAll("/p/server" + Tag.end);
					
					sendStatus();
					
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// The lock is reentrant, so disconnect can take it again from inside this
					// loop.
					synchronized(clients) {
						for(int i = 0; i < clients.size(); i++) {
							ServerClient c = clients.get(i);
							
							if(!clientResponse.contains(c.ID)) {
								if(c.attempt >= 5) {
									disconnect(c.ID, false);
								}
								else {
									c.attempt++;
								}
							}
							else {
								// Boxing makes remove(Object) remove the value rather than the
								// element at index c.ID.
								clientResponse.remove(new Integer(c.ID));
								c.attempt = 0;
							}
						}
					}
				}
			}
		};
		
		manage.start();
	}
	
	/**
	 * This method just sends a status to all clients
	 * which really is just a list of all clients 
	 * currently connected.
	 */
	private void sendStatus() {
		synchronized(clients) {
			// Nothing is sent with no clients. Otherwise names are joined by "/n/" with Tag.end
			// after the last, e.g. "/u/alive/n/silent" + Tag.end.
			if(clients.size() <= 0) return;
			
			String users = "/u/";
			for(int i = 0; i < clients.size() - 1; i++) {
				users += clients.get(i).name.trim() + "/n/";
			}
			users += clients.get(clients.size() - 1).name.trim() + Tag.end;
			
			sendToAll(users);
		}
	}
	
	/**
	 * A new thread which allows us to receive packets from clients
	 */
	private void receive() {
		receive = new Thread("Receive") {
			public void run() {
				while(running) {
					// The string is decoded from the whole buffer, so unused bytes become zero
					// chars. That is why names and logged text are trimmed.
					byte[] data = new byte[1024];
					DatagramPacket packet = new DatagramPacket(data, data.length);
					
					try {
						socket.receive(packet);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// A bad ID in a /d/ or /p/ packet is only printed, and the loop goes on
					// receiving.
					try {
						process(packet);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		};
		
		receive.start();
	}
	
	/**
	 * Sends a string packet with the end tag appended
	 * 
	 * @param message string packet
	 * @param address the address of the client to send to
	 * @param port the port of the client to send to
	 */
	private void send(String message, InetAddress address, int port) {
		// Only this overload appends Tag.end. The byte overload and sendToAll send the text as
		// given.
		message += Tag.end;
		send(message.getBytes(), address, port);
	}
	
	/**
	 * Processes all packets we get
	 * and does stuff with them
	 * 
	 * @param packet the packet we received
	 */
	private void process(DatagramPacket packet) {
		String string = new String(packet.getData());
		
		int port = packet.getPort();
		String address = packet.getAddress().toString();
		
		if(string.startsWith("/c/")) {
			int ID = UniqueID.getID();
			// The name is everything after "/c/", padding included.
			ServerClient serverClient = new ServerClient(string.substring(3, string.length()), packet.getAddress(), packet.getPort(), ID);
			clients.add(serverClient);
			
			ServerMain.serverGui.console("Connection by: " + string.substring(3).trim() + " -(" + port + ":" + address.substring(1) + ")");
		
			// The client reads its ID from "/c/<ID>" + Tag.end.
			send("/c/" + ID, packet.getAddress(), packet.getPort());
		}
		else if(string.startsWith("/i/")) {
			ServerMain.serverGui.console("Information Packet: " + "-(" + port + ":" + address.substring(1) + ")");
		}
		else if(string.startsWith("/m/")) {
			// The whole decoded buffer is relayed, padding included.
			sendToAll(string);
			
			ServerMain.serverGui.console("Message Packet: " + string.trim().substring(3) + " -(" + port + ":" + address.substring(1) + ")");
		}
		else if(string.startsWith("/d/")) {
			// "/d/12/e/" splits into "", "12", ..., so index 1 is the ID. An unknown ID is ignored
			// by disconnect, but the packet is still logged.
			String id = string.split("/d/|/e/")[1];
			disconnect(Integer.parseInt(id), true);
			
			ServerMain.serverGui.console("Disconnection Packet: " + string.trim().substring(3) + " -(" + port + ":" + address.substring(1) + ")");
		}
		else if(string.startsWith("/p/")) {
			// Queues the replying ID for the next check in manageClients.
			clientResponse.add(Integer.parseInt(string.split("/p/|/e/")[1]));
		}
		else if(string.startsWith("/k/")) {
			sendToAll("/k/" + string.substring(3));	
			
			ServerMain.serverGui.console("Keystroke Packet: " + string.trim().substring(3) + " -(" + port + ":" + address.substring(1) + ")");
		}
		else if(string.startsWith("/lb/")) {
			// "/lb/:7:42:30:alice:/e/" becomes "/:7:42:30:alice:/e/..." and splits into "/", "7",
			// "42", "30", "alice", ..., so fields 1 to 4 are id, score, time and username.
			String[] data = string.substring(3).split(":");
			
			{
				int id = Integer.parseInt(data[1]);
				int score = Integer.parseInt(data[2]);
				int time = Integer.parseInt(data[3]);
				String username = data[4];
				
				// Stored as score:time:username:id:, e.g. "42:30:alice:7:".
				id_score.put(id_score_index++, score + ":" + time + ":" + username + ":" + id + ":");
				
				// The sender gets the acknowledgement, then every stored row including its own.
				// Each goes out on its own thread, so arrival order can vary.
				send("/lbr/", packet.getAddress(), packet.getPort());
				
				ServerMain.serverGui.console("Triva --- Leader Board Packet " + id + ", " + score + ", " + time + ", " + username + " -(" + port + ":" + address.substring(1) + ")");
			}
			
			for(int i = 0; i < id_score.size(); i++) {
				String[] info = id_score.get(i).split(":");
				
				String score = info[0];
				String time = info[1];
				String name = info[2];
				String id = info[3];
				
				send("/ulb/" + ":" + score + ":" + time + ":" + name + ":" + id + ":", packet.getAddress(), packet.getPort());
			}
		}
		else if(string.startsWith("/rlb/")) {
			// The same rows as after a /lb/ packet, without the acknowledgement.
			for(int i = 0; i < id_score.size(); i++) {
				String[] info = id_score.get(i).split(":");
				
				String score = info[0];
				String time = info[1];
				String name = info[2];
				String id = info[3];
				
				send("/ulb/" + ":" + score + ":" + time + ":" + name + ":" + id + ":", packet.getAddress(), packet.getPort());
			}
		}
		else {
			ServerMain.serverGui.console("Unidentified Packet " + string.trim() + " -(" + port + ":" + address.substring(1) + ")");
		}
	}
	
	/**
	 * Disconnects a client from the server
	 * 
	 * @param ID the ID of the client
	 * @param status true if they left false if they timed out
	 */
	private void disconnect(int ID, boolean status) {
		ServerClient c = null;
		boolean existed = false;
		
		synchronized(clients) {
			for(int i = 0; i < clients.size(); i++) {
				if(clients.get(i).ID == ID) {
					c = clients.get(i);
					clients.remove(i);
					existed = true;
					break;
				}
			}
		}
		
		// An ID that is not connected leaves the list and the log unchanged.
		if(!existed) return;
		
		String message = "";
		if(status) message = "User: " + c.name.trim() + " has left";
		else message = "User: " + c.name.trim() + " timed out";
		
		// The end tag is added by hand because sendToAll appends none.
		sendToAll("/m/" + message + "/e/");
		ServerMain.serverGui.console(message + " " + c.address.toString().trim());
	}
	
	/**
	 * Sends information to all connected clients
	 * 
	 * @param message the message to send to the clients
	 */
	private void sendToAll(String message) {
		synchronized(clients) {
			for(int i = 0; i < clients.size(); i++) {
				ServerClient client = clients.get(i);
				send(message.getBytes(), client.address, client.port);
			}
		}
	}
	
	/**
	 * Sends a packet to the given address on the given port
	 * 
	 * @param data the data we are sending
	 * @param address the IP address of the client
	 * @param port the port of the client
	 */
	private synchronized void send(byte[] data, InetAddress address, int port) {
		// The lock is held only while the thread is created. socket.send runs later on that
		// thread, so packets may leave in any order.
		send = new Thread("Send_Server") {
			public void run() {
				DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
			
				try {
					socket.send(packet);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		
		send.start();
	}
	
	/**
	 * Gets the list of connected clients
	 * @return list of clients connected
	 */
	public List<ServerClient> getClients() {
		// This is the synchronized list itself. Callers that iterate it must hold its lock.
		return clients;
	}
	
	/**
	 * Gets the port of the server
	 * @return the port of the server
	 */
	public int getPort() {
		return port;
	}
}
