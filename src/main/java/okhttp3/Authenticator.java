/*
 * Callback that builds a follow-up request from a route and a response; NONE always returns null.
 */
package okhttp3;

/**
 * 认证器
 * 接口有一个默认实现NONE，始终返回null
 */
public interface Authenticator {
  Authenticator NONE = new Authenticator() {
    @Override public Request authenticate(Route route, Response response) {
      return null;
    }
  };

  /**
   * 根据路由和响应返回用于认证的请求
   */
  Request authenticate(Route route, Response response);
}
