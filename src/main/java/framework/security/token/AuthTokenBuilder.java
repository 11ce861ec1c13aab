/*
 * Turns AuthTokenInfo values into URL-safe Base64 token strings and back, through an AES crypto
 * object built once from the secret and key index. Encoding always packs id, expiry millis, sid
 * and duration into a 37-byte layout at a random offset. The other bytes are filled with random
 * data, and the result is handed to the crypto's URL Base64 encoder. Decoding picks a reader by
 * byte count, so tokens in three older layouts can still be read.
 */
package framework.security.token;

import framework.config.AESCryptoConfig;
import framework.crypto.AESCrypto;
import framework.crypto.AESCryptoPlus;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class AuthTokenBuilder {
    private static final Logger log = LoggerFactory.getLogger(AuthTokenBuilder.class);

    private static final SecureRandom RANDOM = new SecureRandom();

    private final AESCrypto crypto;

    /**
     * Rejects a null, blank or lone-comma secret before building the crypto config; currentIndex
     * becomes the config's secret index.
     */
    public AuthTokenBuilder(String secret, int currentIndex) {
        if(!StringUtils.hasText(secret) || ",".equals(secret)) {
            throw new IllegalArgumentException("secret invalid");
        }

        AESCryptoConfig config = new AESCryptoConfig();
        config.setSecretIndex(currentIndex);
        config.setSecretKey(secret);
        this.crypto = this.createCrypto(config);
    }

    /**
     * Overridable factory called from the constructor, so an override runs before the subclass's
     * own field initializers.
     */
    protected AESCrypto createCrypto(AESCryptoConfig config) {
        return new AESCryptoPlus(config);
    }

    private String encode(long userId, Date time, int duration, long sid) {
        if (time == null) {
            throw new IllegalArgumentException("no set time");
        }

        byte[] bytes = this.encodeV3(userId, time, duration, sid);
        return this.getCrypto().encodeUrlBase64(bytes);
    }

    /**
     * Unset fields reach the private encode as their defaults; a null expireTime is refused with
     * IllegalArgumentException.
     */
    public String encode(AuthTokenInfo authTokenInfo) {
        long id = authTokenInfo.getId();
        Date time = authTokenInfo.getExpireTime();
        int duration = authTokenInfo.getDuration();
        long sid = authTokenInfo.getSid();
        return this.encode(id, time, duration, sid);
    }

    /**
     * Returns null when the crypto yields no bytes or the length matches no layout: 37 bytes is
     * the current layout, and 33, 31 and 39 are the older ones.
     */
    public AuthTokenInfo decode(String encodeContent) {
        byte[] bytes = this.getCrypto().decodeUrlBase64(encodeContent);
        if (bytes == null) {
            return null;
        }

        if (bytes.length == 37) {
            return decodeV3(bytes);
        } else if (bytes.length == 33) {
            return decodeV2(bytes);
        } else if (bytes.length == 31) {
            return decodeV0(bytes);
        } else if (bytes.length == 39) {
            return decodeV1(bytes);
        } else {
            return null;
        }
    }

    private byte[] encodeV0(Long userId, Date time) {
        byte[] input = new byte[31];
        RANDOM.nextBytes(input);
        return ByteBuffer.wrap(input)
                .putLong(9, userId)
                .putLong(17, time.getTime())
                .array();
    }

    /**
     * Fixed offsets: id from bytes 9..16 and expiry from 17..24, both big-endian; duration and sid
     * stay 0.
     */
    private AuthTokenInfo decodeV0(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        long id = buffer.getLong(9);
        long expireTime = buffer.getLong(17);

        AuthTokenInfo authTokenInfo = new AuthTokenInfo();
        authTokenInfo.setId(id);
        authTokenInfo.setExpireTime(new Date(expireTime));
        return authTokenInfo;
    }

    private byte[] encodeV1(Long userId, Date expireTime) {
        byte[] input = new byte[39];
        RANDOM.nextBytes(input);
        input[1] = 1;

        long now = System.currentTimeMillis();
        long len = (expireTime.getTime() - now) / 1000;
        if (len > 365 * 86400) {
            throw new RuntimeException("expire time not than 365 days");
        }

        return ByteBuffer.wrap(input)
                .putLong(9, userId)
                .putLong(17, expireTime.getTime())
                .putLong(27, now)
                .array();
    }

    private byte[] encodeV2(Long userId, Date time, Integer duration) {
        byte[] input = new byte[33];
        RANDOM.nextBytes(input);
        int pos = Math.abs(input[0]) % 9;
        return ByteBuffer.wrap(input)
                .putLong(pos, userId)
                .putLong(pos + 8 + 2, time.getTime())
                .putInt(pos + 8 + 2 + 8 + 1, duration)
                .array();

    }

    /**
     * The offset comes from byte 0 as in the current layout, but id starts at pos, expiry at
     * pos+10 and duration at pos+19; with pos 8, duration ends at byte 30, inside the 33 bytes.
     */
    private AuthTokenInfo decodeV2(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        int pos = Math.abs(bytes[0]) % 9;
        long id = buffer.getLong(pos);
        long expireTime = buffer.getLong(pos + 8 + 2);
        int duration = buffer.getInt(pos + 8 + 2 + 8 + 1);

        AuthTokenInfo authTokenInfo = new AuthTokenInfo();
        authTokenInfo.setId(id);
        authTokenInfo.setExpireTime(new Date(expireTime));
        authTokenInfo.setDuration(duration);
        return authTokenInfo;
    }

    /**
     * Reads the same offsets as decodeV0; the rest of the 39 bytes is not read, so duration and
     * sid stay 0.
     */
    private AuthTokenInfo decodeV1(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        long id = buffer.getLong(9);
        long expireTime = buffer.getLong(17);

        AuthTokenInfo authTokenInfo = new AuthTokenInfo();
        authTokenInfo.setId(id);
        authTokenInfo.setExpireTime(new Date(expireTime));
        return authTokenInfo;
    }


    /**
     * Example: byte 0 of 22 gives pos 4, so id fills bytes 4..11, expiry 12..19, sid 20..27 and
     * duration 28..31; with the largest pos, 8, duration ends at byte 35, inside the 37.
     */
    private byte[] encodeV3(long userId, Date time, int duration, long sid) {
        byte[] input = new byte[37];
        // pos is 1..8: the bytes are drawn again while byte 0 gives 0, so the first long, which
        // starts at pos, never overwrites byte 0.
        do {
            RANDOM.nextBytes(input);
        } while (Math.abs(input[0]) % 9 == 0);
        int pos = Math.abs(input[0]) % 9;

        return ByteBuffer.wrap(input)
                .putLong(pos, userId)
                .putLong(pos + 8, time.getTime())
                .putLong(pos + 8 + 8, sid)
                .putInt(pos + 8 + 8 + 8, duration)
                .array();
    }

    private AuthTokenInfo decodeV3(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Recomputes the offset from byte 0, which the encoder leaves untouched, so reader and
        // writer agree; Math.abs on the byte widened to int turns -128 into 128, giving pos 2.
        int pos = Math.abs(bytes[0]) % 9;
        long id = buffer.getLong(pos);
        long expireTime = buffer.getLong(pos + 8);
        long sid = buffer.getLong(pos + 8 + 8);
        int duration = buffer.getInt(pos + 8 + 8 + 8);

        AuthTokenInfo authTokenInfo = new AuthTokenInfo();
        authTokenInfo.setId(id);
        authTokenInfo.setExpireTime(new Date(expireTime));
        authTokenInfo.setDuration(duration);
        authTokenInfo.setSid(sid);
        return authTokenInfo;
    }

    public AESCrypto getCrypto() {
        return this.crypto;
    }
}
