/*
 * Wraps one OSS client for the app's bucket, which posts and avatars use for upload and deletion
 * by object key. The client is built once in the constructor with the key pair constants. Both
 * operations are asynchronous and report only to the log, so a caller never learns when or whether
 * an upload or deletion finished.
 */
package hh85.com.bee.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.ByteArrayOutputStream;

/**
 * Uploads and deletes the app's images (posts, avatars) in the OSS bucket.
 */
public class AliyunOss {

    private static final String ENDPOINT = "https://oss.bee-app.example";
    private static final String BUCKET = "bee";
    private static final String ACCESS_KEY_ID = "bee-app-key-id";
    private static final String ACCESS_KEY_SECRET = "bee-app-key-secret";

    private OSS oss;

    public AliyunOss(Context context) {
        // Holding the application context, not the passed one, keeps this long-lived client from
        // holding on to an activity.
        oss = new OSSClient(context.getApplicationContext(), ENDPOINT,
                new OSSPlainTextAKSKCredentialProvider(ACCESS_KEY_ID, ACCESS_KEY_SECRET));
    }

    /**
     * Uploads the bitmap as JPEG under key, in the background.
     */
    public void upFileForumBitMap(String key, Bitmap bitmap) {
        // Compresses into memory at JPEG quality 90; the whole encoded image is held as one byte
        // array for the request.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        // key is the object's name inside BUCKET; the same key is what deleteFile needs later to
        // remove it.
        oss.asyncPutObject(new PutObjectRequest(BUCKET, key, baos.toByteArray()),
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        Log.i("TAG", "上传成功：" + request.getObjectKey());
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // The SDK hands over either a client or a service exception, so whichever
                        // one is non-null is logged as the cause.
                        Log.e("TAG", "上传失败：" + request.getObjectKey(), clientException != null ? clientException : serviceException);
                    }
                });
    }

    public void deleteFile(String key) {
        // Like the upload, this returns at once; the result shows up only in the log.
        oss.asyncDeleteObject(new DeleteObjectRequest(BUCKET, key),
                new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
                    @Override
                    public void onSuccess(DeleteObjectRequest request, DeleteObjectResult result) {
                        Log.i("TAG", "删除成功：" + request.getObjectKey());
                    }

                    @Override
                    public void onFailure(DeleteObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        Log.e("TAG", "删除失败：" + request.getObjectKey(), clientException != null ? clientException : serviceException);
                    }
                });
    }
}
