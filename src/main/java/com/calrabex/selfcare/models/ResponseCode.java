package com.calrabex.selfcare.models;

/**
 * Result codes of the operator's server. Every answer carries one in its "code" field.
 */
public enum ResponseCode {
    OK("000"),
    ERROR("001"),
    TIMEOUT("002"),
    INVALID_REQUEST("003"),
    BAD_PIN("010"),
    PAYMENT_DECLINED("011"),
    TOPUP_ACCEPTED("012"),
    SKINNY_DIRECT_USER("020"),
    LOCATION_NOT_ALLOWED("093"),
    WIFI_NOT_ALLOWED("094");

    private final String serverCode;

    ResponseCode(String serverCode) {
        this.serverCode = serverCode;
    }

    public String getServerCode() {
        return serverCode;
    }

    /**
     * Unknown or missing codes are ERROR.
     */
    public static ResponseCode forCode(String serverCode) {
        for (ResponseCode code : values()) {
            if (code.serverCode.equals(serverCode)) return code;
        }
        return ERROR;
    }
}
