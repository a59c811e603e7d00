package login;

import utils.StringVector;

/**
 * Login keys interface.
 */
public interface LoginKeys {
    // Keys for the user name
    StringVector nameKeys = new StringVector(new String[]{ "n", "sn", "cn"});
}
