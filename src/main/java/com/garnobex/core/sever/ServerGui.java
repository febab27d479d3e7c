/*
 * Main window of the server program: it starts UDP servers on ports the user types, keeps each
 * started Server in a list, and opens a ConnectedClientsGui for a chosen port that reads that same
 * list. Pressing Create, or Enter in the port field, runs apply, which builds the Server, records
 * it and logs it. Server instances write their log lines back through console.
 */
package com.garnobex.core.sever;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultCaret;

public class ServerGui extends JFrame {

	private static final long serialVersionUID = 1L;
	
	private JPanel contentPane;
	private JTextField txtPort;
	private JTextArea serverConsole;
	private DefaultCaret caret;
	private int port;
	private JScrollPane scrollPane;
	private JTextField txtViewClientsOnPort;
	/**
	 * Shared by reference with every ConnectedClientsGui, which looks up a server here by port; a
	 * port with no match leaves that window empty.
	 */
	private List<Server> servers = new ArrayList<Server>();

	public ServerGui() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
			
		this.setTitle("Server");
		this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		this.setSize(565, 644);
		this.setLocationRelativeTo(null);
		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.setContentPane(contentPane);
		// With a null layout, each component is placed only by its setBounds call.
		contentPane.setLayout(null);
		
		JLabel lblEnterPort = new JLabel("Start Server On Port:");
		lblEnterPort.setBounds(10, 490, 116, 31);
		contentPane.add(lblEnterPort);
		
		txtPort = new JTextField();
		txtPort.setBounds(10, 532, 85, 20);
		txtPort.setText("8192");
		txtPort.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Enter in the port field does the same as the Create button.
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					apply();
				}
			}
		});
		contentPane.add(txtPort);
		txtPort.setColumns(10);
		
		serverConsole = new JTextArea();
		serverConsole.setBounds(0, 0, 549, 476);
		serverConsole.setEditable(false);
		contentPane.add(serverConsole);
		
		caret = (DefaultCaret)txtPort.getCaret();
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		
		JButton btnApply = new JButton("Create");
		btnApply.setBounds(10, 571, 85, 23);
		btnApply.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent e) {
				apply();
			}
		});
		contentPane.add(btnApply);
		
		scrollPane = new JScrollPane();
		// The scroll pane takes the console's size here, and at the end of the constructor the
		// console becomes its viewport.
		scrollPane.setBounds(0, 0, serverConsole.getWidth(), serverConsole.getHeight());
		this.getContentPane().add(scrollPane);
		
		JLabel lblViewClientsOn = new JLabel("View Clients On Port:");
		lblViewClientsOn.setBounds(149, 498, 129, 14);
		contentPane.add(lblViewClientsOn);
		
		txtViewClientsOnPort = new JTextField();
		txtViewClientsOnPort.setColumns(10);
		txtViewClientsOnPort.setBounds(149, 532, 85, 20);
		contentPane.add(txtViewClientsOnPort);
		
		JButton btnView = new JButton("View");
		btnView.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The window fills itself once from servers at creation and again only when its
				// Refresh button is pressed.
				new ConnectedClientsGui(Integer.parseInt(txtViewClientsOnPort.getText()), servers);
			}
		});
		btnView.setBounds(149, 571, 89, 23);
		contentPane.add(btnView);
		
		scrollPane.setViewportView(serverConsole);
		
		this.setVisible(true);
		txtPort.requestFocusInWindow();
	}
	
	private void apply() {
		this.port = Integer.parseInt(txtPort.getText());
		
		// The Server constructor binds the port and starts its threads; if binding throws, the
		// server is never added or logged.
		Server server = new Server(port);
		servers.add(server);
		
		try {
			console("Started a new server on port: " + port + " @ " + InetAddress.getLocalHost().toString());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		// Empties the field so the next port can be typed straight away.
		txtPort.setText("");
		txtPort.requestFocusInWindow();
	}
	
	public void console(String message) {
		serverConsole.append(message + System.lineSeparator());
		// Moving the caret to the end keeps the newest line in view.
		serverConsole.setCaretPosition(serverConsole.getDocument().getLength());
	}

	/**
	 * Returns the port last passed to apply, or 0 before any server is created.
	 */
	public int getPort() {
		return port;
	}
}
