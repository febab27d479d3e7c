package com.garnobex.core.sever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program as a user does: the window's own
 * fields and buttons start the servers, and UDP clients on
 * 127.0.0.1 talk to them.
 */
public class ServerTest {
	
	/**
	 * Upper bound in milliseconds on how long awaitConsole and await keep polling before they fail
	 * the test.
	 */
	private static final long WAIT = 20000;
	/**
	 * Console lines and client lists end with the platform separator, so expected text is built
	 * with it.
	 */
	private static final String NL = System.lineSeparator();
	
	@BeforeClass
	public static void start() {
		// Runs once for the whole class, and every helper relies on ServerMain.serverGui being set
		// by it; the check then confirms the create field starts as 8192.
		ServerMain.main(new String[0]);
		assertEquals("8192", portField().getText());
	}
	
	@Test
	public void startOpensTheWindow() {
		ServerGui gui = ServerMain.serverGui;
		assertTrue(gui.isVisible());
		assertEquals("Server", gui.getTitle());
		assertEquals(2, find(gui, JTextField.class).size());
		assertTrue(shows(gui, "Start Server On Port:"));
		assertTrue(shows(gui, "View Clients On Port:"));
		assertNotNull(button(gui, "Create"));
		assertNotNull(button(gui, "View"));
		assertEquals(1, find(gui, JTextArea.class).size());
	}
	
	@Test
	public void createServersAndRefuseBadPorts() throws Exception {
		int first = createServer();
		int second = createServer();
		awaitConsole("Started a new server on port: " + first + " @ " + InetAddress.getLocalHost());
		awaitConsole("Started a new server on port: " + second + " @ " + InetAddress.getLocalHost());
		// A successful Create clears the port field.
		assertEquals("", portField().getText());
		connect(client(first), "one");
		connect(client(second), "two");
		
		// A snapshot of the console, so the checks below can prove that a refused port logs
		// nothing.
		String before = console();
		try {
			// doClick calls the listeners on this thread, so parsing the empty field throws
			// straight into this test.
			button(ServerMain.serverGui, "Create").doClick();
			fail("an empty port started a server");
		} catch (NumberFormatException e) {
			assertEquals(before, console());
		}
		portField().setText("" + first);
		try {
			// The first server already holds this port, so binding it again must fail and surface
			// here.
			button(ServerMain.serverGui, "Create").doClick();
			fail("a port in use started a server");
		} catch (UncheckedIOException e) {
			assertEquals(before, console());
		}
	}
	
	@Test
	public void connectGivesUniqueIDs() throws Exception {
		int port = createServer();
		DatagramSocket a = client(port);
		int idA = connect(a, "alice");
		int idB = connect(client(port), "bob");
		// Carol is on another server, and her ID must still differ from the first server's IDs.
		int idC = connect(client(createServer()), "carol");
		assertNotEquals(idA, idB);
		assertNotEquals(idA, idC);
		assertNotEquals(idB, idC);
		// from(a) renders the sender the same way the console does, with its local port and then
		// the address.
		awaitConsole("Connection by: alice" + from(a));
	}
	
	@Test
	public void keepAliveAndTimeOut() throws Exception {
		int port = createServer();
		DatagramSocket alive = client(port);
		// Kept as text so that await can answer pings with this ID.
		String id = "" + connect(alive, "alive");
		connect(client(port), "silent");
		// While waiting, await answers /p/ pings for alive only. Silent never answers, so the
		// server first lists both users and later drops silent, leaving just alive.
		assertEquals("/u/alive/n/silent/e/", await(alive, "/u/alive/n/", id));
		assertEquals("/m/User: silent timed out/e/", await(alive, "/m/", id));
		awaitConsole("User: silent timed out /127.0.0.1");
		assertEquals("/u/alive/e/", await(alive, "/u/", id));
	}
	
	@Test
	public void messageGoesToEveryClient() throws Exception {
		int port = createServer();
		DatagramSocket a = client(port);
		DatagramSocket b = client(port);
		connect(a, "alice");
		connect(b, "bob");
		send(a, "/m/hello");
		// The sender gets its own message back as well. A null ID means pings are skipped, not
		// answered.
		assertEquals("/m/hello", await(a, "/m/", null));
		assertEquals("/m/hello", await(b, "/m/", null));
		awaitConsole("Message Packet: hello" + from(a));
	}
	
