/*
 * Shares a web page, plain text or an image to WeChat through the OpenSDK. The constructor creates
 * the IWXAPI and registers the app id from ParameterTool, and each share method reuses that api.
 * Each share method first checks that WeChat is installed, and shows a toast and returns if it is
 * not. It then wraps the matching media object in a WXMediaMessage and a SendMessageToWX.Req
 * carrying the caller's scene, and sends it.
 */
package com.zalvavia.mm.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WeChatShareHelper {
    private Context context;
    private IWXAPI api;

    public WeChatShareHelper(Context context) {
        this.context = context;
        // Registration is done once here, so the share methods can send through this api with no
        // further setup.
        api = WXAPIFactory.createWXAPI(context, ParameterTool.APP_ID, true);
        api.registerApp(ParameterTool.APP_ID);
    }

    public void shareWebPage(String url, String title, String description, Bitmap thumbBmp, int scene) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        // The thumbnail is optional, and with a null bitmap the message is sent without thumbData.
        if (thumbBmp != null) {
            // 压缩缩略图
            Bitmap scaledThumb = Bitmap.createScaledBitmap(thumbBmp, 150, 150, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaledThumb.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            byte[] thumbData = baos.toByteArray();

            // 缩略图超过 32KB 时按比例再缩小一次
            if (thumbData.length > 32 * 1024) {
                float ratio = (float) (32 * 1024) / thumbData.length;
                scaledThumb = Bitmap.createScaledBitmap(scaledThumb, 
                    (int)(scaledThumb.getWidth() * ratio),
                    (int)(scaledThumb.getHeight() * ratio), 
                    true);
                // Reset drops the first encoding so the buffer holds only the re-encoded bytes.
                baos.reset();
                scaledThumb.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                thumbData = baos.toByteArray();
            }
            msg.thumbData = thumbData;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tags the request with its kind and the current time in milliseconds.
        req.transaction = "webpage_" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    public void shareText(String text, int scene) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
            return;
        }

        WXTextObject textObj = new WXTextObject(text);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "text_" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    public void shareImage(Bitmap bitmap, int scene) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
            return;
        }

        WXImageObject imgObj = new WXImageObject(bitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // 压缩缩略图
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        msg.thumbData = baos.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "image_" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

}
