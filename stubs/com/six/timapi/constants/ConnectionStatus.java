/* Stand-in for the SIX TIM API (card terminal SDK): state of the terminal connection. */
package com.six.timapi.constants;

public enum ConnectionStatus {
    DISCONNECTED, CONNECTED, LOGGED_IN
}
