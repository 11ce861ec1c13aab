package framework.security.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.crypto.AEADBadTagException;

import org.junit.jupiter.api.Test;

class AuthTokenBuilderTest {

    @Test
    void tokensDecodeToWhatWasEncoded() {
        AuthTokenBuilder builder = new AuthTokenBuilder("old,new", 1);
        AuthTokenInfo small = new AuthTokenInfo(42L, 3600);
        assertEquals(small, builder.decode(builder.encode(small)));
        // An id of 2^56 or more fills byte 0's place, which holds the offset of the fields.
        for (int i = 0; i < 200; i++) {
            AuthTokenInfo large = new AuthTokenInfo(1800000000000000000L, 3600);
            assertEquals(large, builder.decode(builder.encode(large)));
        }
    }

    @Test
    void refusesBadSecretsAndTellsExpiry() {
        assertThrows(IllegalArgumentException.class, () -> new AuthTokenBuilder(" ", 0));
        assertThrows(IllegalArgumentException.class, () -> new AuthTokenBuilder(",", 0));
        String token = new AuthTokenBuilder("one", 0).encode(new AuthTokenInfo(42L, 3600));
        assertThrows(AEADBadTagException.class, () -> new AuthTokenBuilder("two", 0).decode(token));

        assertFalse(new AuthTokenInfo(42L, 3600).isExpired());
        assertTrue(new AuthTokenInfo(42L, -1).isExpired());
    }
}
