/* Stand-in for the SIX TIM API (card terminal SDK): transaction currencies. */
package com.six.timapi.constants;

public enum Currency {
    CHF, EUR, USD, GBP
}
