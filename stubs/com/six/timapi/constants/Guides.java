/* Stand-in for the SIX TIM API (card terminal SDK): terminal guides (feature sets). */
package com.six.timapi.constants;

public enum Guides {
    RETAIL, GASTRO
}
