/*
 * Gives Jetty's BASIC authenticator users from a fixed in-memory map, and every user shares the
 * one role given to the constructor. Jetty's AbstractLoginService calls loadUserInfo to find a
 * user and check the password, then calls loadRoleInfo to get that user's roles.
 */
package com.wellerix.dim.kafka.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.security.AbstractLoginService;
import org.eclipse.jetty.util.security.Password;

/**
 * Local storage based login service. User credentials are stored in memory.
 */
public class SimpleLoginService extends AbstractLoginService {
    private final String role;
    /**
     * The constructor copies the caller's entries into this map, so later changes to the caller's
     * map are not seen.
     */
    private final Map<String, String> credentials = new ConcurrentHashMap<>();

    public SimpleLoginService(String realm, String role, Map<String, String> credentials) {
        setName(realm);
        this.role = role;
        this.credentials.putAll(credentials);
    }

    @Override
    protected String[] loadRoleInfo(UserPrincipal user) {
        return new String[]{this.role};
    }

    @Override
    protected UserPrincipal loadUserInfo(String username) {
        // An unknown user name returns null, and AbstractLoginService treats that as a failed
        // login.
        UserPrincipal principal = null;
        if (this.credentials.containsKey(username)) {
            // The Password object holds the stored string, and Jetty compares the submitted
            // credential against it.
            principal = new UserPrincipal(username, new Password(this.credentials.get(username)));
        }
        return principal;
    }
}
