/* Stand-in for the SIX TIM API (card terminal SDK): answer of an approved transaction. */
package com.six.timapi;

public class TransactionResponse {
    private final Amount amount;
    private final Amount amountTip;
    private final TransactionInformation transactionInformation;
    private final PrintData printData;
    private final CardData cardData;

    TransactionResponse(Amount amount, Amount amountTip, TransactionInformation transactionInformation,
                        PrintData printData, CardData cardData) {
        this.amount = amount;
        this.amountTip = amountTip;
        this.transactionInformation = transactionInformation;
        this.printData = printData;
        this.cardData = cardData;
    }

    /** Total charged: the requested amount plus the tip. */
    public Amount getAmount() { return amount; }
    /** The tip; a zero amount without tip, null for a reversal. */
    public Amount getAmountTip() { return amountTip; }
    /** No currency conversion is simulated: always null. */
    public Amount getAmountDcc() { return null; }
    public TransactionInformation getTransactionInformation() { return transactionInformation; }
    public PrintData getPrintData() { return printData; }
    public CardData getCardData() { return cardData; }
}
