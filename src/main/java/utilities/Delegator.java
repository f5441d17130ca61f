package utilities;

import exceptions.ExceptionManager;

import java.lang.reflect.Method;

public class Delegator {

	/**
	 * A Runnable that calls the target's public no-argument method so named; what it throws is
	 * published.
	 */
	public static Runnable buildRunnable(final Object target, final String methodSignature) {
		return new Runnable() {
			public void run() {
				try {
					Method method = target.getClass().getMethod(methodSignature);
					method.setAccessible(true);
					method.invoke(target);
				}
				catch (Exception ex) {
					ExceptionManager.Publish(ex, Delegator.class.getSimpleName(), "buildRunnable");
				}
			}
		};
	}
}
