/*
 * Checks for a usable network by scanning the JVM's network interfaces. It tests only that some
 * interface is up, not that any host can be reached.
 */
package com.ralrorel.sholawat;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * True when a network interface other than loopback is up.
	 */
	static boolean isAvailable()
	{
		try
		{
			// A SocketException while listing or querying interfaces leaves the loop and reports
			// no network.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (ni.isUp() && !ni.isLoopback())
					return true;
			}
		} catch (SocketException ex)
		{
		}
		return false;
	}
}
