/* Stand-in for the SIX TIM API (card terminal SDK): kinds of transaction. */
package com.six.timapi.constants;

public enum TransactionType {
    PURCHASE, CREDIT, REVERSAL
}
