/*
 * Static facade over SDKLoad: the type constants, SetType, GetType, IsLoad and Load all forward to
 * it, so the load state lives in SDKLoad.
 */
package com.media.mediasdk.UI;

import com.media.mediasdk.jniEnv.SDKLoad;

public class ISDKLoad {

    public static int _DLL_Type_Normal = SDKLoad._DLL_Type_Normal;
    public static int _DLL_Type_JNI = SDKLoad._DLL_Type_JNI;
    private static int _dllType = _DLL_Type_Normal;

    public static void SetType(int type){
        SDKLoad.SetType(type);
    }

    public static int GetType(){
        return SDKLoad.GetType();
    }

    public static boolean IsLoad(){
        return SDKLoad.IsLoad();
    }

    public static boolean Load(){
        return SDKLoad.Load();
    }
}
