// Host stand-in.
package com.e1c.chassis.app.security.auth.api.store;

import java.util.Map;

public interface IUserStoreReader {
    boolean isExistUserWithCredentials(String userStoreName, Map<String, String> userToPassword);
}
