package com.oblatix.opensdk.base.error.layer;

/**
 * Turns a layer tag (ErrorDefine.OPERATION_*) and a code into the SDK's ErrorInfo.
 */
public class ErrorLayer {

    /** The cloud's code for an expired or unknown access token. */
    public static final int WEB_TOKEN_INVALID = 10002;
    /** The SDK's code for it, on which HttpUtils refreshes the token and retries once. */
    public static final int TOKEN_EXPIRED = ErrorDefine.INNER_ERROR_BASE + 902;

    /**
     * Web-layer codes are the server's own and get WEB_ERROR_BASE added (server 20002 gives
     * 120002), except the token code, which becomes TOKEN_EXPIRED. Other layers pass full codes.
     */
    public static ErrorInfo getErrorLayer(int layer, int code) {
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.moduleCode = String.valueOf(layer);
        if (layer == ErrorDefine.OPERATION_WEB) {
            errorInfo.errorCode = code == WEB_TOKEN_INVALID ? TOKEN_EXPIRED : ErrorDefine.WEB_ERROR_BASE + code;
        } else {
            errorInfo.errorCode = code;
        }
        errorInfo.description = describe(errorInfo.errorCode);
        return errorInfo;
    }

    private static String describe(int code) {
        switch (code) {
            case 400001: return "parameter missing";
            case 400002: return "parameter error";
            case 400030: return "response parse error";
            case 400031: return "network error";
            case 400036: return "play key check failed";
            case TOKEN_EXPIRED: return "access token expired";
            default: return "";
        }
    }
}
