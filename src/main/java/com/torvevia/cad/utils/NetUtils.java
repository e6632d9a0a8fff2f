package com.torvevia.cad.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class NetUtils
{
	public static final String UNKNOWN_HOSTNAME = "localhost";
	private static InetAddress s_localhost = null;
	private static String s_fqhostname = UNKNOWN_HOSTNAME;
	private static String s_hostname = UNKNOWN_HOSTNAME;
	
	/**
	 * If the local host cannot be resolved, both names keep UNKNOWN_HOSTNAME.
	 */
	static
	{
		// initialize local host information
		try
		{
			s_localhost = InetAddress.getLocalHost();
			s_fqhostname = s_localhost.getCanonicalHostName();
			s_hostname = s_localhost.getHostName();
		}
		catch (UnknownHostException e)
		{
			// just assume localhost
		}
	}

	public static String getCanonicalHostName()
	{
		return s_fqhostname;
	}
	
	public static String getHostName()
	{
		return s_hostname;
	}
	
	/**
	 * Time-out of a ping's connect: two seconds.
	 */
	public final static int DEFAULT_PING_TIMEOUT_MSEC = 2000;
	
	/**
	 * Ping a supplied hostname or network address and port.  Also identifies if port is
	 * part of supplied address.  If so, then assumes that hostname includes port.  If only
	 * hostname provided, then the supplied default port is used.
	 */
	public static boolean pingHostAddress(String address, int defaultPort)
	{
		if (address==null)
			return false;

		String hostname = null;
		String portStr = null;
		int port = 0;
		// Starting after the last ']' makes colons inside a bracketed IPv6 literal count as host,
		// e.g. "[::1]:8080" looks for ':' from index 5 and finds port 8080.
		int startidx = address.lastIndexOf(']')+1;
		// An unbracketed IPv6 address such as "::1" splits at its first colon, giving an empty
		// hostname, so it returns false.
		int idx = address.indexOf(':',startidx); // account for IPv6 addresses
		if (idx!=-1) {
			hostname = address.substring(0, idx);
			portStr = address.substring(idx+1);
			try {
				port = Integer.parseInt(portStr);
			}
			catch (NumberFormatException nfe) {
				return false;
			}
		}
		else {
			hostname = address;
			port = defaultPort;
		}
		
		// An explicit port of 0 or less, including an unparsable default, rejects the address
		// without any lookup.
		if (hostname.length()==0 || port<=0)
			return false;

		return pingAllInetAddressesAndPort(hostname, port);
	}

	/**
	 * Ping a supplied hostname and port - traverses all the InetAddresses of the host, and returns true 
	 * as soon as *any* responds - otherwise returns false, if all fail
	 */
	public static boolean pingAllInetAddressesAndPort(String hostname, int port)
	{
		if (hostname==null || hostname.length()==0 || port<=0)
			return false;

		try
		{
			// Addresses are tried in resolver order and each can block for the full timeout, so a
			// dead host with N addresses can take N times that long.
			InetAddress[] addresses = InetAddress.getAllByName(hostname);
			for (int i=0; i < addresses.length; i++)
			{
				boolean isAlive = pingInetAddressAndPort(addresses[i], port);
				if (isAlive)
					return true;
			}
			return false;
		}
		catch (java.net.UnknownHostException uhe)
		{
			Logger.LOG.debug(uhe);
			return false;
		}
		catch (Throwable t)
		{
			Logger.LOG.debug(t);
			return false;
		}
	}
	
	/**
	 * Internal call to ping a port on an InetAddress
	 *
	 * @param address
	 * @param port
	 * @return true if address is alive, false if not
	 */
	public static boolean pingInetAddressAndPort(InetAddress address, int port)
	{
		SocketAddress sockaddr;
		Socket socket = null;
		boolean isAlive = false;

		Logger.LOG.debug("Trying to ping using " + address + " at port " + port);
		try
		{
			sockaddr = new InetSocketAddress(address, port);
			// Create an unbound socket
			socket = new Socket();

			// This method will block no more than timeoutMs.
			// If the timeout occurs, SocketTimeoutException is thrown.
			socket.connect(sockaddr, DEFAULT_PING_TIMEOUT_MSEC); 
			isAlive = true;
			// A successful connect counts as alive; nothing is sent over the socket.
			socket.close();
		}
		catch (IOException ioe)
		{
			// explicitly ignore IOExceptions, assume !alive
			Logger.LOG.debug(ioe);
		}
		catch (Throwable t)
		{
			Logger.LOG.debug(t);
		}
		finally
		{
			// release the socket also when the connect failed
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return isAlive;
	}

	/**
	 * Ping a supplied hostname and port
	 */
	public static boolean pingByHostnameAndPort(String hostname, int port)
	{
		if (hostname==null || hostname.length()==0  || port<=0)
			return false;
		
		try
		{
			// Only the first resolved address is tried, unlike pingAllInetAddressesAndPort.
			InetAddress address =  InetAddress.getByName(hostname);
			return pingInetAddressAndPort(address, port);
		}
		catch (Throwable t)
		{
			Logger.LOG.debug(t);
			return false;
		}
	}
}
