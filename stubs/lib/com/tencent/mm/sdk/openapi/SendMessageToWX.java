/*
 * Stand-in for the messaging app's share SDK: the "send a message" request, held as plain
 * fields. scene is WXSceneSession (one chat) or WXSceneTimeline (the user's feed).
 */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
