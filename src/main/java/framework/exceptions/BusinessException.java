package framework.exceptions;

/**
 * 业务异常
 */
public class BusinessException extends RuntimeException {

	public BusinessException(String msg) {
		super(msg);
	}

	/**
	 * 错误码, 默认 0
	 *
	 * @return 错误码
	 */
	public int getCode() {
		return 0;
	}
}
