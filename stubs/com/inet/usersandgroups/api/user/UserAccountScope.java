/*
 * Stand-in for the server's com.inet.usersandgroups.api.user.UserAccountScope: the server's user accounts are not
 * rebuilt, so this scope grants and checks nothing.
 */
package com.inet.usersandgroups.api.user;

/**
 * Scope of a user account, closed by try-with-resources.
 */
public class UserAccountScope implements AutoCloseable {

    /**
     * @return a scope with all privileges
     */
    public static UserAccountScope createPrivileged() {
        return new UserAccountScope();
    }

    @Override
    public void close() {
        // nothing to restore
    }
}
