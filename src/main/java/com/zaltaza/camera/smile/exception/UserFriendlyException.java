package com.zaltaza.camera.smile.exception;

/**
 * Exception with a friendly message.
 */

public class UserFriendlyException extends RuntimeException {

    public UserFriendlyException(String message) {
        super(message);
    }
}
