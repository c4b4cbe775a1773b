package de.zenlaro.libEZTVPlayerPro.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * Decrypts EZTV encrypted segment chunk.
 */

public class Crypto {
	public static final String TAG = "Crypto";

	private CryptoParams mParams;

	private Cipher mCipher;

	/**
	 * Given an encryption type integer try and convert to an EncryptionType.
	 * 
	 * @param intType
	 *            the integer representation of the encryption type
	 * @return an EncryptionType enum type matching the given integer type
	 */
	public static EncryptionType intEncTypeToEncType(int intType) {
		// Only 0, 16, 20 and 32 are mapped; any other value, including 36 which the enum defines,
		// falls back to UNENCRYPTED rather than UNKNOWN.
		if (intType == 0)
			return EncryptionType.UNENCRYPTED;
		else if (intType == 16)
			return EncryptionType.AES_CBC_128BIT_PC;
		else if (intType == 20)
			return EncryptionType.AES_CBC_128BIT_PC_STB;
		else if (intType == 32)
			return EncryptionType.AES_CBC_256BIT;
		else
			return EncryptionType.UNENCRYPTED;
	}

	/**
	 * Sole constructor.
	 * 
	 * @param params
	 *            the crypto parameters for decryption, including IV,
	 *            EncryptionType and Key
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 */
	public Crypto(CryptoParams params) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		mParams = params;

		IvParameterSpec iv = new IvParameterSpec(mParams.getIvBytes());
		SecretKeySpec skeySpec = new SecretKeySpec(mParams.getKeyBytes(), "AES");

		// set up for decryption
		mCipher = Cipher.getInstance("AES/CBC/NoPadding");
		// NoPadding means every block passed to doFinal must be a multiple of 16 bytes; decrypt
		// splits off any tail before calling it.
		mCipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
	}

	/**
	 * Decrypt a chunk of bytes.
	 * 
	 * @param encrypted
	 *            the bytes to decrypt
	 * @return an array of bytes representing the decrypted input
	 * @throws IllegalBlockSizeException
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 */
	public synchronized byte[] decrypt(byte[] encrypted)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {

		byte[] returnval = null;
		byte[] roundedBytes;
		byte[] residueBytes = null;

		// if length not rounded to 16 bytes, we have to handle the residue bits
		int residueIndex;
		// Example: a 100 byte chunk gives residueIndex 96, so 96 bytes go through AES and the last
		// 4 bytes are handled separately.
		if ((encrypted.length % 16) > 0) {
			residueIndex = encrypted.length - (encrypted.length % 16);
			int residueLength = encrypted.length - residueIndex;
			ByteBuffer bb = ByteBuffer.wrap(encrypted);

			roundedBytes = new byte[residueIndex];
			bb.get(roundedBytes, 0, roundedBytes.length);
			residueBytes = new byte[residueLength];
			bb.get(residueBytes, 0, residueBytes.length);

			// Only the two PC and 256 bit types transform the tail; every other type appends it
			// unchanged.
			switch (mParams.getEncryptionType()) {
			case AES_CBC_128BIT_PC:
				byte[] residuePlaintext = handleResidue(residueBytes,
						mParams.getIvBytes(), mParams.getKeyBytes());
				residueBytes = residuePlaintext;
				break;
			case AES_CBC_256BIT:
				// The return value is ignored here, but handleResidue writes into the array it is
				// given, so residueBytes is still changed.
				handleResidue(residueBytes, mParams.getIvBytes(),
						mParams.getKeyBytes());
				break;
			default:
				break;
			}

			// From here on only the block-aligned prefix is handed to the cipher; a chunk shorter
			// than 16 bytes leaves an empty prefix.
			encrypted = roundedBytes;
		}

		// doFinal resets the cipher to its initial IV, so each call decrypts its chunk
		// independently rather than continuing the CBC chain.
		returnval = mCipher.doFinal(encrypted);

		// The processed tail is appended after the decrypted blocks, so the output length always
		// equals the input length.
		if (residueBytes != null) {
			ByteBuffer bb2 = ByteBuffer.allocate(returnval.length
					+ residueBytes.length);
			bb2.put(returnval);
			bb2.put(residueBytes);
			returnval = bb2.array();
		}

		return returnval;
	}

	/**
	 * This functions handles residue bytes by XORing them in place with the
	 * iv and the key.
	 * 
	 * @param ciphertext
	 *            the residue bytes to decode
	 * @param iv
	 *            the iv for use in decoding
	 * @param key
	 *            the key for use in decoding
	 * @return the decoded bytes
	 */
	private static byte[] handleResidue(byte[] ciphertext, byte[] iv, byte[] key) {
		// This aliases the input array, so the caller's residue bytes are overwritten in place.
		byte[] plaintext = ciphertext;

		for (int index = 0; index < ciphertext.length; index++) {
			// The IV index wraps every 16 bytes but the key index does not, so the key must be at
			// least as long as the residue, which is under 16 bytes.
			plaintext[index] = (byte) ((plaintext[index] ^ iv[index % 16] ^ key[index]));
		}

		return plaintext;
	}

	private static void logd(String tag, String msg) {
	}
}
