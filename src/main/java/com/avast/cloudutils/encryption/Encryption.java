/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding or with ARCFOUR,
 * through an instance per algorithm handed out by getInstance. An instance only holds the
 * algorithm plus the matching key and transformation names; each call builds a fresh Cipher, so no
 * cipher state carries over between calls. The two-argument overloads pass a null IV, which
 * encrypt and decrypt replace with NULL_IV. main runs a timing benchmark of SHA hashes, and
 * testSymmetric times AES and ARCFOUR round trips.
 */
package com.avast.cloudutils.encryption;

import com.avast.utils.gpb.GPBRandoms;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Symmetric encryption helper. Instances represent the encryption parameters setup
 * so we don't misuse mode, padding, initial vector and so on.
 *
 */
public class Encryption {
	/**
	 * Encryption algorithm for the payload
	 */
	public enum EncryptionAlgorithm {
		AES, ARCFOUR;
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(Encryption.class);

	// Encryption constants
	private final static byte[] NULL_IV = new byte[] {// 16 bytes
	0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};

	private EncryptionAlgorithm algo = null;
	/**
	 * The key algorithm name given to SecretKeySpec.
	 */
	private String cipher = "";
	/**
	 * The transformation string given to Cipher.getInstance.
	 */
	private String mode = "";
	/**
	 * One entry per algorithm, filled lazily by getInstance.
	 */
	private static Map<EncryptionAlgorithm, Encryption> instances = new ConcurrentHashMap<EncryptionAlgorithm, Encryption>();

	/**
	 * Only AES and ARCFOUR are mapped; a null algorithm leaves both names empty.
	 */
	protected Encryption(EncryptionAlgorithm encAlgo) {
		this.algo = encAlgo;
		if (encAlgo == EncryptionAlgorithm.AES) {
			cipher = "AES";
			mode = "AES/CBC/PKCS5Padding";
		} else if (encAlgo == EncryptionAlgorithm.ARCFOUR) {
			cipher = "ARCFOUR";
			mode = "ARCFOUR";
		}
	}

	/**
	 * get shared instance of Encryption class for the given algorithm
	 * 
	 * @param algo
	 *            algorithm to use
	 * @return instance for the algorithm
	 */
	public static Encryption getInstance(EncryptionAlgorithm algo) {
		// Builds an instance the first time an algorithm is asked for, then returns whatever the
		// map holds for it.
		if (instances.get(algo) == null) {
			Encryption d = new Encryption(algo);
			instances.put(algo, d);
		}

		return instances.get(algo);
	}

	/**
	 * decrypt given data payload with a specific cipher
	 * 
	 * @param payload
	 *            ciphertext
	 * @param key
	 *            encryption key
	 * @param iniV
	 *            initial value for CBC (ignored by ARCFOUR)
	 * @return plaintext
	 * @throws Exception
	 *             when decryption fails
	 */
	public byte[] decrypt(byte[] payload, final byte[] key, byte[] iniV) throws Exception {
		LOGGER.debug("Decrypting payload, length: " + payload.length);
		// A null IV is replaced by the 16-byte NULL_IV, matching the AES block size; ARCFOUR
		// ignores it.
		if (iniV == null) {
			iniV = NULL_IV;
		}

		Cipher c = Cipher.getInstance(mode);
		final SecretKeySpec secretKeySpec = new SecretKeySpec(key, cipher);

		// Only AES takes the IV; ARCFOUR is a stream cipher initialised with the key alone.
		if (algo == EncryptionAlgorithm.AES) {
			final IvParameterSpec iv = new IvParameterSpec(iniV);
			c.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
		} else {
			c.init(Cipher.DECRYPT_MODE, secretKeySpec);
		}

		// For AES the input must be a multiple of 16 bytes and the padding is checked and
		// stripped, so 32 bytes of ciphertext can give 20 bytes of plaintext; a failed check
		// throws out of this method.
		final byte[] outBytes = c.doFinal(payload);

		LOGGER.debug("Decrypted length " + outBytes.length);
		return outBytes;
	}

	/**
	 * encrypt given data payload with a specific cipher
	 * 
	 * @param payload
	 *            plaintext
	 * @param key
	 *            encryption key
	 * @param iniV
	 *            initial value for CBC (ignored by ARCFOUR)
	 * @return ciphertext
	 * @throws Exception
	 *             when encryption fails
	 */
	public byte[] encrypt(byte[] payload, final byte[] key, byte[] iniV) throws Exception {
		LOGGER.debug("Encrypting payload, length: " + payload.length);
		if (iniV == null) {
			iniV = NULL_IV;
		}

		Cipher c = Cipher.getInstance(mode);
		final SecretKeySpec secretKeySpec = new SecretKeySpec(key, cipher);

		if (algo == EncryptionAlgorithm.AES) {
			final IvParameterSpec iv = new IvParameterSpec(iniV);
			c.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
		} else {
			c.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		}

		// With PKCS5 padding the AES output is rounded up to the next multiple of 16: 20 bytes
		// give 32, and 16 bytes also give 32 because a full padding block is added. ARCFOUR output
		// has the input length.
		final byte[] outBytes = c.doFinal(payload);

		LOGGER.debug("Encrypted length " + outBytes.length);
		return outBytes;
	}

