/* Stand-in for the SIX TIM API (card terminal SDK): receipts to print. */
package com.six.timapi;

import java.util.List;

public class PrintData {
    private final List<Receipt> receipts;

    PrintData(List<Receipt> receipts) { this.receipts = List.copyOf(receipts); }
    public List<Receipt> getReceipts() { return receipts; }
}
