/* Stand-in for the SIX TIM API (card terminal SDK): snapshot of the terminal state. */
package com.six.timapi;

import com.six.timapi.constants.ConnectionStatus;

public class TerminalStatus {
    private final ConnectionStatus connectionStatus;

    TerminalStatus(ConnectionStatus connectionStatus) { this.connectionStatus = connectionStatus; }
    public ConnectionStatus getConnectionStatus() { return connectionStatus; }
}
