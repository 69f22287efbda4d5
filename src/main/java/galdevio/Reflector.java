package galdevio;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls methods of an object by name, for methods that not every platform level has.
 */
public class Reflector {
	private final Class<?> type;
	private final Object target;

	public Reflector(Class<?> type, Object target) {
		this.type = type;
		this.target = target;
	}

	/**
	 * Invokes the public method of that name and parameter types. A method the type lacks throws
	 * IllegalAccessException, as it cannot be reached either.
	 */
	public Object invoke(String name, Class<?>[] parameterTypes, Object... args)
			throws IllegalAccessException, InvocationTargetException {
		Method method;
		try {
			method = type.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new IllegalAccessException(type.getName() + " has no method " + name);
		}
		return method.invoke(target, args);
	}
}
