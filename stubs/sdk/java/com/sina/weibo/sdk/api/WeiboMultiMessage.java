// Stand-in for the Weibo SDK (com.sina.weibo.sdk.api): the message a WbShareHandler shares.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public BaseMediaObject mediaObject;
}
