package com.zaldevik.bl.http;

/**
 * The HTTP status codes the services answer with; any other code reads as OTHER.
 */
public enum HttpStatus {
    OK(200),
    NOT_FOUND(404),
    INTERNAL_SERVER_ERROR(500),
    SERVICE_UNAVAILABLE(503),
    /**
     * -1 is not an HTTP code, so only calls to fromCode with codes not listed here end at OTHER.
     */
    OTHER(-1);

    private final int code;

    HttpStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * A linear scan, first match wins. The codes are distinct, so at most one constant matches.
     */
    public static HttpStatus fromCode(int code) {
        for (HttpStatus status : values()) {
            if (status.code == code) return status;
        }
        return OTHER;
    }
}
