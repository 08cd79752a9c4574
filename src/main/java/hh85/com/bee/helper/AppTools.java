/*
 * Gathers helpers that screens build per Context. The "bee" preferences file holds string values
 * such as uid and auth, and checkLogin counts a user as signed in when a uid is stored.
 * weixinWebShare sends a web link through the WeChat API that App set up, showProgress and
 * hideProgress manage one dialog, and getimage loads a picked photo at reduced size.
 */
package hh85.com.bee.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import hh85.com.bee.App;
import hh85.com.bee.R;

import java.io.ByteArrayOutputStream;

/**
 * Login state, WeChat sharing, the progress dialog and image scaling, shared by every screen.
 */
public class AppTools {

    private Context mContext;
    private SharedPreferences mShared;
    private ProgressDialog mProgress;

    public AppTools(Context context) {
        mContext = context;
        // MODE_PRIVATE keeps the "bee" file readable only by this app.
        mShared = context.getSharedPreferences("bee", Context.MODE_PRIVATE);
    }

    /**
     * 已登入: a uid is stored
     */
    public boolean checkLogin() {
        // Relies on getSharedVal's "" default, so both a missing uid and a stored empty one count
        // as logged out.
        return !getSharedVal("uid").equals("");
    }

    public String getSharedVal(String key) {
        return mShared.getString(key, "");
    }

    public void setSharedVal(String key, String val) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // checkLogin right after this already sees the new value.
        mShared.edit().putString(key, val).apply();
    }

    /**
     * scene: SendMessageToWX.Req.WXSceneTimeline (1) 朋友圈, WXSceneSession (0) 聊天
     */
    public void weixinWebShare(Context context, int scene, String title, String desc, String url) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;

        // The launcher icon serves as the share thumbnail, encoded as lossless PNG.
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);
        msg.thumbData = baos.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage";
        req.message = msg;
        req.scene = scene;
        // Uses the handle created in App.onCreate, which runs before any activity.
        App.api.sendReq(req);
    }

    public void showProgress(String title, String msg) {
        // Uses the constructor's context, so the dialog belongs to the screen that created this
        // AppTools.
        mProgress = ProgressDialog.show(mContext, title, msg);
    }

    public void hideProgress() {
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    /**
     * The picked image, halved until its long side is at most 1280 px, for upload.
     */
    public Bitmap getimage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Reads only the bounds first, then doubles the sample size while the long side is still
        // too big. For example, 4000×3000: 4000/1 and 4000/2 = 2000 exceed 1280, and 4000/4 = 1000
        // does not, so inSampleSize is 4 and the decoded image is about 1000×750. Integer division
        // means 2560 stops at 2, giving exactly 1280.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1280) {
            options.inSampleSize *= 2;
        }
        // Without clearing this flag, the second decode would again return only bounds and no
        // bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
