/* Stand-in for the SIX TIM API (card terminal SDK): outcome of an asynchronous request. */
package com.six.timapi;

public class TimEvent {
    private final TimException exception;

    TimEvent(TimException exception) { this.exception = exception; }
    /** The failure, or null when the request succeeded. */
    public TimException getException() { return exception; }
}
