/* Stand-in for the iMin printer SDK: the print service's result callback. */
package com.imin.printer;

public interface INeoPrinterCallback {
    void onRunResult(boolean isSuccess);

    void onReturnString(String result);

    void onRaiseException(int code, String msg);

    void onPrintResult(int code, String msg);
}
