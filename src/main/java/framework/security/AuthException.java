/*
 * Defines the exception thrown for authentication failures. It carries an integer result code
 * alongside the message. The codes are grouped by hundreds (general, account, password, approval,
 * captcha). A static table maps each code to its constant name, so callers can test whether a
 * number is a known code or look up its name. A smaller table marks the codes for which isNoLog
 * returns true.
 */
package framework.security;

import framework.exceptions.BusinessException;

import java.util.HashMap;
import java.util.Map;

public class AuthException extends BusinessException {
    public static final int FAILED = 0;
    public static final int REQUEST_INVALID = 1;
    public static final int LOGIN_LIMITED = 2;

    public static final int ACCOUNT_NOT_EXISTS = 100;
    public static final int ACCOUNT_DISABLED = 101;
    public static final int ACCOUNT_EXPIRED = 102;

    public static final int PASSWORD_NO_SET = 200;
    public static final int PASSWORD_EXPIRED = 201;
    public static final int PASSWORD_NO_MATCH = 202;
    public static final int PASSWORD_NO_INPUT = 203;
    public static final int PASSWORD_INVALID = 204;

    public static final int APPROVAL_REJECTED = 300;
    public static final int APPROVAL_PENDING = 301;

    public static final int CAPTCHA_ERROR = 400;

    /**
     * Filled once in the static block; getResultMap hands out this same instance, so entries a
     * caller adds or removes change what isExceptionValue reports.
     */
    private static final Map<Integer, String> resultMap = new HashMap<>();
    /**
     * Holds only ACCOUNT_DISABLED and ACCOUNT_EXPIRED, each of which is also in resultMap.
     */
    private static final Map<Integer, String> noLogResultMap = new HashMap<>();

    static {
        resultMap.put(FAILED, "FAILED");
        resultMap.put(REQUEST_INVALID, "REQUEST_INVALID");
        resultMap.put(LOGIN_LIMITED, "LOGIN_LIMITED");
        resultMap.put(ACCOUNT_NOT_EXISTS, "ACCOUNT_NOT_EXISTS");
        resultMap.put(ACCOUNT_DISABLED, "ACCOUNT_DISABLED");
        resultMap.put(ACCOUNT_EXPIRED, "ACCOUNT_EXPIRED");
        resultMap.put(PASSWORD_NO_SET, "PASSWORD_NO_SET");
        resultMap.put(PASSWORD_EXPIRED, "PASSWORD_EXPIRED");
        resultMap.put(PASSWORD_NO_MATCH, "PASSWORD_NO_MATCH");
        resultMap.put(PASSWORD_NO_INPUT, "PASSWORD_NO_INPUT");
        resultMap.put(PASSWORD_INVALID, "PASSWORD_INVALID");
        resultMap.put(APPROVAL_REJECTED, "APPROVAL_REJECTED");
        resultMap.put(APPROVAL_PENDING, "APPROVAL_PENDING");
        resultMap.put(CAPTCHA_ERROR, "CAPTCHA_ERROR");

        noLogResultMap.put(ACCOUNT_DISABLED, "ACCOUNT_DISABLED");
        noLogResultMap.put(ACCOUNT_EXPIRED, "ACCOUNT_EXPIRED");
    }

    private int authResult;

    /**
     * Checks the exception's current result, which setAuthResult may have changed since
     * construction; an exception built with 101 compares true against ACCOUNT_DISABLED.
     */
    public static boolean compare(AuthException authException, int authResult){
        return authException.getAuthResult() == authResult;
    }

    public static boolean isExceptionValue(int value){
        return resultMap.containsKey(value);
    }

    /**
     * The code is stored as given, without checking it against resultMap, so an unlisted number
     * such as 5 is accepted.
     */
    public AuthException(int authResult, String msg) {
        super(msg);
        this.authResult = authResult;
    }

    public boolean isNoLog(){
        return noLogResultMap.containsKey(getAuthResult());
    }

    @Override
    public int getCode() {
        return super.getCode();
    }

    public static Map<Integer, String> getResultMap() {
        return resultMap;
    }

    public static Map<Integer, String> getNoLogResultMap() {
        return noLogResultMap;
    }

    public int getAuthResult() {
        return authResult;
    }

    public void setAuthResult(int authResult) {
        this.authResult = authResult;
    }
}
