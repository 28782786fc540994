/*
 * Pairs each SDK or server error status with a numeric code and an Android string resource ID for
 * its default message. Each constant fixes both values at declaration, and the instance getters
 * expose them. getErrorMessageByCode goes from a bare int code back to a message resource by
 * scanning the constants in declaration order. Codes are neither sorted nor all unique, so a
 * lookup by code depends on where the constants sit and which one comes first, not on the code
 * value alone.
 */
package com.prirerio.android.sdk.service;

import com.prirerio.android.sdk.R;

/**
 * The constant order matters beyond readability, because values() returns constants in this order
 * and the code lookup takes the first match. Moving a constant ahead of another with the same code
 * changes what that code resolves to. The second argument of each constant is a generated R.string
 * int, not text; it becomes readable only when resolved through Android Resources.
 */
public enum CLErrorStatus {
    //Merchant OS error
    USERNAME_PIN_REQUIRED(1001, R.string.username_and_pin_required),
    /**
     * USERNAME_REQUIRED and PIN_REQUIRED (1002, 1003) are the single-field cases of
     * USERNAME_PIN_REQUIRED (1001), which covers both fields being absent.
     */
    USERNAME_REQUIRED(1002, R.string.username_required),
    PIN_REQUIRED(1003, R.string.pin_required),
    USERNAME_TOO_SHORT(1004, R.string.username_too_short),
    /**
     * This shares code 1004 with USERNAME_TOO_SHORT, which is declared just above.
     * getErrorMessageByCode(1004) therefore stops at USERNAME_TOO_SHORT and returns
     * username_too_short. The pin_too_short message is reachable only through this constant's own
     * getDefaultMessage, never by code.
     */
    PIN_TOO_SHORT(1004, R.string.pin_too_short),
    /**
     * This is the combined case of the two length checks above, with its own code 1005. So 1005
     * resolves without ambiguity, unlike 1004.
     */
    USER_NAME_PIN_TOO_SHORT(1005, R.string.username_pin_too_short),

    //SDK Error
    AGGREGATOR_LOGIN_REQUIRED(1006, R.string.aggregator_login_data_mandatory),
    /**
     * The SDK setup errors use codes 1006 to 1011, and each has a distinct message resource. A
     * lookup by any of these codes returns the resource named on the same line.
     */
    SERVER_PUBLIC_KEY_REQUIRED(1007, R.string.server_public_key_is_mandatory),
    AGGREGATOR_ID_REQUIRED(1008, R.string.aggregator_id_is_mandatory),
    ACTIVATION_CODE_REQUIRED(1009, R.string.activation_validation),
    HANDSHAKE_FAILED(1010, R.string.handshake_failed_info),
    DECRYPT_PROCESS_FAILED(1011, R.string.decrypt_process_failed),

    //Smart Reader Module Error
    READER_NOT_VALID(1012, R.string.check_reader_validation),

    //Help Error
    HELP_MESSAGE_REQUIRED(1013, R.string.please_provide_message),
    VALID_IMAGE_PATH_REQUIRED(1014, R.string.provide_valid_image_path),
    UPLOAD_IMAGE_FAILED(1015, R.string.uploade_image_failed),
    IMAGE_ALREADY_EXIST(1016, R.string.image_already_exist),
    TRANSACTION_ID_REQUIRED(1017, R.string.transaction_id_required),
    DOWNLOAD_IMAGE_FAILED(1018, R.string.download_image_failed),

    //QR Error
    PAYMENT_DATA_REQUIRED(1019, R.string.please_provide_valid_payment_data),
    GOOGLE_PLAY_SERVICE_NOT_AVAILABLE(1020, R.string.google_play_service_not_available),
    GOOGLE_PLAY_SERVICE_NEED_UPDATE(1021, R.string.google_play_service_need_update),


    SIGNATURE_REQUIRED(1022, R.string.please_provide_signature),
    AMOUNT_REQUIRED(1023, R.string.amount_is_invalid),

    //Location Error
    GPS_OFF(1024, R.string.enable_gps),
    UPDATING_LOCATION(1025,R.string.wait_for_location),
    TRANSACTION_TYPE_REQUIRED(1026,R.string.provide_transaction_type),

