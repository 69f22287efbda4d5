/*
 * Stand-in for the messaging app's share SDK: a web page link to share, held as a plain field.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
    public String webpageUrl;
}
