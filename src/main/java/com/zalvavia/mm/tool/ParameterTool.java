package com.zalvavia.mm.tool;

/**
 * 公共参数
 */
public class ParameterTool {
    /**
     * 微信开放平台移动应用的 AppID，WXAPIFactory.createWXAPI 与 registerApp 都用它。
     * The real id is not part of the source; like WechatAuthWebViewActivity.MP_APPID this is a
     * placeholder to be replaced by the app's own id.
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
}
