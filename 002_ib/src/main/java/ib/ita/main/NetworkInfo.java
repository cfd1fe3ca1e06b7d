package ib.ita.main;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Facts about this host's network, sent to the authentication server at sign-in.
 */
public class NetworkInfo {

	/**
	 * The hardware address of the first interface that is up, not loopback and has one, as "AA-BB-CC-DD-EE-FF"; null when
	 * there is none.
	 */
	public static String getMacAddress() throws SocketException {
		Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		// null is returned when the host reports no interfaces. "First" follows the order the
		// platform enumerates them.
		while (nis != null && nis.hasMoreElements()) {
			NetworkInterface ni = nis.nextElement();
			if (!ni.isUp() || ni.isLoopback()) {
				continue;
			}
			byte[] mac = ni.getHardwareAddress();
			if (mac == null || mac.length == 0) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				if (i > 0) {
					sb.append('-');
				}
				// %X formats a negative byte as unsigned, so 0xAB prints "AB", not a sign-extended
				// value.
				sb.append(String.format("%02X", mac[i]));
			}
			return sb.toString();
		}
		return null;
	}
}
