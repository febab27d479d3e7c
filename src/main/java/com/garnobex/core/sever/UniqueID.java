package com.garnobex.core.sever;

/**
 * This class hands out the IDs of clients. Every
 * server asks it, so no two clients get the same ID.
 */
public class UniqueID {
	
	private static int nextID = 0;
	
	/**
	 * Gets an ID that no other client has been given
	 * @return a new unique ID
	 */
	public static synchronized int getID() {
		// Post-increment hands out 0 first. The method is synchronized, so receive threads of
		// different servers never get the same value.
		return nextID++;
	}
}