    //Printer Error
    NO_READER_PAIRED(1027, R.string.no_reader_paired),
    NO_PRINTER_PAIRED(1028, R.string.no_printer_paired),
    BLUETOOTH_OFF(1029, R.string.bluetooth_off),
    PRINTER_FAILED(1030, R.string.printer_failed),
    PRINTER_OFF(1031, R.string.printer_off),
    PRINTER_OVERHEAT(1032, R.string.printer_overheat),
    PAPER_EMPTY(1033, R.string.paper_empty),
    CONNECTION_ERROR(1034, R.string.please_try_again),
    PRINTER_BATTERY_LOW(1035, R.string.battery_low),
    VERIFICATION_MODE_REQUIRED(1036, R.string.provide_verification_mode),

    //Smart Reader Error
    READER_REQUIRED(1037, R.string.not_connect_with_reader_only_cash),
    READER_WAIT_CONNECTION(1038, R.string.waiting_for_serial_number),
    READER_FAILED_GET_SERIAL_NUMBER(1039, R.string.failed_get_serial_number),
    READER_NOT_CONNECTED(1040, R.string.reader_not_connected),
    FAILED_TO_START_READER(1041, R.string.failed_to_start_reader),
    READER_WAIT_TIME_OUT(1042, R.string.reader_waiting_timeout),
    READER_TRANSACTION_CANCELLED(1043, R.string.aborted_by_user),
    READER_ERROR_WHILE_PROCESSING(1044, R.string.processing_error),
    READER_CARD_EXPIRED(1045, R.string.expired_card),
    READER_CARD_NOT_VALID(1046, R.string.invalid_card_data),
    READER_TRANSACTION_DECLINED(1047, R.string.transaction_declined),
    /**
     * The code and constant name describe the reader state, while the message resource is
     * referenced by its own name as it stands. Only the resource ID, never the name, is returned
     * by the getters.
     */
    READER_NOT_ACTIVATED(1048, R.string.ipek_null),
    READER_TRANSACTION_FAILED(1049, R.string.transaction_failed),


    //SDK Error
    PASSWORD_REQUIRED(1050, R.string.password_is_mandatory),
    USER_REQUIRED(1051, R.string.user_data_required),
    INVALID_EXCHANGE_KEY(1052, R.string.invalid_exchange_key),
    ENCRYPTION_ERROR(1053, R.string.encryption_error),

    //Email Sender
    VALID_EMAIL_USERNAME_IMAGE_PATH_REQUIRED(1054,R.string.email_username_image_path_required),
    VALID_EMAIL_USERNAME_REQUIRED(1055,R.string.email_username_required),
    VALID_EMAIL_IMAGE_PATH_REQUIRED(1056,R.string.email_image_path_required),
    VALID_EMAIL_REQUIRED(1057,R.string.email_required),
    /**
     * FIELD_REQUIRED (1058) is the generic field check, listed next to the email-specific
     * required-field codes 1054 to 1057.
     */
    FIELD_REQUIRED(1058,R.string.field_required),
    //Transaction Manager
    CASH_CANNOT_BE_VOIDED(1059,R.string.cash_cannot_be_voided),
    /**
     * Code 1159 sits out of numeric sequence between 1059 and 1060. The lookup is a linear scan,
     * so position does not affect which code is found; only uniqueness of the value does.
     */
    TRANSACTION_CANNOT_BE_VOIDED(1159,R.string.transaction_cannot_be_voided),
    FAILED_GENERATE_QR(1060,R.string.failed_generate_qr),
    INVOICE_ID_REQUIRED(1061,R.string.invoice_id_required),
    UNAUTHORIZED_USER(1062,R.string.unauthorized_response),
    TCASH_QR_RESPONSE_REQUIRED(1063,R.string.tcash_qr_response_required),
    DIMO_RESPONSE_REQUIRED(1064,R.string.dimo_response_required),
    /**
     * Codes 1164 to 1166 are also out of sequence. Like 1159, they resolve normally because no
     * other constant uses them.
     */
    MANDIRIPAY_RESPONSE_REQUIRED(1164, R.string.mandiripay_response_required),
    GOPAY_QR_RESPONSE_REQUIRED(1165, R.string.gopay_qr_response_required),
    KREDIVO_RESPONSE_REQUIRED(1166, R.string.kredivo_response_required),