	/**
	 * Passes null so the IV falls back to NULL_IV.
	 */
	public byte[] decrypt(byte[] payload, final byte[] key) throws Exception {
		return decrypt(payload, key, null);
	}

	public byte[] encrypt(byte[] payload, final byte[] key) throws Exception {
		return encrypt(payload, key, null);
	}

	/**
	 * Runs only the hash benchmark.
	 */
	public static void main(String[] test) throws Exception {
		testHash();
	}

	/**
	 * Times MessageDigest for each algorithm and data size over 5000 inputs; each measured
	 * interval includes MessageDigest.getInstance as well as the hashing.
	 */
	public static void testHash() throws Exception {
		int cnt = 5000; // x times
		GPBRandoms r = new GPBRandoms(0L);

		Set<String> algorithms = new TreeSet<String>(Arrays.asList(new String[] {"SHA", "SHA-256", "SHA-512"}));
		Set<Integer> dataSizes = new TreeSet<Integer>(Arrays.asList(new Integer[] {128, 256, 512, 1024, 2048, 4096}));

		for (String algorithm : algorithms) {
			for (int dataSize : dataSizes) {
				long total = 0;
				for (int i = 0; i < cnt; i++) {
					byte[] data = r.randomGUID(dataSize);
					long start = System.nanoTime();
					MessageDigest digest = MessageDigest.getInstance(algorithm);
					digest.digest(data);
					long end = System.nanoTime();
					total += end - start;
				}
				// total is in ns, so it is not 0 for hashes shorter than a millisecond
				double hashAvg = (double) total / 1000000.0 / (double) cnt;
				// Bytes times 1e6 over nanoseconds gives bytes per ms, then times 1000 over
				// 1024*1024 gives MiB/s: 1024 bytes times 5000 in 50,000,000 ns is 102,400
				// bytes/ms, which integer division turns into 97.
				long througput = (dataSize * cnt * 1000000L) / total;
				througput = (througput * 1000 / (1024 * 1024));
				// Hashes per second: an average of 0.01 ms gives 100,000.
				double bbps = (1.0 / hashAvg) * 1000.0;
				System.out.println(algorithm + " hash of " + dataSize + "bytes avg. time : " + hashAvg + "ms (" + througput + "MB/s), " + bbps
						+ " byte blocks/s");
			}
		}
	}

	/**
	 * Encrypts and decrypts 100,000 buffers per algorithm and size with a key requested as 128/8 =
	 * 16 bytes, and throws IllegalStateException as soon as a round trip differs from its input.
	 */
	public static void testSymmetric() throws Exception {
		int cnt = 100000; // x times
		GPBRandoms r = new GPBRandoms(0L);

		byte[] encKey = r.randomGUID(128 / 8); // key size

		Set<EncryptionAlgorithm> algorithms = new TreeSet<Encryption.EncryptionAlgorithm>(Arrays.asList(new EncryptionAlgorithm[] {EncryptionAlgorithm.AES,
				EncryptionAlgorithm.ARCFOUR}));
		Set<Integer> dataSizes = new TreeSet<Integer>(Arrays.asList(new Integer[] {512, 1024, 2048}));

		for (EncryptionAlgorithm algorithm : algorithms) {
			Encryption enc = Encryption.getInstance(algorithm);
			for (int dataSize : dataSizes) {
				long totalEncrypt = 0;
				long totalDecrypt = 0;
				for (int i = 0; i < cnt; i++) {
					byte[] plain = r.randomGUID(dataSize);
					// Timing uses currentTimeMillis, so a sub-millisecond call mostly adds 0, and
					// the totals only count ticks that cross a millisecond boundary.
					long start = System.currentTimeMillis();
					byte[] encrypted = enc.encrypt(plain, encKey);
					long end = System.currentTimeMillis();
					totalEncrypt += end - start;

					start = System.currentTimeMillis();
					byte[] decrypted = enc.decrypt(encrypted, encKey);
					end = System.currentTimeMillis();
					totalDecrypt += end - start;
					if (!Arrays.equals(plain, decrypted)) {
						throw new IllegalStateException("Plain != decrypted!!");
					}
				}
				double decryptAvg = (double) totalDecrypt / (double) cnt;
				double encryptAvg = (double) totalEncrypt / (double) cnt;
				// Bytes per ms, then scaled to MiB/s: 1024 bytes times 100,000 over 2000 ms is
				// 51,200 bytes/ms, and 51,200 times 1000 over 1,048,576 gives 48.
				long encryptionThrougput = (dataSize * cnt) / totalEncrypt;
				encryptionThrougput = (encryptionThrougput * 1000 / (1024 * 1024));
				long decryptionThrougput = (dataSize * cnt) / totalDecrypt;
				decryptionThrougput = (decryptionThrougput * 1000 / (1024 * 1024));

				System.out.println((encKey.length * 8) + "bit " + algorithm + " encryption of " + dataSize + "bytes avg. time : " + encryptAvg + "ms ("
						+ encryptionThrougput + "MB/s)");
				System.out.println((encKey.length * 8) + "bit " + algorithm + " decryption of " + dataSize + "bytes avg. time : " + decryptAvg
						+ "ms (" + decryptionThrougput + "MB/s)");
			}
		}
	}
}
