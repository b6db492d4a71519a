package com.fenvevo.merchant.reader.offline;

public final class R {
  private R() {
  }

  public static final class string {
    public static int sumup_offline_successful_transaction = 2132017809;
    public static int sumup_offline_failed_transaction = 2132017800;
    public static int sumup_offline_failure_reason_max_tx_limit = 2132017804;
    public static int sumup_offline_failure_reason_min_amount_per_tx_limit = 2132017805;
    public static int sumup_offline_failure_reason_max_amount_per_tx_limit = 2132017803;
    public static int sumup_offline_failure_reason_time_window_limit = 2132017806;
    public static int sumup_offline_failure_reason_batch_not_uploaded = 2132017801;
    public static int sumup_offline_failure_reason_invalid_security_patch = 2132017802;
    public static int sumup_offline_device_not_supported = 2132017799;
    public static int sumup_offline_payment_terminal_connection_prompt = 2132017808;
    public static int sumup_offline_payment_flow_indicator_message = 2132017807;

    private string() {
    }
  }
}
