/* Stand-in for the SIX TIM API (card terminal SDK): receiver of a receipt. */
package com.six.timapi.constants;

public enum Recipient {
    MERCHANT, CARDHOLDER, BOTH
}
