package de.zenlaro.libEZTVPlayerPro.util;

/**
 * 
 * Container class for parameters used during the decryption process.
 */

public class CryptoParams {
	/**
	 * The arrays are stored as given, with no copy, so later changes by the caller are seen by
	 * Crypto.
	 */
	private byte[] mIvBytes;

	private byte[] mKeyBytes;

	private EncryptionType mEncryptionType;

	/**
	 * Constructor.
	 * 
	 * @param ivBytes
	 *            the initialization vector bytes, required for decryption
	 * @param keyBytes
	 *            the key bytes, required for decryption
	 * @param encryptionType
	 *            the type of encryption used
	 */
	public CryptoParams(byte[] ivBytes, byte[] keyBytes,
			EncryptionType encryptionType) {
		setIvBytes(ivBytes);
		setKeyBytes(keyBytes);
		setEncryptionType(encryptionType);
	}

	/**
	 * A getter for mEncrypionType.
	 * 
	 * @return mEncryptionType the type of encryption being used
	 */

	public EncryptionType getEncryptionType() {
		return mEncryptionType;
	}

	/**
	 * A getter for mIvBytes.
	 * 
	 * @return mIvBytes the iv being applied to decryption
	 */

	public byte[] getIvBytes() {
		return mIvBytes;
	}

	/**
	 * A getter for mKeyBytes.
	 * 
	 * @return mKeyBytes the key being applied to decryption
	 */

	public byte[] getKeyBytes() {
		return mKeyBytes;
	}

	/**
	 * A setter for mEncryptionType.
	 * 
	 * @param encryptionType
	 *            the encryption type to set
	 */

	public void setEncryptionType(EncryptionType encryptionType) {
		mEncryptionType = encryptionType;
	}

	/**
	 * A setter for mIvBytes.
	 * 
	 * @param buffer
	 *            the iv bytes to set
	 */

	public void setIvBytes(byte[] buffer) {
		mIvBytes = buffer;
	}

	/**
	 * A setter for mKeyBytes.
	 * 
	 * @param buffer
	 *            the key bytes to set
	 */

	public void setKeyBytes(byte[] buffer) {
		mKeyBytes = buffer;
	}
}
