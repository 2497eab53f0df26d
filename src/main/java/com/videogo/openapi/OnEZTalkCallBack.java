/*
 * Declares the talk outcomes a listener receives: success, failure with its exception, and stop.
 */
package com.videogo.openapi;

import com.videogo.exception.BaseException;

public interface OnEZTalkCallBack {
    /**
     * 对讲成功
     */
    void onTalkSuccess();

    /**
     * 对讲失败
     * @param e
     */
    void onTalkFailed(BaseException e);

    /**
     * 对讲结束
     */
    void onTalkStoped();

}
