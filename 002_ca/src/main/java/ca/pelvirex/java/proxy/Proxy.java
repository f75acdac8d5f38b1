package ca.pelvirex.java.proxy;

/**
 * Implemented by every proxy a CustomInterceptor builds; CallbackHandler.implementProxy answers
 * both methods.
 */
public interface Proxy {
  public CallbackHandler getCallbackHandler();

  public Class<?> getResolvedClass();
}
