/*
 * Lets the signed-in user see and change their profile: the avatar, the nickname and a username
 * that is only displayed. loadData fetches the profile with the stored uid and auth, then fills
 * the views and the nickname field, which prefills the rename dialog. Both kinds of edit go
 * through saveInfo, which posts a key/value pair. On success saveInfo broadcasts a MessageEvent
 * over EventBus. On a network or parse failure it calls loadData again so the screen shows the
 * stored values. A new avatar is uploaded through AliyunOss and then saved by its object path.
 */
package hh85.com.bee.ui.user;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;

import hh85.com.bee.R;
import hh85.com.bee.helper.AliyunOss;
import hh85.com.bee.helper.AppTools;
import hh85.com.bee.model.MessageEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserActivity extends AppCompatActivity {
    private TextView nicknameText;
    private TextView usernameText;
    private ImageView avatarImg;
    private LinearLayout selectAvatar;
    private LinearLayout selectNickname;

    /**
     * Last nickname known to the screen; it prefills the rename dialog and is set by loadData and
     * by a successful nickname save.
     */
    private String nickname;

    private RequestQueue mQueue;
    private AppTools mTools;
    private AliyunOss aliyunOss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_edit_user);
        this.mQueue = Volley.newRequestQueue(this);
        this.mTools = new AppTools(this);
        this.aliyunOss = new AliyunOss(this);

        // initView runs before loadData so that the views exist by the time the profile response
        // fills them.
        this.initHeader();
        this.initView();
        this.loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's worker threads, which would otherwise outlive the screen.
        mQueue.stop();
    }

    private void initView(){
        this.selectAvatar = findViewById(R.id.select_avatar);
        this.selectAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPhoto();
            }
        });
        this.selectNickname = findViewById(R.id.select_nickname);
        this.selectNickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new EditText is built on each click and prefilled with the current nickname
                // field.
                final EditText infoText = new EditText(EditUserActivity.this);
                infoText.setText(nickname);
                infoText.setHint("请输入昵称");
                AlertDialog.Builder builder = new AlertDialog.Builder(EditUserActivity.this);
                builder.setTitle("修改昵称名");
                builder.setView(infoText);
                // The positive button is the "discard" one and only closes the dialog; saving is
                // wired to the negative button.
                builder.setPositiveButton("放弃修改", null);
                builder.setNegativeButton("保存修改", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // At least two characters are required: "张三" is saved, while "张" only gets
                        // the prompt toast.
                        if(infoText.getText().length()>1){
                            saveInfo("nickname", infoText.getText().toString());
                            // The label changes at once, before the server answers. A failed save
                            // reloads the profile, which puts the stored name back.
                            nicknameText.setText(infoText.getText());
                        }else{
                            Toast.makeText(EditUserActivity.this,"请输入昵称",Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                builder.show();
            }
        });
        this.avatarImg = findViewById(R.id.avatar);
        this.nicknameText = findViewById(R.id.nickname);
        this.usernameText = findViewById(R.id.username);
    }

    private void initHeader() {
        LinearLayout btnBack = findViewById(R.id.nav_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView textView = findViewById(R.id.nav_title);
        textView.setText("用户信息");
        TextView navText = (TextView) findViewById(R.id.nav_right);
    }

    private void loadData(){
        // Posts uid and auth. Only status 1 fills the views; any other status is ignored without a
        // message.
        String url = "https://api.apiary-app.example/user/view";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int status = jsonObject.getInt("status");
                            if(status==1){
                                JSONObject result = jsonObject.getJSONObject("result");
                                // ImageLoader fetches the avatar URL and sets it into avatarImg
                                // when it arrives.
                                ImageLoader.getInstance().displayImage(result.getString("avatar"), avatarImg);
                                nicknameText.setText(result.getString("nickname"));
                                usernameText.setText(result.getString("username"));
                                nickname = result.getString("nickname");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(EditUserActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("uid", mTools.getSharedVal("uid"));
                map.put("auth", mTools.getSharedVal("auth"));
                return map;

            }
        };
        mQueue.add(stringRequest);
    }

    /**
     * key names the profile field ("nickname" or "avatar" in this class) and val is its new value.
     */
    private void saveInfo(final String key, final String val){
        String url = "https://api.apiary-app.example/user/save";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int status = jsonObject.getInt("status");
                            if(status==1){
                                // The dialog is prefilled with the saved nickname next time.
                                if(key.equals("nickname")){
                                    nickname = val;
                                }
                                // Subscribers listening for "viewuser" events can refresh their
                                // own copy of the profile.
                                EventBus.getDefault().post(new MessageEvent("viewuser"));
                                Toast.makeText(EditUserActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(EditUserActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The stored profile is shown again in place of the unsaved value.
                            Toast.makeText(EditUserActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                            loadData();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(EditUserActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                // Same recovery as for an unparsable reply: show the stored profile again.
                loadData();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("uid", mTools.getSharedVal("uid"));
                map.put("auth", mTools.getSharedVal("auth"));
                map.put("key",key);
                map.put("val",val);
                return map;

            }
        };
        mQueue.add(stringRequest);
    }


    private void selectPhoto(){
        // 使用默认主题相册。
        Album.image(this) // 多选。
                .multipleChoice()
                .requestCode(1)
                .camera(true)  //相机。
                .selectCount(1)  //选择图片数量。
                .columnCount(3)  //选择照片界面的列数
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(int requestCode, @NonNull ArrayList<AlbumFile> result) {
                        // Taking index 0 relies on selectCount(1) returning exactly one file.
                        String mPath = result.get(0).getPath();

                        // 执行上传
                        String cosExt = mPath.substring(mPath.lastIndexOf(".")+1);
                        // The extension is the text after the last dot; with no dot, lastIndexOf
                        // gives -1 and the whole path becomes the extension. The object key is
                        // "Data/avatar/" plus a year/month/day folder, the current milliseconds
                        // and that extension.
                        String path = "Data/avatar/"+new SimpleDateFormat("yyyy/MM/dd").format(new Date())+"/"+System.currentTimeMillis()+"."+cosExt;
                        // mTools.getimage decodes the file twice: once here for the upload and
                        // once below for the preview.
                        aliyunOss.upFileForumBitMap(path, mTools.getimage(mPath));
                        avatarImg.setImageBitmap(mTools.getimage(mPath));
                        // The profile stores the object path, not a full URL.
                        saveInfo("avatar", path);
                    }
                })
                .onCancel(new Action<String>() {
                    @Override
                    public void onAction(int requestCode, @NonNull String result) {

                    }
                })
                .start();
    }
}
