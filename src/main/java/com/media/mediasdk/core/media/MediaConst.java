/*
 * Integer result codes that Provider_Camera returns and reports to listeners; zero means success.
 */
package com.media.mediasdk.core.media;

public class MediaConst {
    public static int _MediaErrorCode_OK = 0;
    public static int _MediaErrorCode_Fail = -1;
    public static int _MediaErrorCode_FileNoPermission = 2;
}
