package com.oblatix.opensdk.base.error.layer;

/**
 * 错误信息
 */
public class ErrorInfo {

    public String moduleCode;//错误模块代号
    public int errorCode;//错误码
    public String description;//描述
    public String sulution;//建议解决方案

    public int getErrorCode() {
        return errorCode;
    }

    /** Never null: an unset description reads as "", so callers can fall back to the server message. */
    public String getDescription() {
        return description == null ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "ErrorInfo{" +
                "moduleCode='" + moduleCode + '\'' +
                ", errorCode=" + errorCode +
                ", description='" + description + '\'' +
                ", sulution='" + sulution + '\'' +
                '}';
    }
}
