package framework.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import framework.config.GeneralCryptoConfig;
import framework.example.Example;
import framework.exceptions.BusinessException;

import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneralCryptoImplTest {

    private static final byte[] DATA = "hello".getBytes();

    private static GeneralCryptoImpl crypto(String privateKeyPath) {
        GeneralCryptoConfig config = new GeneralCryptoConfig();
        config.setPrivateKeyPath(privateKeyPath);
        return new GeneralCryptoImpl(config);
    }

    @Test
    void decryptsWhatItsPublicKeyEncrypts(@TempDir Path dir) throws Exception {
        GeneralCryptoImpl fromFile = crypto(Example.writePrivateKey(dir.resolve("key.pem")));
        String pem = fromFile.getPublicKeyContent().replaceAll("-----[A-Z ]+-----", "");
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        assertArrayEquals(DATA, fromFile.decrypt(cipher.doFinal(DATA)));

        // The same kind of key, found on the classpath.
        Example.writePrivateKey(Path.of(GeneralCryptoImplTest.class.getResource("/").toURI()).resolve("generated-key.pem"));
        GeneralCryptoImpl fromClasspath = crypto("generated-key.pem");
        assertArrayEquals(DATA, fromClasspath.decrypt(fromClasspath.encrypt(DATA)));
    }

    @Test
    void refusesBlankOrMissingKeyPath() {
        assertThrows(BusinessException.class, () -> crypto(" "));
        assertThrows(BusinessException.class, () -> crypto("missing-key.pem"));
    }
}
