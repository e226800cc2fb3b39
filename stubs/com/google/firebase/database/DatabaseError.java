// Stand-in for Realtime Database's com.google.firebase.database.DatabaseError (never raised: the in-memory tree denies nothing).
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
