package com.garnobex.core.sever;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;

/**
 * This class is responsible for creating a JFrame
 * which displays all the connected clients
 * to a specific server.
 */
public class ConnectedClientsGui extends JFrame {

	private static final long serialVersionUID = 1L;
	
	private JPanel contentPane;
	private int port;
	private JTextArea txtConnectedClientsConsole;
	private JButton btnRefresh;
	private List<Server> servers;
	
	/**
	 * Creates a new JFrame which displays the connected clients on the port.
	 * @param port the port of the server to get clients of
	 * @param servers all the servers running
	 */
	public ConnectedClientsGui(int port, List<Server> servers) {
		this.port = port;
		this.servers = servers;
		
		createWindow();
		
		// Only the first server whose port matches is listed, after which the constructor returns.
		// With no match the list stays empty.
		for(int i = 0; i < servers.size(); i++) {
			Server server = servers.get(i);
			
			if(server.getPort() == port) {
				// Holding the list's own lock keeps the Manage and Receive threads from adding or
				// removing clients mid-loop, which could skip a name or index past the end.
				synchronized(server.getClients()) {
					for(int j = 0; j < server.getClients().size(); j++) {
						// Names hold the rest of the 1024-byte receive buffer, zero chars
						// included; trim removes them.
						console(server.getClients().get(j).name.trim());
					}
				}
				return;
			}
		}
	}

	/**
	 * Creates the JFrame.
	 */
	private void createWindow() {
		/*
		 * Sets the look of the JFrame and gives it the system look and feel
		 */
		try {
			// The look and feel is set for the whole program and applies to components made after
			// this call. On failure the window is still built with the default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
			
		/*
		 * Sets the size and location of the JFrame
		 */
		setBounds(100, 100, 418, 518);
		
		/*
		 * Creates the content pane and gives it
		 * a border and a null layout
		 */
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);
		
		/*
		 * Creates a JLabel displaying the current
		 * port. Is a basic title
		 */
		JLabel lblConnectedClients = new JLabel("Connected Clients On Port " + port);
		lblConnectedClients.setFont(new Font("Tahoma", Font.PLAIN, 23));
		lblConnectedClients.setBounds(25, -17, 352, 133);
		contentPane.add(lblConnectedClients);
		
		/*
		 * Creates a non editable JTextArea 
		 * which is the servers console
		 */
		txtConnectedClientsConsole = new JTextArea();
		txtConnectedClientsConsole.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 36));
		txtConnectedClientsConsole.setEditable(false);
		txtConnectedClientsConsole.setBounds(10, 96, 382, 339);
		contentPane.add(txtConnectedClientsConsole);
		txtConnectedClientsConsole.setColumns(10);
		
		/*
		 * Creates a JButton which clears the console
		 * of all the clients. Then re-adds all the
		 * clients back into it by looping through
		 * the servers that are active
		 */
		btnRefresh = new JButton("Refresh");
		btnRefresh.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		btnRefresh.setBounds(156, 446, 89, 23);
		contentPane.add(btnRefresh);
		
		/*
		 * Makes it so we have a scrollbar
		 */
		JScrollPane scrollPane = new JScrollPane();
		// Copying the text area's bounds works only because its setBounds already ran. Once the
		// area becomes the viewport view it is shown only inside the scroll pane.
		scrollPane.setBounds(txtConnectedClientsConsole.getX(), txtConnectedClientsConsole.getY(), txtConnectedClientsConsole.getWidth(), txtConnectedClientsConsole.getHeight());
		scrollPane.setViewportView(txtConnectedClientsConsole);
		contentPane.add(scrollPane);
		
		/*
		 * Makes the JFrame visible to users
		 * and allows them to interact with it
		 */
		setVisible(true);
	}
	
	/**
	 * This method clears the console of
	 * all the clients then re-adds them
	 * back into it by looping through the
	 * list of active servers
	 */
	public void refresh() {
		// Clearing first means a client removed since the last refresh drops out of the list.
		txtConnectedClientsConsole.setText("");
		
		for(int i = 0; i < servers.size(); i++) {
			Server server = servers.get(i);
			
			if(server.getPort() == port) {
				synchronized(server.getClients()) {
					for(int j = 0; j < server.getClients().size(); j++) {
						console(server.getClients().get(j).name.trim());
					}
				}
				return;
			}
		}
	}
	
	/**
	 * This method allows users to add
	 * a message to the console.
	 * 
	 * @param message the message to display
	 */
	private void console(String message) {
		txtConnectedClientsConsole.append(message + System.lineSeparator());
	}
}
