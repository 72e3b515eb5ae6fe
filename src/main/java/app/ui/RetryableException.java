/*
 * Exception whose retryable flag tells the catcher whether to try again.
 */
package app.ui;

public final class RetryableException extends Exception {
    public final boolean retryable;

    public RetryableException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }
}
