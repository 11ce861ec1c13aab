package framework.runtime;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the Spring context it is registered in, so static code can look up beans.
 */
public class SystemContext implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		SystemContext.applicationContext = applicationContext;
	}

	/**
	 * 获取bean
	 *
	 * @param type bean类型
	 * @param <T> bean
	 * @return bean对象
	 */
	public static <T> T getBean(Class<T> type) {
		return applicationContext.getBean(type);
	}
}
