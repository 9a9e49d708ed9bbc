// Stand-in for the Firebase Realtime Database's exception (not served by the registry).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
