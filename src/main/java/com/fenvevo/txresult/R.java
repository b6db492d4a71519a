package com.fenvevo.txresult;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int sumup_ic_tx_cash_1 = 2131231872;
        public static int sumup_ic_tx_cash_2 = 2131231873;
        public static int sumup_ic_tx_error = 2131231874;
        public static int sumup_ic_tx_error_frame_1 = 2131231875;
        public static int sumup_ic_tx_error_frame_2 = 2131231876;
        public static int sumup_ic_tx_error_frame_3 = 2131231877;
        public static int sumup_ic_tx_error_frame_4 = 2131231878;
        public static int sumup_ic_tx_error_frame_5 = 2131231879;
        public static int sumup_ic_tx_error_frame_6 = 2131231880;
        public static int sumup_ic_tx_error_frame_7 = 2131231881;
        public static int sumup_ic_tx_success = 2131231882;
        public static int sumup_ic_tx_success_frame_1 = 2131231883;
        public static int sumup_ic_tx_success_frame_2 = 2131231884;
        public static int sumup_ic_tx_success_frame_3 = 2131231885;
        public static int sumup_ic_tx_success_frame_4 = 2131231886;
        public static int sumup_ic_tx_success_frame_5 = 2131231887;
        public static int sumup_ic_tx_success_frame_6 = 2131231888;
        public static int sumup_ic_tx_success_frame_7 = 2131231889;
        public static int sumup_ic_tx_warn = 2131231890;
        public static int sumup_ic_tx_warn_frame_1 = 2131231891;
        public static int sumup_ic_tx_warn_frame_2 = 2131231892;
        public static int sumup_ic_tx_warn_frame_3 = 2131231893;
        public static int sumup_ic_tx_warn_frame_4 = 2131231894;
    }

    public static final class id {
        private id() {
        }

        public static int btn_done = 2131427498;
        public static int btn_primary = 2131427509;
        public static int btn_print = 2131427510;
        public static int btn_print_gift_card = 2131427511;
        public static int btn_secondary = 2131427512;
        public static int btn_send_receipt = 2131427513;
        public static int btn_show_qr_code = 2131427514;
        public static int constraint_layout = 2131427597;
        public static int content_layout = 2131427624;
        public static int iv_icon = 2131427868;
        public static int iv_success = 2131427885;
        public static int loyalty_layout = 2131427923;
        public static int notification_and_buttons = 2131428032;
        public static int progress_bar = 2131428137;
        public static int receipt_title = 2131428167;
        public static int toast_notification = 2131428378;
        public static int tv_amount = 2131428420;
        public static int tv_description = 2131428430;
        public static int tv_details = 2131428431;
        public static int tv_title = 2131428472;
        public static int tv_transaction_successful = 2131428473;
    }

    public static final class layout {
        private layout() {
        }

        public static int fragment_transaction_failed = 2131623999;
        public static int fragment_transaction_success = 2131624000;
        public static int layout_toast_and_buttons_success = 2131624005;
    }

    public static final class string {
        private string() {
        }

        public static int sumup_btn_done = 2132017638;
        public static int sumup_btn_send = 2132017652;
        public static int sumup_l10n_printing = 2132017757;
        public static int sumup_mobile_payments_qr_scan = 2132017787;
        public static int sumup_print = 2132017849;
        public static int sumup_receipt_alert_title_print = 2132017878;
        public static int sumup_receipt_btn_send = 2132017879;
        public static int sumup_receipt_field_qr_code_cta = 2132017886;
        public static int sumup_receipt_screen_title = 2132017888;
        public static int sumup_successful_transaction = 2132017916;
        public static int sumup_successful_transaction_give_cash = 2132017917;
        public static int sumup_successful_transaction_money_sent = 2132017918;
        public static int sumup_tx_successful_next_payment = 2132017953;
        public static int sumup_txresult_cash_result_info = 2132017955;
        public static int sumup_txresult_dismiss = 2132017956;
        public static int sumup_txresult_print_gift_card = 2132017957;
        public static int sumup_txresult_print_missing_transaction_data_message = 2132017958;
        public static int sumup_txresult_print_receipt = 2132017959;
        public static int sumup_txresult_print_receipt_download_failed_message = 2132017960;
        public static int sumup_txresult_print_timed_out_message = 2132017961;
        public static int sumup_txresult_tip_result_info = 2132017962;
    }
}
