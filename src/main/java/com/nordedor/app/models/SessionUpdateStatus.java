/*
 * Immutable event holding one flag that tells whether a user exists.
 */
package com.nordedor.app.models;

public class SessionUpdateStatus {

    public final boolean userExist;

    public SessionUpdateStatus(boolean userExist) {
        this.userExist = userExist;
    }
}
