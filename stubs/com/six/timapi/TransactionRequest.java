/* Stand-in for the SIX TIM API (card terminal SDK): amounts of a transaction; the terminal adds amountTip to amount. */
package com.six.timapi;

public class TransactionRequest {
    Amount amount;
    Amount amountTip;
    Amount tipAmount;

    public void setAmount(Amount amount) { this.amount = amount; }
    public void setAmountTip(Amount amountTip) { this.amountTip = amountTip; }
    /** Used as the tip only when no amountTip is set. */
    public void setTipAmount(Amount tipAmount) { this.tipAmount = tipAmount; }
}
