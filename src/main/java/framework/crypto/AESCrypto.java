/*
 * Encrypts and decrypts bytes with AES and stores the cipher's IV in front of the ciphertext. It
 * also offers hex, Base64 and URL-safe Base64 text forms of both directions. Implementers supply
 * the key and both ciphers. encode asks getEncodeCipher for a ready cipher and puts its IV first.
 * decode passes the whole input to getDecodeCipher, then removes a prefix as long as that cipher's
 * IV before decrypting. String plaintext is converted through UTF-8, so text round-trips only
 * between the encode and decode methods of the same encoding.
 */
package framework.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Hex;

import lombok.SneakyThrows;

public interface AESCrypto {
	
	/**
	 * 默认算法
	 * @return 算法名称
	 */
	default String getAlgorithm() {
		return "AES";
	}
	
	/**
	 * The default transformation is GCM without padding, so doFinal output also carries the
	 * authentication tag, and decryption fails if the data or IV was altered.
	 */
	default String getCipherAlgorithm() {
		return "AES/GCM/NoPadding";
	}
	

	/**
	 * AES 算法的key
	 * @return key
	 */
	String getSecretKey();
	
	@SneakyThrows
	default byte[] encode(byte[] content) {
		
		Cipher cipher = getEncodeCipher();
		byte[] encrypted = cipher.doFinal(content);
		// The IV is read after doFinal and written first. For example, a 12-byte IV and 21
		// encrypted bytes give a 33-byte buf, with the IV at indexes 0 to 11 and the ciphertext
		// from index 12.
		byte[] iv = cipher.getIV(); //获取IV向量
		byte[] buf = new byte[encrypted.length + iv.length];
		System.arraycopy(iv, 0, buf, 0, iv.length);
		System.arraycopy(encrypted, 0, buf, iv.length, encrypted.length);
		
		return buf;
	}
	
	@SneakyThrows
	default byte[] decode(byte[] content) {
		
		// The returned cipher must already be initialised with the IV taken from content. Its
		// getIV length decides how many leading bytes are skipped, so it must equal the prefix
		// length that encode wrote.
		Cipher cipher = getDecodeCipher(content);
		byte[] iv = cipher.getIV();
		
		//跳过前面的IV字节, 取出密文数据
		byte[] data = new byte[content.length - iv.length];
		System.arraycopy(content, iv.length, data, 0, data.length);
		
		return cipher.doFinal(data);
	}
	
	public default String encodeHex(String content) {
		byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
		byte[] bytes = this.encode(contentBytes);
		return Hex.encodeHexString(bytes);
	}

	public default String encodeHex(byte[] content) {
		byte[] bytes = this.encode(content);
		return Hex.encodeHexString(bytes);
	}

	public default String encodeBase64(byte[] content) {
		byte[] bytes = this.encode(content);
		return Base64.getEncoder().encodeToString(bytes);
	}

	public default String encodeBase64(String content) {
		if (content == null) {
			throw new IllegalArgumentException("content is null");
		}
		return this.encodeBase64(content.getBytes(StandardCharsets.UTF_8));
	}

	public default String encodeUrlBase64(byte[] content) {
		byte[] bytes = this.encode(content);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	public default String encodeUrlBase64(String content) {
		if (content == null) {
			throw new IllegalArgumentException("content is null");
		}
		return this.encodeUrlBase64(content.getBytes(StandardCharsets.UTF_8));
	}

	public default String decodeHex(String content) {
		return new String(this.decode(content), StandardCharsets.UTF_8);
	}

	@SneakyThrows
	public default byte[] decode(String hexContent) {
		// Hex.decodeHex throws a checked exception on odd-length or non-hex input, and
		// SneakyThrows rethrows it unwrapped.
		byte[] contentBytes = Hex.decodeHex(hexContent);
		return this.decode(contentBytes);
	}

	public default byte[] decodeBase64(String base64Content) {
		byte[] contentBytes = Base64.getDecoder().decode(base64Content);
		return this.decode(contentBytes);
	}

	public default String decodeBase64AsString(String base64Content) {
		byte[] base64 = this.decodeBase64(base64Content);
		if (base64 == null) {
			return null;
		}
		return new String(base64, StandardCharsets.UTF_8);
	}

	public default byte[] decodeUrlBase64(String base64Content) {
		byte[] contentBytes = Base64.getUrlDecoder().decode(base64Content);
		return this.decode(contentBytes);
	}

	public default String decodeUrlBase64AsString(String base64Content) {
		byte[] base64 = this.decodeUrlBase64(base64Content);
		if (base64 == null) {
			return null;
		}
		return new String(base64, StandardCharsets.UTF_8);
	}
	
	Cipher getEncodeCipher();
	
	Cipher getDecodeCipher(byte[] content);
	
	default boolean enable() {
		return true;
	}
}
