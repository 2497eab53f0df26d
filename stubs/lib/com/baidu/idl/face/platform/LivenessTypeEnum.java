// Stand-in for the Baidu face SDK's liveness action type (the SDK is a device SDK that no registry serves).
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum {
    HeadLeft,
    HeadRight
}
