package ca.pelvirex.java.proxy;

import java.lang.reflect.Method;
import java.util.ArrayList;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * An interceptor that adds interfaces to the proxies it builds. Subclasses name them in define()
 * and answer each of their methods with a method of the same name taking the interface method's
 * parameters followed by (Proxy, MethodProxy).
 */
public abstract class CustomInterceptor extends CallbackHandler {

  public CustomInterceptor() {
    super(new ArrayList<Class<?>>(), null);
    define();
  }

  protected abstract void define();

  protected void implement(Class<?> iface) {
    if (!additionalInterfaces.contains(iface)) {
      additionalInterfaces.add(iface);
    }
    for (Method m : iface.getMethods()) {
      Class<?>[] params = m.getParameterTypes();
      Class<?>[] args = new Class<?>[params.length + 2];
      System.arraycopy(params, 0, args, 0, params.length);
      args[params.length] = Proxy.class;
      args[params.length + 1] = MethodProxy.class;
      final MethodInfo info = new MethodInfo(m.getName(), args, null);
      setMethodCallback(m, new MethodInterceptor() {
        public Object intercept(Object instance, Method method, Object[] arguments,
            MethodProxy mProxy) throws Throwable {
          Object[] callArgs = new Object[arguments.length + 2];
          System.arraycopy(arguments, 0, callArgs, 0, arguments.length);
          callArgs[arguments.length] = instance;
          callArgs[arguments.length + 1] = mProxy;
          return info.callMethod(CustomInterceptor.this, callArgs);
        }
      });
    }
  }

  /**
   * Called once the proxy is built.
   */
  public void init(Proxy built) {
  }

  /**
   * Builds a proxy of the given class, which must have an accessible no-argument constructor.
   */
  @SuppressWarnings("unchecked")
  public <T> T createProxy(Class<T> toProxy) {
    implementProxy();
    setResolvedClass(toProxy);
    Enhancer enhancer = new Enhancer();
    enhancer.setSuperclass(toProxy);
    enhancer.setInterfaces(getAdditionalInterfaces());
    enhancer.setCallback(this);
    T built = (T) enhancer.create();
    init((Proxy) built);
    return built;
  }
}
