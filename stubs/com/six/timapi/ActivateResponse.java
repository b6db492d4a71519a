/* Stand-in for the SIX TIM API (card terminal SDK): answer of an activate. */
package com.six.timapi;

public class ActivateResponse {
    ActivateResponse() { }
}
