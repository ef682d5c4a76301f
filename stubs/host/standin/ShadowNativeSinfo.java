/*
 * Stand-in for the game's native code (Cocos2d-x C++, not in this project): a Robolectric shadow
 * of NativeSinfo that receives each native call, prints it and keeps it for the run to read.
 * robolectric.properties applies it to every Robolectric run.
 */
package standin;

import org.cocos2dx.plugins.NativeSinfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(NativeSinfo.class)
public class ShadowNativeSinfo {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void received(String call) {
        System.out.println("[native] " + call);
        calls.add(call);
    }

    @Implementation
    protected void codereturn(String code, String nickname, String headImgUrl, String openid, String gender) {
        received("codereturn(" + code + ", " + nickname + ", " + headImgUrl + ", " + openid + ", " + gender + ")");
    }

    @Implementation
    protected void shareCallBack(int i) {
        received("shareCallBack(" + i + ")");
    }

    @Implementation
    protected void BatteryReturn(int i) {
        received("BatteryReturn(" + i + ")");
    }

    @Implementation
    protected void payResultCallBack(int i) {
        received("payResultCallBack(" + i + ")");
    }

    @Implementation
    protected void GeographyReturn(double latitude, double lontitude) {
        received("GeographyReturn(" + latitude + ", " + lontitude + ")");
    }

    @Implementation
    protected void JumpToRoom(String name, long _roomId) {
        received("JumpToRoom(" + name + ", " + _roomId + ")");
    }
}
