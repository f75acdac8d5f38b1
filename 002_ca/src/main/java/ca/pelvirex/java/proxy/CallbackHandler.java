/*
 * Routes each method call on a cglib proxy to a callback registered under that method's signature
 * string. It falls back to a default callback, and then to the superclass implementation.
 * Callbacks are registered through setMethodCallback. intercept translates each Method into its
 * signature once and caches the result, including a miss. The constructor can inherit interfaces
 * and callbacks from another handler. implementProxy adds the Proxy interface and answers its
 * methods from this handler. MethodInfo wraps a lazily resolved method or field for reflective
 * access to an instance.
 */
package ca.pelvirex.java.proxy;

import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.util.ClassUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.Logger;

public class CallbackHandler implements MethodInterceptor {
  public static final Logger log = Logger.getLogger(CallbackHandler.class);

  /**
   * The Method and Field are resolved on first use from the class of the instance passed then, and
   * reused for every later call, whatever instance is passed.
   */
  public class MethodInfo {
    private final String methodName;
    private Method method = null;
    private final String fieldName;
    private final Class<?>[] methodArgs;
    private Field field;

    public MethodInfo(String methodName, Class<?>[] methodArgs, String fieldName) {
      this.methodName = methodName;
      this.methodArgs = methodArgs;
      this.fieldName = fieldName;
    }

    public Object callMethod(Object instance, Object... params) {
      try {
        if (method == null) {
          try {
            method = ReflectionCache.getCache(instance.getClass()).getMethod(methodName, methodArgs);
            method.setAccessible(true);
          } catch (NoSuchMethodException e) {
            // This exception is itself caught by the generic catch below, so callers see it
            // wrapped once more.
            throw new RuntimeException("Expected method: "
                + ClassUtil.createMethodSignature(methodName, methodArgs));
          }
        }
        return method.invoke(instance, params);
      } catch (InvocationTargetException e) {
        throw new RuntimeException("Error calling " + ClassUtil.createMethodSignature(methodName, methodArgs),
            e.getCause());
      } catch (Exception e) {
        throw new RuntimeException("Unexpected error calling "
                                + ClassUtil.createMethodSignature(methodName, methodArgs), e);
      }
    }

    public void setField(Object instance, Object value) {
      try {
        getField(instance).set(instance, value);
      } catch (Exception e) {
        throw new RuntimeException("Unexpected error setting field: "
                                + instance.getClass().getName() + "." + fieldName, e);
      }
    }

    private Field getField(Object instance) {
      if (field == null) {
        field = ReflectionCache.getCache(instance.getClass()).getDeclaredField(fieldName);
        // A null result is reported as a missing field.
        if (field == null) {
          throw new RuntimeException("Expected field: " + instance.getClass() + "." + fieldName);
        }
        field.setAccessible(true);
      }
      return field;
    }

    public Object getFieldValue(Object instance) {
      try {
        return getField(instance).get(instance);
      } catch (Exception e) {
        throw new RuntimeException("Unexpected error setting field: "
            + instance.getClass().getName() + "."
            + fieldName, e);
      }
    }
  }

  /**
   * Caches the signature lookup per Method, storing null for methods with no callback so that the
   * signature is built only once per Method.
   */
  private transient Map<Method, MethodInterceptor> discoveredMethodCallbackByMethod = new HashMap<Method, MethodInterceptor>();
  /**
   * Keyed by name plus parameter types, so one registration matches any Method with that
   * signature, including overrides in subclasses.
   */
  private transient Map<String, MethodInterceptor> methodCallbackByMethodSig = new HashMap<String, MethodInterceptor>();
  private MethodInterceptor defaultCallback;
  protected List<Class<?>> additionalInterfaces;
  private Class<?> resolvedClass;

  /**
   * The ifaces list is mutated here and in implementProxy, so it must be modifiable. Only the
   * interface list and the two callback maps are copied from the extended handler; its default
   * callback and resolved class are not.
   */
  public CallbackHandler(List<Class<?>> ifaces, CallbackHandler extended) {
    additionalInterfaces = ifaces;
    if (extended != null) {
      additionalInterfaces.addAll(extended.additionalInterfaces);
      discoveredMethodCallbackByMethod.putAll(extended.discoveredMethodCallbackByMethod);
      methodCallbackByMethodSig.putAll(extended.methodCallbackByMethodSig);
    }
  }

  void implementProxy() {
    try {
      // The contains check keeps Proxy from being listed twice when this handler already inherited
      // it.
      if (!additionalInterfaces.contains(Proxy.class)) {
        additionalInterfaces.add(Proxy.class);
      }
      ReflectionCache<Proxy> cache = ReflectionCache.getCache(Proxy.class);
      Method m = cache.getMethod("getCallbackHandler");
      setMethodCallback(m, new MethodInterceptor() {
        public Object intercept(Object instance, Method method, Object[] arguments,
            MethodProxy mProxy) throws Throwable {
          // Calls the overridable accessor, so a subclass can make the proxy report another
          // handler.
          return getCallbackHandler();
        }
      });
      m = cache.getMethod("getResolvedClass");
      setMethodCallback(m, new MethodInterceptor() {
        public Object intercept(Object instance, Method method, Object[] arguments,
            MethodProxy mProxy) throws Throwable {
          return resolvedClass;
        }
      });
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("Unexpected error", e);
    }
  }

  protected CallbackHandler getCallbackHandler() {
    return this;
  }

  public Object intercept(Object instance, Method method, Object[] arguments, MethodProxy mProxy)
      throws Throwable {
    MethodInterceptor callback;
    // containsKey is used instead of a null test because misses are cached as null.
    if (discoveredMethodCallbackByMethod.containsKey(method)) {
      callback = discoveredMethodCallbackByMethod.get(method);
    } else {
      String sig = ClassUtil.createMethodSignature(method.getName(), method.getParameterTypes());
      callback = methodCallbackByMethodSig.get(sig);
      // Whatever is found, even null, is fixed for this Method from now on, so callbacks must be
      // registered before the method is first called.
      discoveredMethodCallbackByMethod.put(method, callback);
    }
    Object val;
    // Priority: a signature-specific callback first, then the default callback, then the proxied
    // class's own implementation.
    if (callback != null) {
      val = callback.intercept(instance, method, arguments, mProxy);
    } else if (defaultCallback != null) {
      val = defaultCallback.intercept(instance, method, arguments, mProxy);
    } else {
      val = mProxy.invokeSuper(instance, arguments);
    }
    return val;
  }

  public void setMethodCallback(Method m, MethodInterceptor c) {
    String sig = ClassUtil.createMethodSignature(m.getName(), m.getParameterTypes());
    // A second registration with the same signature replaces the first.
    methodCallbackByMethodSig.put(sig, c);
  }

  public void setDefaultCallback(MethodInterceptor c) {
    defaultCallback = c;
  }

  void setResolvedClass(Class<?> resolvedClass) {
    this.resolvedClass = resolvedClass;
  }

  public Class<?>[] getAdditionalInterfaces() {
    // Returns a new array, so changes to it do not affect the list.
    return additionalInterfaces.toArray(new Class[] {});
  }

  public Class<?> getResolvedClass() {
    return resolvedClass;
  }
}
