/*
 * Unchecked exception for Git handling failures; every constructor just passes its arguments to
 * RuntimeException, so callers need not declare it.
 */
package uk.q3c.gradle;

public class GitHandlerException extends RuntimeException {
    public GitHandlerException() {
    }

    public GitHandlerException(String message) {
        super(message);
    }

    public GitHandlerException(String message, Throwable cause) {
        super(message, cause);
    }

    public GitHandlerException(Throwable cause) {
        super(cause);
    }

    public GitHandlerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
