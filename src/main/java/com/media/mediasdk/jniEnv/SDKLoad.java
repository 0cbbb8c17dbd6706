/*
 * Loads one of two native libraries at most once, picked by the type set through SetType, then
 * passes the storage home path to it. A shared loaded flag makes later Load calls return at once,
 * so SetType only matters before the first successful load.
 */
package com.media.mediasdk.jniEnv;

public class SDKLoad {
	public static int _DLL_Type_Normal = 0;
	public static int _DLL_Type_JNI = 1;
	private static int _dllType = _DLL_Type_Normal;
	private static boolean _loadDll = false;
	
	public static void SetType(int type){
		// Values other than the two type constants are ignored, and the previous type is kept.
		if (_DLL_Type_Normal == type || _DLL_Type_JNI == type ){
			_dllType = type;
		}
	}
	
	public static int GetType(){
		return _dllType;
	}
	
	public static boolean IsLoad(){
		return _loadDll;
	}

	public static boolean Load(){
		if (_loadDll == false){
			try{
				if (_DLL_Type_Normal == _dllType){
					_loadDll = Load_Normal();
				}else if (_DLL_Type_JNI == _dllType){
					_loadDll = Load_JNI();
				}
				//pass HomeDir to the native library
				EnvUtil.SetHomeDir();
			}catch(Exception | UnsatisfiedLinkError e){
				// Any failure, including while passing the home path, marks the library as not
				// loaded, so a later Load tries again.
				_loadDll = false;
			}
		}
		return _loadDll;
	}
	
	private static boolean Load_Normal() {
		if (_loadDll == false){
			try{
				System.loadLibrary("SDK");
				_loadDll = true;
			}catch (Exception | UnsatisfiedLinkError e) {
				System.out.println(e);
				_loadDll = false;
			}
			finally{
				System.out.println("load SDK " + _loadDll + "!");
			}
		}
		return _loadDll;
	}
	
	private static boolean Load_JNI(){
		if (_loadDll == false){
			try{
				System.loadLibrary("SDKJNI");
				_loadDll = true;
			}catch (Exception | UnsatisfiedLinkError e) {
				System.out.println(e);
				_loadDll = false;
			}
			finally{
				System.out.println("load SDK " + _loadDll + "!");
			}
		}
		return _loadDll;
	}
}
