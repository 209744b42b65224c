// Stand-in for Google's User Messaging Platform (not served here): a consent form or update error.
package com.google.android.ump;

public class FormError {
    private final String message;

    FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
