/*
 * Judges network availability by interface state alone; no host is contacted.
 */
package com.lanvifen;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ConnectivityUtil
{
    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interface is found, which counts as no
            // network.
            while (interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch (SocketException e)
        {
            // A SocketException while listing or checking interfaces is printed and the method
            // returns false.
            e.printStackTrace();
        }
        return false;
    }
}
