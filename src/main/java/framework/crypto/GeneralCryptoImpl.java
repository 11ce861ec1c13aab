/*
 * Encrypts with an RSA public key and decrypts with the matching private key, both taken from a
 * single PKCS#8 private key file. loadKey reads that file through loadPrivateKey and builds the
 * private key. It then derives the public key and also keeps it as PEM text. encrypt and decrypt
 * each create a Cipher from the configured transformation and optional provider. They use the
 * stored keys, which the constructor loads before any call.
 */
package framework.crypto;

import framework.config.GeneralCryptoConfig;
import framework.exceptions.BusinessException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import lombok.SneakyThrows;

/**
 * 加密实现类
 *
 */
public class GeneralCryptoImpl implements GeneralCrypto {

    private static final Logger log = LoggerFactory.getLogger(GeneralCryptoImpl.class);

    private GeneralCryptoConfig config;

    private PrivateKey privateKey = null; // 秘钥

    private PublicKey publicKey = null; // 公钥

    private String publicKeyContent = null;

    public GeneralCryptoImpl(GeneralCryptoConfig config) {
        this.config = config;
        // Keys are loaded eagerly, so a missing or unreadable key file makes construction fail
        // rather than the first encrypt or decrypt call.
        loadKey();
    }

    private InputStream loadPrivateKey() throws IOException {
        String privateKeyPath = config.getPrivateKeyPath();
        if(!StringUtils.hasText(privateKeyPath)) {
            throw new BusinessException("Not config sys.crypto.general.private-key-path");
        }
        InputStream inputStream;
        if(privateKeyPath.startsWith("file://")){
            inputStream = new URL(privateKeyPath).openStream();
        }else {
            inputStream = GeneralCryptoConfig.class.getClassLoader().getResourceAsStream(privateKeyPath);
        }
        if(inputStream == null){
            throw new BusinessException("Not config sys.crypto.general.private-key-path");
        }
        return inputStream;
    }

    /**
     * 加载秘钥和公钥
     */
    @SneakyThrows
    private void loadKey() {
        try(InputStream inputStream = loadPrivateKey()) {

            StringBuffer buffer = new StringBuffer();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Blank lines are dropped and the remaining lines are joined without
                    // separators, because the basic Base64 decoder used below rejects line breaks.
                    if (line.length() == 0) {
                        continue;
                    }
                    // 去掉秘钥文件的开始结束标识
                    if (line.startsWith("-----")) {
                        continue;
                    }
                    buffer.append(line);
                }
            }

            String privateKeyContent = buffer.toString();

            byte[] privateKeyBytes = Base64.getDecoder().decode(privateKeyContent);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));

            // 获取私钥参数
            RSAPrivateKeySpec priv = keyFactory.getKeySpec(privateKey, RSAPrivateKeySpec.class);

            // 构建公钥实例
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(priv.getModulus(), RSAKeyGenParameterSpec.F4);
            // The public key is rebuilt from the private modulus and the fixed exponent 65537
            // (F4). It matches the private key only if the pair was generated with that exponent.
            publicKey = keyFactory.generatePublic(keySpec);

            byte[] publicKeyBytes = publicKey.getEncoded();

            // The X.509 public key is encoded in 64-character lines separated by CRLF and wrapped
            // in PEM markers, the form that getPublicKeyContent returns.
            Base64.Encoder mimeEncoder = Base64.getMimeEncoder(64, "\r\n".getBytes());
            publicKeyContent = "-----BEGIN PUBLIC KEY-----\r\n" + mimeEncoder.encodeToString(publicKeyBytes) + "\r\n-----END PUBLIC KEY-----";
        }
    }

    @Override
    @SneakyThrows
    public byte[] encrypt(byte[] data) {
        // Each call creates its own Cipher, so concurrent encrypt and decrypt calls never share
        // cipher state.
        Cipher cipher = getCipher();
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    @Override
    @SneakyThrows
    public byte[] decrypt(byte[] data) {
        Cipher cipher = getCipher();
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

    @SneakyThrows
    private Cipher getCipher() {
        Cipher cipher = null;
        // Without a configured provider, Cipher.getInstance picks the first installed provider
        // that supports the transformation.
        if(config.getProvider() == null){
            cipher = Cipher.getInstance(config.getCipher());
        }else{
            cipher = Cipher.getInstance(config.getCipher(),config.getProvider());
        }
        return cipher;
    }

    public GeneralCryptoConfig getConfig() {
        return config;
    }


    public PrivateKey getPrivateKey() {
        return privateKey;
    }


    public PublicKey getPublicKey() {
        return publicKey;
    }


    @Override
    public String getPublicKeyContent() {
        return publicKeyContent;
    }

}
