/* Stand-in for the SIX TIM API (card terminal SDK): extra data for the next transaction. */
package com.six.timapi;

public class TransactionData {
    String sixTrxRefNum;

    public void setSixTrxRefNum(String sixTrxRefNum) { this.sixTrxRefNum = sixTrxRefNum; }
}
