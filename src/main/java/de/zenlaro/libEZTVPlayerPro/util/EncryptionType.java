package de.zenlaro.libEZTVPlayerPro.util;

/**
 * 
 * Enumerates the types of encryption that we can decrypt given the information
 * appended to a chunk/segment file.
 */

public enum EncryptionType {
	/**
	 * Unknown encryption.
	 */
	UNKNOWN(-1),

	/**
	 * No encryption.
	 */
	UNENCRYPTED(0),

	/**
	 * AES a presumably personal computer that shall remain unnamed.
	 */
	AES_CBC_128BIT_PC(16),

	/**
	 * AES a set top box that shall remain unnamed.
	 */
	AES_CBC_128BIT_PC_STB(20),

	/**
	 * AES a presumably personal computer that shall remain unnamed.
	 */
	AES_CBC_256BIT(32),

	/**
	 * AES a set top box that shall remain unnamed.
	 */
	AES_CBC_256BIT_PC_STB(36);

	private final int enctype;

	/**
	 * Each constant carries the integer code used to pick it in getEncryptionType.
	 */
	EncryptionType(int enctype) {
		this.enctype = enctype;
	}

	/**
	 * Given an Integer value return the encryption type you need. If the
	 * encryption is unknown this will return EncryptionType.UNKNOWN, else it
	 * will return the correct EncyrptionType
	 * 
	 * @param enct
	 *            the encryption type imnteger value to parse
	 * @return an EncyrptionType object, EncryptionType.UNKNOWN if the value
	 *         doesn't match a value in the enum
	 */
	public static EncryptionType getEncryptionType(int enct) {
		// A linear scan over all constants; -1 matches UNKNOWN directly, and unmatched codes also
		// yield UNKNOWN.
		EncryptionType en[] = values();
		for (EncryptionType e : en) {
			if (e.getEncryptionValue() == enct) {
				return e;
			}
		}
		return EncryptionType.UNKNOWN;
	}

	/**
	 * A getter for the encryption value of this EncyrptionType
	 * 
	 * @return the integer value of this encryption type
	 */
	public int getEncryptionValue() {
		return enctype;
	}
}
