package framework.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import framework.config.AESCryptoConfig;

import javax.crypto.AEADBadTagException;

import org.junit.jupiter.api.Test;

class AESCryptoPlusTest {

    private static final String TEXT = "hello 你好";

    @Test
    void roundTripsAndRejectsAlteredData() {
        AESCryptoConfig config = new AESCryptoConfig();
        config.setSecretKey("old,new");
        config.setSecretIndex(1);
        AESCrypto crypto = new AESCryptoPlus(config);

        assertEquals("new", crypto.getSecretKey());
        assertEquals(TEXT, crypto.decodeHex(crypto.encodeHex(TEXT)));
        assertEquals(TEXT, crypto.decodeBase64AsString(crypto.encodeBase64(TEXT)));
        assertEquals(TEXT, crypto.decodeUrlBase64AsString(crypto.encodeUrlBase64(TEXT)));
        assertNotEquals(crypto.encodeHex(TEXT), crypto.encodeHex(TEXT));

        byte[] encoded = crypto.encode(TEXT.getBytes());
        encoded[encoded.length - 1] ^= 1;
        assertThrows(AEADBadTagException.class, () -> crypto.decode(encoded));
    }
}
