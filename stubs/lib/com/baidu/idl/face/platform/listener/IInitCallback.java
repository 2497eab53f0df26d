// Stand-in for the Baidu face SDK (a device SDK that no registry serves): the init callback.
package com.baidu.idl.face.platform.listener;

public interface IInitCallback {
    void initSuccess();

    void initFailure(int errorCode, String errorMessage);
}