    /**
     * Numbering resumes here at 1065 after the 1164 to 1166 block. Codes 1092 to 1100 and 1108
     * onward below 2001 are not assigned to any constant, so getErrorMessageByCode returns 0 for
     * them.
     */
    TRANSACTION_PAID(1065, R.string.transaction_paid),
    TRANSACTION_REVERSED(1066, R.string.transaction_reversed),
    SEARCH_PAGE_NO_REQUIRED(1067, R.string.page_number_required),
    APPROVAL_CODE_REQUIRED(1068, R.string.approval_code_required),
    MERCHANT_TRANSACTION_ID_REQUIRED(1069, R.string.merchant_transaction_id_required),
    TRANSACTION_DATE_REQUIRED(1070, R.string.transaction_date_required),
    REQUEST_FAILED(1071, R.string.request_failed),
    PAYMENT_STATUS_NOT_VALID(1072, R.string.payment_status_not_valid),
    PRINTER_DISCONNECTED(1073, R.string.printer_disconnected),
    PRINTER_ERROR(1074, R.string.printer_error),
    VALID_QR_REQUIRED(1075, R.string.please_provide_valid_qr),
    READER_ERROR(1076, R.string.reader_error),
    READER_DISCONNECTED(1077, R.string.reader_disconnected),
    ERROR_REVERSAL_BEFORE_VOID(1078, R.string.reversal_before_void_error),
    ERROR_LOGIN_FAILED(1079,R.string.login_not_ok_info),
    SEND_ONLY_EMAIL_RECEIPT(1080,R.string.receipt_only_email),
    ONLY_SEND_EMAIL_BUT_EMAIL_NOT_VALID(1081,R.string.payment_only_email_but_email_not_valid),
    ONLY_SEND_EMAIL_BUT_EMAIL_EMPTY(1082,R.string.payment_only_email_but_email_empty),
    EMAIL_FORMAT_NOT_VALID(1083,R.string.email_not_valid),
    EMAIL_FORMAT_AND_PHONE_NOT_VALID(1084,R.string.email_and_phone_not_valid),
    PHONE_NOT_VALID(1085,R.string.phone_not_valid),
    EMAIL_OR_PHONE_REQUIRED(1086,R.string.email_or_phone_no_mandatory),
    READER_PROCESS_INTERRUPTED(1087,R.string.reader_process_interrupted),
    GPN_IS_NOT_ENABLED(1088,R.string.gpn_is_not_enabled),
    CARD_PROCESSING_MODE_REQUIRED(1089,R.string.provide_card_processing_mode),
    CHECK_TRANSACTION_HISTORY(1090, R.string.check_your_transaction_history),
    PHONE_REQUIRED(1091, R.string.phone_mandatory),

    /**
     * The transfer-detail codes start at 1101, which leaves a gap after PHONE_REQUIRED at 1091. A
     * lookup of any code in that gap falls through to the 0 return.
     */
    TRANSFER_DETAIL_ON_AUTO(1101 , R.string.transfer_detail_on_auto),
    NO_TRANSFER_DETAIL_ON_MANUAL(1102, R.string.no_transfer_data_on_manual),
    INVALID_BANK_CODE(1103, R.string.invalid_bank_code),
    INVALID_BANK_ACCOUNT_NO(1104,R.string.invalid_bank_account_no),
    MISSING_TRANSFER_DETAIL(1105,R.string.missing_transfer_detail),
    TRANSFER_DETAIL_TAMPERED(1106,R.string.transfer_detail_tampered),
    DEBIT_TRANSFER_CANCELLED(1107,R.string.debit_transfer_cancelled),

    /** FROM HERE IS ERROR FROM SERVER **/

    //Error From TLE Services
    INIT_ERROR(2001, R.string.initialization_error_message),
    SESSION_TIMED_OUT(2002, R.string.session_expired_message),
    LTWK_KEY_DOWNLOAD_ERROR(2003, R.string.tle_ltwk_key_download_error_message),
    TLE_LOGON_ERROR(2004, R.string.tle_logon_download_error_message),


    //Error From APL Services
    /**Pagination**/
    APPLICATION_INVALID_PAGINATION(2012, R.string.page_number_is_invalid_message),

    /**MOBILE USER ACCOUNT **/
    APPLICATION_MOBILE_USER_ACCOUNT_LOCKED_3_TIMES(3010, R.string.exceed_three_attemps_message),
    APPLICATION_MOBILE_USER_ACCOUNT_LOCKED_5_TIMES(3011, R.string.exceed_five_attemps_message),
    APPLICATION_MOBILE_USER_NO_VOID_AND_SETTLEMENT_PERMISSION(3012, R.string.not_authorized_user_message),

    /**DEVICE AND TERMINAL**/
    APPLICATION_DEVICE_UDID_NOT_UNIQUE(3020,R.string.device_not_unique_message),
    APPLICATION_DEVICE_NOT_BELONG_TO_BANK(3021, R.string.device_not_belong_to_bank_message),
    APPLICATION_DEVICE_UDID_NOT_MATCH(3022, R.string.please_use_same_smart_reader_message),
    APPLICATION_DEVICE_UDID_MISSING(3023, R.string.invalid_phone_id_message),

