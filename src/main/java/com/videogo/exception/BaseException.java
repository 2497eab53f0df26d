package com.videogo.exception;

import com.oblatix.opensdk.base.error.layer.ErrorInfo;

/**
 * The SDK's checked error: an error code (layered, see ErrorLayer) and the ErrorInfo it came from.
 */
public class BaseException extends Exception {

    private final int errorCode;
    private final ErrorInfo errorInfo;

    public BaseException(ErrorInfo errorInfo) {
        this(errorInfo.getDescription(), errorInfo.getErrorCode(), errorInfo);
    }

    public BaseException(String message, int errorCode, ErrorInfo errorInfo) {
        super(message);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }
}