	@Test
	public void keystrokeGoesToEveryClient() throws Exception {
		int port = createServer();
		DatagramSocket a = client(port);
		DatagramSocket b = client(port);
		connect(a, "alice");
		connect(b, "bob");
		send(b, "/k/w");
		assertEquals("/k/w", await(a, "/k/", null));
		assertEquals("/k/w", await(b, "/k/", null));
		awaitConsole("Keystroke Packet: w" + from(b));
	}
	
	@Test
	public void informationPacketIsLogged() throws Exception {
		DatagramSocket a = client(createServer());
		// No connect is needed. The expected line holds only the sender, because trim drops the
		// leading space of from(a).
		send(a, "/i/version");
		awaitConsole("Information Packet: " + from(a).trim());
	}
	
	@Test
	public void disconnectRemovesTheClient() throws Exception {
		int port = createServer();
		DatagramSocket a = client(port);
		DatagramSocket b = client(port);
		int id = connect(a, "alice");
		connect(b, "bob");
		// Neither a name nor an unknown ID removes anyone, so the list below still has both users.
		send(b, "/d/bob/e/");
		send(b, "/d/999999/e/");
		awaitConsole("Disconnection Packet: 999999/e/" + from(b));
		assertEquals("alice" + NL + "bob" + NL, viewClients("" + port).getText());
		
		send(a, "/d/" + id + "/e/");
		// The client that stays gets a notice that the other one has left.
		assertEquals("/m/User: alice has left/e/", await(b, "/m/", null));
		awaitConsole("User: alice has left /127.0.0.1");
		awaitConsole("Disconnection Packet: " + id + "/e/" + from(a));
		assertEquals("bob" + NL, viewClients("" + port).getText());
	}
	
	@Test
	public void leaderboardStoresOneRowAPacket() throws Exception {
		int port = createServer();
		DatagramSocket alice = client(port);
		DatagramSocket bob = client(port);
		DatagramSocket reader = client(port);
		// Worked example: "/lb/:7:42:30:alice:/e/" comes back as this row, with the leading field
		// moved to the end.
		String rowA = "/ulb/:42:30:alice:7:/e/";
		String rowB = "/ulb/:35:20:bob:8:/e/";
		send(alice, "/lb/:7:42:30:alice:/e/");
		// drain sorts what it gets, so "/lbr//e/" comes before any "/ulb/" row, and ":35" sorts
		// before ":42". The order of rows is checked only through this sort.
		assertEquals(Arrays.asList("/lbr//e/", rowA), drain(alice));
		awaitConsole("Triva --- Leader Board Packet 7, 42, 30, alice" + from(alice));
		send(bob, "/lb/:8:35:20:bob:/e/");
		assertEquals(Arrays.asList("/lbr//e/", rowB, rowA), drain(bob));
		// A read request returns only the stored rows, with no "/lbr/" packet.
		send(reader, "/rlb/");
		assertEquals(Arrays.asList(rowB, rowA), drain(reader));
	}
	
	@Test
	public void unidentifiedPacketIsLogged() throws Exception {
		DatagramSocket a = client(createServer());
		send(a, "/x/hello");
		awaitConsole("Unidentified Packet /x/hello" + from(a));
	}
	
	@Test
	public void viewAndRefreshClients() throws Exception {
		int port = createServer();
		DatagramSocket a = client(port);
		int id = connect(a, "alice");
		JTextArea list = viewClients("" + port);
		// getTopLevelAncestor is the clients window, whose label names the port.
		assertTrue(shows(list.getTopLevelAncestor(), "Connected Clients On Port " + port));
		assertEquals("alice" + NL, list.getText());
		AbstractButton refresh = button((Container)list.getTopLevelAncestor(), "Refresh");
		
		connect(client(port), "bob");
		refresh.doClick();
		assertEquals("alice" + NL + "bob" + NL, list.getText());
		send(a, "/d/" + id + "/e/");
		awaitConsole("User: alice has left /127.0.0.1");
		refresh.doClick();
		assertEquals("bob" + NL, list.getText());
		
		// The socket holds a free port while the window is opened, so no server can be on it and
		// the list must be empty.
		DatagramSocket free = new DatagramSocket();
		assertEquals("", viewClients("" + free.getLocalPort()).getText());
		free.close();
		// Counting frames shows that a bad port opens no window.
		int windows = Frame.getFrames().length;
		try {
			viewClients("");
			fail("an empty port opened a window");
		} catch (NumberFormatException e) {
			assertEquals(windows, Frame.getFrames().length);
		}
	}
	