    /**READER **/
    APPLICATION_READER_NOT_LINKED_TO_MERCHANT(3030, R.string.reader_not_link_message),
    APPLICATION_READER_SUSPENDED(3031, R.string.reader_is_inactive_or_suspended_message),
    APPLICATION_READER_NOT_KEY_INJECTED(3032, R.string.reader_mulfunction_message),

    /** TERMINAL**/
    APPLICATION_TERMINAL_IS_INACTIVE(3040,  R.string.tid_is_suspended_or_not_linked_message),
    /**
     * Code 3041 is skipped between APPLICATION_TERMINAL_IS_INACTIVE (3040) and
     * APPLICATION_TID_UNAVAILABLE (3042). A lookup of 3041 returns 0.
     */
    APPLICATION_TID_UNAVAILABLE(3042, R.string.no_tid_is_linked_message),
    APPLICATION_EXPIRED(3043, R.string.application_expired_message),
    APPLICATION_NEW_VERSION(3044, R.string.new_application_available_message),

    /** LOGIN **/
    APPLICATION_MERCHANT_NON_EXISTENCE(5010, R.string.invalid_login_message),
    APPLICATION_PIN_LENGTH(5011, R.string.user_pin_has_to_be_a_6_message),
    APPLICATION_MOBILE_USER_OLD_PASSWORD_REUSE(5012, R.string.please_do_not_reuse_the_last_5_passwor_message),
    APPLICATIONE_ACTIVATION_FAIL(5013, R.string.invalid_activation_code_message),
    APPLICATION_LOGIN_FAIL_FINAL_ATTEMPT(5014, R.string.please_ensure_user_id_and_pin_are_valid_message),
    APPLICATION_MOBILE_USER_IS_NOT_ACTIVE(5015, R.string.user_is_not_active_message),
    APPLICATION_MOBILE_USER_ACTIVATION_FAILED(5016, R.string.activation_failed_message),
    APPLICATION_MOBILE_USER_ALREADY_EXIST(5017, R.string.mobile_user_already_exist),
    APPLICATION_OUTDATED(5020, R.string.you_are_using_an_outdated_application_message),

    /** PASSWORD **/
    APPLICATION_RESOURCE_NOT_FOUND(5030,R. string.unable_to_find_resource_message),
    APPLICATION_INVALID_FORMAT_PASSWORD(5031, R.string.password_must_has_6_numbers_message),
    APPLICATION_SAME_PASSWORD(5032, R.string.old_password_must_be_different_with_new_password_message),
    APPLICATION_USED_PASSWORD(5033, R.string.new_password_already_used_message),

    /** MOBILE USER **/
    APPLICATION_VOID_UNAUTHORIZED(5034,R.string.wrong_password_when_voiding_message),
    APPLICATION_MOBILE_USER_NO_VOID_PERMISSION(5035,R.string.you_are_not_authorised_to_void_message),
    APPLICATION_VOID_SUSPENDED(5036,R.string.void_failed_because_this_user_is_suspended_message),

    /** SETTLEMENT **/
    APPLICATION_SETTLEMENT_SUSPENDED(5037, R.string.settlement_failed_because_this_user_is_suspended_message),

    /** USER **/
    APPLICATION_INVALID_FORMAT_USER(5038, R.string.invalid_format_user_login_message),

    /** SETTLEMENT **/
    APPLICATION_SETTLEMENT_UNAUTHORIZED(5039, R.string.wrong_password_when_settlement_message),
    APPLICATION_MOBILE_USER_NO_SETTLE_PERMISSION(5040, R.string.you_are_not_authorised_to_settle_message),
    APPLICATION_SETTLEMENT_FAILED(5041, R.string.failed_to_do_settlement_message),
    APPLICATION_SETTLEMENT_REQUIRED(5042, R.string.batch_is_full),

