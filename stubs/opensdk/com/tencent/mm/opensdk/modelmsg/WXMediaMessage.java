/*
 * Stand-in for the WeChat Open SDK (a sign-in and share service that needs the WeChat app, which
 * cannot run here). Only the members that WXEntryActivity and the app start call.
 */
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
    public String title;
    public String description;
    public IMediaObject mediaObject;

    public interface IMediaObject {
    }
}