	/*
	 * The window's parts, found as a user sees them
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		// Depth first and in component order, nested parts included, so index 0 means the first
		// such part on screen.
		List<T> found = new ArrayList<T>();
		for(Component c : container.getComponents()) {
			if(type.isInstance(c)) found.add(type.cast(c));
			if(c instanceof Container) found.addAll(find((Container)c, type));
		}
		return found;
	}
	
	private static AbstractButton button(Container container, String text) {
		for(AbstractButton b : find(container, AbstractButton.class)) {
			// Gives the first button with this exact label, or null when none has it.
			if(text.equals(b.getText())) return b;
		}
		return null;
	}
	
	private static boolean shows(Container container, String text) {
		for(JLabel l : find(container, JLabel.class)) {
			if(text.equals(l.getText())) return true;
		}
		return false;
	}
	
	private static JTextField portField() {
		return find(ServerMain.serverGui, JTextField.class).get(0);
	}
	
	private static String console() {
		return find(ServerMain.serverGui, JTextArea.class).get(0).getText();
	}
	
	private static void awaitConsole(String line) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT;
		// Matching line plus NL means the text must end a console line.
		while(!console().contains(line + NL)) {
			if(System.currentTimeMillis() > end) fail("console lacks: " + line + NL + console());
			Thread.sleep(50);
		}
	}
	
	private static int createServer() throws Exception {
		// The system picks a free port for the probe, which is closed so that the server can bind
		// it.
		DatagramSocket probe = new DatagramSocket();
		int port = probe.getLocalPort();
		probe.close();
		portField().setText("" + port);
		button(ServerMain.serverGui, "Create").doClick();
		return port;
	}
	
	private static JTextArea viewClients(String port) {
		// The second text field holds the port whose clients are viewed.
		find(ServerMain.serverGui, JTextField.class).get(1).setText(port);
		button(ServerMain.serverGui, "View").doClick();
		Frame[] frames = Frame.getFrames();
		// Takes the newest frame as the last one that getFrames returns.
		return find((Container)frames[frames.length - 1], JTextArea.class).get(0);
	}
	
	/*
	 * A UDP client on 127.0.0.1
	 */
	private static DatagramSocket client(int port) throws Exception {
		// An ephemeral port on loopback. Connecting limits receives to this server's port.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		socket.connect(InetAddress.getByName("127.0.0.1"), port);
		// The 500 ms timeout makes receive throw SocketTimeoutException, which await retries and
		// drain treats as the end.
		socket.setSoTimeout(500);
		return socket;
	}
	
	private static String from(DatagramSocket socket) {
		return " -(" + socket.getLocalPort() + ":127.0.0.1)";
	}
	
	private static void send(DatagramSocket socket, String text) throws Exception {
		byte[] data = text.getBytes();
		socket.send(new DatagramPacket(data, data.length));
	}
	
	private static String receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		socket.receive(packet);
		// trim removes whitespace and NUL padding at either end of the text.
		return new String(packet.getData(), 0, packet.getLength()).trim();
	}
	
	/**
	 * Waits for a packet that starts with the prefix, skipping the
	 * others, and answers the server's pings when an ID is given.
	 */
	private static String await(DatagramSocket socket, String prefix, String id) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while(System.currentTimeMillis() < end) {
			try {
				String text = receive(socket);
				if(text.startsWith(prefix)) return text;
				// Pings are answered only when an ID is given, so callers choose which clients
				// stay alive.
				if(id != null && text.startsWith("/p/")) send(socket, "/p/" + id + "/e/");
			} catch (SocketTimeoutException e) {
				// nothing yet
			}
		}
		// fail throws, but the compiler still needs a return.
		fail("no packet " + prefix);
		return null;
	}
	
	/**
	 * Gets, sorted, every packet that comes until the server is quiet for a while.
	 */
	private static List<String> drain(DatagramSocket socket) throws Exception {
		// Stops at the first 500 ms of silence. Sorting makes the result independent of arrival
		// order.
		List<String> packets = new ArrayList<String>();
		try {
			while(true) packets.add(receive(socket));
		} catch (SocketTimeoutException e) {
			Collections.sort(packets);
			return packets;
		}
	}
	
	private static int connect(DatagramSocket socket, String name) throws Exception {
		send(socket, "/c/" + name);
		// A reply "/c/12/e/" splits into "" and "12", so index 1 is the ID.
		return Integer.parseInt(await(socket, "/c/", null).split("/c/|/e/")[1]);
	}
}
