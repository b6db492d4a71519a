/* Stand-in for the SIX TIM API (card terminal SDK): the Android terminal; all logic is in Terminal. */
package com.six.timapi;

import android.app.Activity;

public class TerminalAndroid extends Terminal {
    public TerminalAndroid(Activity activity, TerminalSettings settings) { super(settings); }
}
