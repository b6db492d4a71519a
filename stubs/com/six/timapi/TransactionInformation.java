/* Stand-in for the SIX TIM API (card terminal SDK): references of an approved transaction. */
package com.six.timapi;

import java.util.Date;

public class TransactionInformation {
    private final String acqTransRef;
    private final String trmTransRef;
    private final String sixTrxRefNum;
    private final String authCode;
    private final String cardId;
    private final String accountNumber;
    private final Date timeStamp;

    TransactionInformation(String acqTransRef, String trmTransRef, String sixTrxRefNum, String authCode,
                           String cardId, String accountNumber, Date timeStamp) {
        this.acqTransRef = acqTransRef;
        this.trmTransRef = trmTransRef;
        this.sixTrxRefNum = sixTrxRefNum;
        this.authCode = authCode;
        this.cardId = cardId;
        this.accountNumber = accountNumber;
        this.timeStamp = timeStamp;
    }

    public String getAcqTransRef() { return acqTransRef; }
    public String getTrmTransRef() { return trmTransRef; }
    public String getSixTrxRefNum() { return sixTrxRefNum; }
    public String getAuthCode() { return authCode; }
    public String getCardId() { return cardId; }
    public String getAccountNumber() { return accountNumber; }
    /** The simulated card carries no name: always null. */
    public String getCardholderName() { return null; }
    /** The simulated terminal asks the merchant for nothing: always null. */
    public String getMerchantAction() { return null; }
    public Date getTimeStamp() { return timeStamp; }
}
