/* Stand-in for the SIX TIM API (card terminal SDK): listener with empty callbacks to override. */
package com.six.timapi;

public class DefaultTerminalListener {
    public void connectCompleted(TimEvent event) { }
    public void loginCompleted(TimEvent event) { }
    public void logoutCompleted(TimEvent event) { }
    public void activateCompleted(TimEvent event, ActivateResponse response) { }
    public void deactivateCompleted(TimEvent event, DeactivateResponse response) { }
    public void transactionCompleted(TimEvent event, TransactionResponse response) { }
    public void commitCompleted(TimEvent event, PrintData printData) { }
    public void rollbackCompleted(TimEvent event, PrintData printData) { }
    public void balanceCompleted(TimEvent event, BalanceResponse response) { }
    /** The connection dropped; exception is null for a requested disconnect or dispose. */
    public void disconnected(Terminal terminal, TimException exception) { }
}
