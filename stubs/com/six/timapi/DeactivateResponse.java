/* Stand-in for the SIX TIM API (card terminal SDK): answer of a deactivate. */
package com.six.timapi;

public class DeactivateResponse {
    DeactivateResponse() { }
}
