package de.zenlaro.util;

import java.util.regex.Pattern;

/**
 * Checks the address texts typed into the settings screens.
 */
public class IPAddressValidator {

	private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";

	/**
	 * A server address may name its port ("host:port"), as the communicators take it.
	 */
	private static final String PORT = "(:[0-9]{1,5})?";

	private static final Pattern IPV4 = Pattern.compile(OCTET + "(\\." + OCTET + "){3}" + PORT);

	/**
	 * 224.0.0.0 to 239.255.255.255
	 */
	private static final Pattern IPV4_MULTICAST = Pattern.compile("(22[4-9]|23[0-9])(\\." + OCTET + "){3}");

	/**
	 * Labels of letters, digits and inner hyphens, 1 to 63 characters each; the last one is not all
	 * digits, so a mistyped IPv4 address is no host name.
	 */
	private static final Pattern DNS_NAME = Pattern.compile("(?!(.*\\.)?[0-9]+\\.?" + PORT + "$)([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*\\.?" + PORT);

	public static boolean validateIpv4(String address) {
		return address != null && IPV4.matcher(address).matches();
	}

	public static boolean validateIpv4Multicast(String address) {
		return address != null && IPV4_MULTICAST.matcher(address).matches();
	}

	/**
	 * A host name of at most 253 characters.
	 */
	public static boolean validateDNSAddress(String address) {
		return address != null && address.length() <= 253 && DNS_NAME.matcher(address).matches();
	}
}
