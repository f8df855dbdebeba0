/*
 * Reports whether any network interface other than loopback is up by walking the interfaces the
 * JVM lists. A socket error counts as no network.
 */
package com.galvotor.dangdut.akustik;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil
{
	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isNetworkAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when no interface is found, and that case falls
			// through to false.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
		}
		return false;
	}
}
