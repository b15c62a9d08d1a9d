/*
 * Unchecked exception that pairs a ResultCode with an optional description for SDK errors. The
 * Throwable constructor keeps the default UNKNOWN_SDK_ERROR code and prints the cause's stack
 * trace at construction.
 */
package com.peldatia.android.bandsdk.exception;

import com.peldatia.android.bandsdk.BandConstants.ResultCode;

/**
 * 처리 할 수 없는 에러 처리용 예외 클래스
 *
 */
public class BandException extends RuntimeException {
    private ResultCode resultCode = ResultCode.UNKNOWN_SDK_ERROR;
    private String description = null;

    public BandException(ResultCode resultCode) {
        super();
        this.resultCode = resultCode;
    }

    public BandException(ResultCode resultCode, String description) {
        this(resultCode);
        this.description = description;
    }

    public BandException(Throwable throwable) {
        super(throwable);
        throwable.printStackTrace();
    }

    public String getDescription() {
        // With no description, this returns getMessage(): null after the ResultCode constructors,
        // and the cause's toString() after the Throwable one.
        return description == null ? this.getMessage() : this.description;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }
}
