/* Stand-in for the SIX TIM API (card terminal SDK): how the terminal is reached. */
package com.six.timapi.constants;

public enum ConnectionMode {
    ON_FIX_IP
}
