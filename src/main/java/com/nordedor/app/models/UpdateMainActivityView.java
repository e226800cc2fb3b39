/*
 * Event carrying an int status; the upload and download services post 1 for success and 2 for
 * failure.
 */
package com.nordedor.app.models;

public class UpdateMainActivityView {

    public final int status;

    public UpdateMainActivityView(int status) {
        this.status = status;
    }
}
