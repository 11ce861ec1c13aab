package framework.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

class AuthExceptionTest {

    @Test
    void codes() throws Exception {
        AuthException disabled = new AuthException(AuthException.ACCOUNT_DISABLED, "disabled");
        assertTrue(AuthException.compare(disabled, AuthException.ACCOUNT_DISABLED));
        assertFalse(AuthException.compare(disabled, AuthException.ACCOUNT_EXPIRED));

        for (Field field : AuthException.class.getFields()) {
            if (field.getType() == int.class && Modifier.isStatic(field.getModifiers())) {
                int code = field.getInt(null);
                assertTrue(AuthException.isExceptionValue(code), field.getName());
                boolean noLog = code == AuthException.ACCOUNT_DISABLED || code == AuthException.ACCOUNT_EXPIRED;
                assertTrue(noLog == new AuthException(code, field.getName()).isNoLog(), field.getName());
            }
        }
        assertFalse(AuthException.isExceptionValue(999));
    }
}
