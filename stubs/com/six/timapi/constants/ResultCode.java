/* Stand-in for the SIX TIM API (card terminal SDK): result codes carried by a TimException. */
package com.six.timapi.constants;

public enum ResultCode {
    NOT_CONNECTED, NOT_LOGGED_IN, NOT_ACTIVATED, TRX_PENDING, NO_TRX_PENDING, TRX_NOT_FOUND,
    TIP_NOT_ALLOWED, INVALID_ARGUMENT, CANCELLED, CONNECTION_LOST, DECLINED, SYSTEM_ERROR
}
