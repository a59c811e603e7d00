/*
 * Contract that gives login code an auth processor and a shared loading flag.
 */
package app.shared.activity.login;

import com.connection.auth2.BaseAuthProcessor;

public interface AuthHost {
    BaseAuthProcessor authProcessor();
    boolean isLoading();
    void setLoading(boolean loading);
}
