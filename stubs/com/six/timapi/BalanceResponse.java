/* Stand-in for the SIX TIM API (card terminal SDK): answer of a balance (end of day). */
package com.six.timapi;

public class BalanceResponse {
    private final PrintData printData;

    BalanceResponse(PrintData printData) { this.printData = printData; }
    public PrintData getPrintData() { return printData; }
}