    /** TRANSACTION **/
    APPLICATION_TRANSACTION_NOT_FOUND(5043, R.string.unable_to_find_transaction_message),
    /**
     * The connection_error_message resource is shared by 5110, 8091, 8092 and 8094. A message ID
     * therefore cannot be mapped back to a single constant or code, although each code still maps
     * forward to exactly one message.
     */
    APPLICATION_TRANSACTION_ERROR(5110, R.string.connection_error_message),
    APPLICATION_TRANSACTION_MOBILE_USER_MAX_DAILY_LIMIT(5111, R.string.you_have_exceeded_your_daily_limit_message),
    APPLICATION_TRANSACTION_MOBILE_USER_MAX_MONTHLY_LIMIT(5112, R.string.you_have_exceeded_your_monthly_limit_message),
    APPLICATION_TRANSACTION_MOBILE_USER_MAX_PER_LIMIT(5113, R.string.you_have_exceeded_your_transaction_limit_message),
    APPLICATION_TRANSACTION_SEND_RECEIPT_PHONE_NUMBER(5114, R.string.please_verify_mobile_number_message),
    APPLICATION_TRANSACTION_SEND_RECEIPT_EMAIL(5115, R.string.please_verify_email_message),
    APPLICATION_NOTIFICATION_SERVICE_DOWN(5116, R.string.email_or_sms_service_is_currently_unavailable_message),
    APPLICATION_TRANSACTION_MOBILE_USER_NOT_ALLOWED(5117, R.string.your_transaction_is_not_allowed_by_risk_management_message),
    APPLICATION_TRANSACTION_KEYS_NOT_PROPERLY_CONFIGURED(5118, R.string.unable_to_process_payment_message),
    APPLICATION_TRANSACTION_INVALID_SMS_TEMPLATE(5119, R.string.invalid_template_sms_message),
    APPLICATION_CANNOT_SAVE_TRANSACTION(5120, R.string.error_while_saving_data_message),
    APPLICATION_TRANSACTION_BATCH_NOT_READY(5121, R.string.unable_to_process_payment_please_try_again_message),
    APPLICATION_TRANSACTION_LOCATION_OUT_OF_RANGE(5122, R.string.transaction_out_of_range),
    APPLICATION_TRANSACTION_BELOW_LIMIT(5123, R.string.your_transaction_is_below_than_limit_message),
    APPLICATION_TRANSACTION_CURRENCY_NOT_SUPPORTED(5124, R.string.your_transaction_currency_is_not_supported_message),
    APPLICATION_TRANSACTION_AMOUNT_MISMATCH(5125, R.string.transaction_amount_mismatch_message),

    /** VOID **/
    APPLICATION_TRANSACTION_REVERSED(5126, R.string.transaction_already_reversed_message),
    APPLICATION_INVALID_TID(5127, R.string.invalid_tid),
    APPLICATION_TRANSACTION_DISALLOW_MAGSTRIPE_AND_SIGNATURE(5128, R.string.merchant_disallowed_magstripe_message),
    APPLICATION_INVALID_AGGREGATOR(5129, R.string.invalid_aggregator),
    APPLICATION_INVALID_URL(5130, R.string.invalid_request_url),
    APPLICATION_INSTALLMENT_INVALID_CARD(5131, R.string.card_not_support),

    /**
     * APPLICATION_SYSTEM_DOWN uses the standalone code 5555, outside the 51xx and 56xx transaction
     * blocks around it.
     */
    APPLICATION_SYSTEM_DOWN(5555, R.string.system_is_currently_not_available_message),

    APPLICATION_TRANSACTION_MUST_USE_PIN(5600, R.string.transaction_must_use_pin_message),
    APPLICATION_TRANSACTION_CREDIT_FOR_DEBIT_CARD(5601, R.string.wrong_choice_of_transaction_type_please_use_credit_message),
    APPLICATION_TRANSACTION_DEBIT_FOR_CREDIT_CARD(5602, R.string.wrong_choice_of_transaction_type_please_use_debit_message),
    APPLICATION_TRANSACTION_INCORRECT_OFFLINE_PIN(5603, R.string.incorrect_pin_message),
    APPLICATION_TRANSACTION_DUPLICATE_KSN(5604, R.string.duplicate_transaction_message),

    APPLICATION_TRANSACTION_ALREADY_APPROVE(5605, R.string.transaction_already_approved),
    APPLICATION_INVALID_CARD(5606, R.string.invalid_card_transaction),

    /**
     * The host errors 8090 to 8094 map to only three distinct messages. For example, 8091, 8092
     * and 8094 all resolve to connection_error_message, and 8090 and 8093 each have their own.
     */
    APPLICATION_HOST_ERROR(8090, R.string.an_error_has_occurred_message),
    APPLICATION_HOST_DOWN(8091, R.string.connection_error_message),
    APPLICATION_HOST_RESPONSE_TIMEOUT(8092, R.string.connection_error_message),
    APPLICATION_HOST_BATCH_UPLOAD_FAILED(8093, R.string.batch_upload_message),
    APPLICATION_HOST_RESPONSE_ERROR(8094, R.string.connection_error_message),


