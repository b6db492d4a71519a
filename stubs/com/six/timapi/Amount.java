/* Stand-in for the SIX TIM API (card terminal SDK): an amount in minor units with its currency. */
package com.six.timapi;

import com.six.timapi.constants.Currency;

public class Amount {
    private final long value;
    private final Currency currency;

    public Amount(long value, Currency currency) {
        this.value = value;
        this.currency = currency;
    }

    public long getIntAmount() { return value; }
    public Currency getCurrency() { return currency; }

    /** Formatted like "CHF 12.50". */
    @Override
    public String toString() {
        long abs = Math.abs(value);
        return currency + " " + (value < 0 ? "-" : "") + abs / 100 + "." + String.format("%02d", abs % 100);
    }
}
