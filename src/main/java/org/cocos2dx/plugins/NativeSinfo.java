/*
 * Declares methods implemented in native code, through which Java reports login, share, battery,
 * payment, location and room-jump results.
 */
package org.cocos2dx.plugins;

public class NativeSinfo {
	public native void codereturn(String code, String nickname, String headImgUrl, String openid, String gender);
	public native void shareCallBack(int i);
	public native void BatteryReturn(int i);
	public native void payResultCallBack(int i);
	public native void GeographyReturn(double latitude,double lontitude);
	public native void JumpToRoom(String name,long _roomId);
}
