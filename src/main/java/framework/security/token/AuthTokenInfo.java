package framework.security.token;

import java.security.SecureRandom;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class AuthTokenInfo {
    private static final SecureRandom RANDOM = new SecureRandom();

    private long id;
    private Date expireTime;
    private int duration;
    private long sid;

    /**
     * The expiry is now plus duration seconds, so a duration of 3600 expires one hour later. The
     * long factor 1000L keeps large durations from overflowing int.
     */
    public AuthTokenInfo(long id, int duration) {
        this.id = id;
        this.duration = duration;
        this.expireTime = new Date(System.currentTimeMillis() + duration * 1000L);
        // keep the sid within JavaScript's safe integer range
        this.sid = Math.abs(RANDOM.nextLong()) % 9007199254740991L;
    }

    public boolean isExpired() {
        // A token with no expiry time never counts as expired.
        if (this.expireTime == null) {
            return false;
        }
        // Expiry is a strict comparison, so the token is still valid at exactly expireTime.
        return new Date().getTime() > this.expireTime.getTime();
    }
}