    /** PAYMENT REQUEST ERROR **/
    ERROR_PAYMENT_CARD_ERROR (9001, R.string.invalid_card_message),
    ERROR_SERVICE_NOT_FOUND (9010, R.string.invalid_service_name_message),
    ERROR_METHOD_INVOCATION_ERROR (9011, R.string.method_invocation_error),
    ERROR_PAYMENT_CARD_NO_APPLICATION_SELECTED (9012, R.string.no_application_id_selected_message),

    /** UNHANDLED **/
    UNHANDLED_ERROR (10001, R.string.service_is_currently_unavailable_message),

    /** DEVICE **/
    ERROR_READER_ID_MISMATCH (11001, R.string.reader_id_in_session_message),
    ERROR_READER_ID_DOES_NOT_EXIST (11002, R.string.reader_id_does_not_exist_message),

    /** TRANSACTION TRANSFER **/
    ERROR_TRANSACTION_TRANSFER_OBJECT_EXPIRED (12001, R.string.connection_between_client_and_host_expired_message),

    /** THREAD **/
    ERROR_THREAD_LIMIT_REACHED (12002, R.string.maximum_thread_limit_reached_message),
    ERROR_THREAD_INTERRUPTED (12003, R.string.thread_interrupted_in_long_poller_message),

    /** ENCRYPTION **/
    ERROR_DURING_ENCRYPTION_OR_DECRYPTION (13001, R.string.error_during_encryption_decryption_message),

    /**CLIENT DISCONNECTED **/
    ERROR_CLIENT_DISCONNECTED (13002, R.string.error_client_disconnected_message),

    /** MISC **/
    ERROR_CONNECTION_TIMED_OUT (14001, R.string.time_out_message),

    /** LOGIN TOKEN **/
    ERROR_LOGIN_TOKEN_COULD_NOT_BE_CREATED (14002, R.string.login_token_could_not_be_created_message),
    ERROR_LOGIN_TOKEN_MISMATCH (14003, R.string.login_token_could_not_be_found_message),
    ERROR_LOGIN_TOKEN_EXPIRED (14004, R.string.login_token_expired_message),

    /** HELP **/
    ERROR_HELP_MESSAGE (15001,R.string.problem_in_receiving_help_message);

    /**
     * Holds an R.string resource ID. It is set once per constant by the constructor and is final,
     * so it cannot change after class initialisation.
     */
    private final int defaultMessage;
    private final Object[] param = null;
    /**
     * The code is not declared final, but within the shown code it is assigned only in the
     * constructor. Its value is therefore fixed for each constant after initialisation.
     */
    private int code;

    /**
     * Enum constructors are implicitly private and run exactly once for each constant when the
     * enum class initialises, in declaration order. The argument order is code first, then
     * message, which is the reverse of the assignment order inside.
     */
    CLErrorStatus(int code, int defaultMessage){
        this.defaultMessage = defaultMessage;
        this.code = code;
    }

    /**
     * Returns the raw resource ID, not text. A caller needs Android Resources or a Context to turn
     * it into a string.
     */
    public final int getDefaultMessage() {
        return defaultMessage;
    }

    public final Object[] getParam() {
        return param;
    }

    /**
     * Returns the numeric code given in the declaration. Two constants (USERNAME_TOO_SHORT and
     * PIN_TOO_SHORT) return the same value, 1004.
     */
    public final int getCode() {
        return code;
    }

    /**
     * Resolves a numeric code to its default message resource ID. It scans the constants, returns
     * the first whose code matches, and returns 0 when none matches. For example, 8092 returns
     * connection_error_message, 1004 returns username_too_short, and 9999 returns 0.
     */
    public static int getErrorMessageByCode(int code){
        // values() hands back a fresh copy of the constant array on every call, in declaration
        // order. Each lookup therefore costs an array allocation plus a linear scan over all
        // constants.
        for(CLErrorStatus status: CLErrorStatus.values()){
            // Reading the private code field directly is equivalent to calling getCode(). The
            // first equal code wins, which is why declaration order decides duplicates such as
            // 1004.
            if(status.code==code)
                return status.getDefaultMessage();
        }

        // 0 is never a valid Android resource ID, since Resources.ID_NULL is 0. Passing it to
        // getString throws Resources.NotFoundException, so callers must test for 0 before
        // resolving the result.
        return 0;
    }
}
