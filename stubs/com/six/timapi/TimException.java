/* Stand-in for the SIX TIM API (card terminal SDK): a failed request with its result code. */
package com.six.timapi;

import com.six.timapi.constants.ResultCode;

public class TimException extends RuntimeException {
    private final ResultCode resultCode;
    private final String errorMessage;

    public TimException(ResultCode resultCode, String errorMessage) {
        super(resultCode + (errorMessage != null ? ": " + errorMessage : ""));
        this.resultCode = resultCode;
        this.errorMessage = errorMessage;
    }

    public ResultCode getResultCode() { return resultCode; }
    public String getErrorMessage() { return errorMessage; }
}
