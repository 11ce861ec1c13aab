package framework.crypto;

/**
 * 非对称加密接口
 */
public interface GeneralCrypto {

	byte[] encrypt(byte[] data);

	byte[] decrypt(byte[] data);

	/**
	 * @return PEM 格式的公钥
	 */
	String getPublicKeyContent();
}
