package framework.crypto;

import framework.config.AESCryptoConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * AES-GCM 实现, 秘钥取配置中 secretIndex 指定的一个, 其 SHA-256 作为 AES 秘钥
 */
public class AESCryptoPlus implements AESCrypto {

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final int IV_LENGTH = 12;

	private static final int TAG_LENGTH = 128;

	private final AESCryptoConfig config;

	private final SecretKeySpec key;

	@SneakyThrows
	public AESCryptoPlus(AESCryptoConfig config) {
		this.config = config;
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(getSecretKey().getBytes(StandardCharsets.UTF_8));
		this.key = new SecretKeySpec(hash, getAlgorithm());
	}

	@Override
	public String getSecretKey() {
		return config.getSecretKey().split(",")[config.getSecretIndex()].trim();
	}

	@Override
	@SneakyThrows
	public Cipher getEncodeCipher() {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(getCipherAlgorithm());
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, iv));
		return cipher;
	}

	/**
	 * IV 取自 content 开头, 即 encode 写入的位置
	 */
	@Override
	@SneakyThrows
	public Cipher getDecodeCipher(byte[] content) {
		Cipher cipher = Cipher.getInstance(getCipherAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, content, 0, IV_LENGTH));
		return cipher;
	}
}
