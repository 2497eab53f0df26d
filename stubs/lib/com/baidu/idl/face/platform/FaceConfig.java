// Stand-in for the Baidu face SDK (a device SDK that no registry serves): the detection settings.
package com.baidu.idl.face.platform;

import java.util.List;

public class FaceConfig {
    public float blurnessValue;
    public float brightnessValue;
    public float brightnessMaxValue;
    public float occlusionLeftEyeValue;
    public float occlusionRightEyeValue;
    public float occlusionNoseValue;
    public float occlusionMouthValue;
    public float occlusionLeftContourValue;
    public float occlusionRightContourValue;
    public float occlusionChinValue;
    public int headPitchValue;
    public int headYawValue;
    public int headRollValue;
    public int minFaceSize;
    public float notFaceValue;
    public float eyeClosedValue;
    public int cacheImageNum;
    public List<LivenessTypeEnum> livenessTypeList;
    public boolean livenessRandom;
    public boolean sound;
    public float scale;
    public int cropHeight;
    public int cropWidth;
    public float enlargeRatio;
    public int secType;
    public long timeDetectModule;
    public float faceFarRatio;
    public float faceClosedRatio;
}
