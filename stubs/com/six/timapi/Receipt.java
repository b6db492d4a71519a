/* Stand-in for the SIX TIM API (card terminal SDK): one receipt text for one recipient. */
package com.six.timapi;

import com.six.timapi.constants.Recipient;

public class Receipt {
    private final Recipient recipient;
    private final String value;

    Receipt(Recipient recipient, String value) {
        this.recipient = recipient;
        this.value = value;
    }

    public Recipient getRecipient() { return recipient; }
    public String getValue() { return value; }
}
