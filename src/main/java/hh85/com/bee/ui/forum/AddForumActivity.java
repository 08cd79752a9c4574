/*
 * Lets a user compose and publish a forum topic with up to six photos. onCreate reads cid and name
 * from the intent, builds the header and the form, then POSTs for the category list that fills the
 * arrays used by the category picker. The photo grid always starts with an add-picture tile at
 * position 0. Each picked photo's bitmap is appended to the grid, and the photo is handed to
 * upFileForumBitMap straight away under a generated key stored in ossPhotoData, so grid position p
 * matches key p-1. Removing a photo, or abandoning the form, deletes the uploaded keys. Saving
 * checks minimum lengths and then posts the text, the category and the key list.
 */
package hh85.com.bee.ui.forum;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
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
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;

import hh85.com.bee.R;
import hh85.com.bee.adapter.PhotoAdapter;
import hh85.com.bee.helper.AliyunOss;
import hh85.com.bee.helper.AppTools;
import hh85.com.bee.view.MyGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布话题
 */
public class AddForumActivity extends AppCompatActivity {

    private GridView photolist;
    /**
     * Element 0 is the add-picture bitmap and every later element is a picked photo's bitmap; this
     * list is shared with PhotoAdapter.
     */
    private ArrayList<Object> photoData;
    private PhotoAdapter photoAdapter;
    private AliyunOss aliyunOss;
    /**
     * Upload keys in the same order as photoData minus its first tile; its size also decides
     * whether the back button asks before closing.
     */
    private ArrayList<String> ossPhotoData;
    private EditText forumTitle, forumInfo;
    private AppTools mTools;
    private TextView forumCate;
    private RequestQueue mQueue;
    /**
     * The "1" default is overwritten in onCreate by the cid extra; name is the label shown in
     * forumCate until another category is picked.
     */
    private String cid = "1", name = "";
    /**
     * Parallel arrays where index i of both comes from the same JSON element; they stay null until
     * the category response has been parsed.
     */
    private String[] cateData, cateId;
    /**
     * Comma-joined key list built in publish and read later by getParams.
     */
    String photo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_add_forum);
        // One Volley queue serves both the category request and the publish request.
        mQueue = Volley.newRequestQueue(AddForumActivity.this);
        mTools = new AppTools(this);
        aliyunOss = new AliyunOss(AddForumActivity.this);
        ossPhotoData = new ArrayList<String>();

        cid = getIntent().getStringExtra("cid");
        name = getIntent().getStringExtra("name");

        initHeader();
        initView();
        // Runs after the views exist; the picker only has entries once this asynchronous response
        // has arrived.
        loadCateData();
    }
    private void loadCateData(){
        // Expects {"result":[{"id":...,"name":...},...]}; getParams is not overridden, so the POST
        // has an empty body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.hive-portal.example/forum/cate",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject response = new JSONObject(s);
                            JSONArray data = response.getJSONArray("result");
                            cateData = new String[data.length()];
                            cateId = new String[data.length()];
                            for(int i=0;i<data.length();i++){
                                JSONObject temp = data.getJSONObject(i);
                                cateData[i] = temp.getString("name");
                                cateId[i] = temp.getString("id");
                            }
                        } catch (JSONException e) {
                            // If parsing fails partway, no half-filled list with empty entries is
                            // offered.
                            e.printStackTrace();
                            cateData = null;
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }

        );
        mQueue.add(stringRequest);
    }
    private void initView(){
        photoData = new ArrayList<Object>();
        // 第一张加号图
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.add_picture_normal);
        photoData.add(bitmap);
        photoAdapter = new PhotoAdapter(AddForumActivity.this, photoData);
        photolist = (MyGridView) findViewById(R.id.photo_list);
        // 点击第一张加号图则选择图片，点击其他图片则删除该图片
        photolist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                if(position == 0) {
                    // Size below 7 means at most five photos plus the add tile, so another can be
                    // picked; with six photos the size is 7 and the toast shows instead.
                    if(photoData.size()<7){
                        selectPhoto();
                    }else{
                        Toast.makeText(AddForumActivity.this, "图片数6张已满", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddForumActivity.this);
                    builder.setMessage("是否移除图片");
                    builder.setPositiveButton("立即移除", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The bitmap is removed at position, but the key sits at position-1
                            // because ossPhotoData has no add tile, e.g. tapping position 3
                            // removes key index 2.
                            photoData.remove(position);
                            photoAdapter.notifyDataSetChanged();
                            // The stored file is deleted first, while its key is still in the list
                            // to be looked up.
                            aliyunOss.deleteFile(ossPhotoData.get(position-1));
                            ossPhotoData.remove(position-1);
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }

            }
        });
        photolist.setAdapter(photoAdapter);
        // 输入框
        forumTitle = (EditText) findViewById(R.id.forum_title);
        forumInfo = (EditText) findViewById(R.id.forum_info);
        forumCate = (TextView) findViewById(R.id.forum_cate);
        forumCate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(AddForumActivity.this);
                // Item 0 starts checked; choosing item i takes cid and the label from the same
                // index in both arrays.
                builder.setSingleChoiceItems(cateData, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); // 关闭dialog
                        cid = cateId[which];
                        forumCate.setText(cateData[which]);
                    }
                });
                builder.show();

            }
        });
        forumCate.setText(name);
    }
    /**
     * 选择文件
     */
    private void selectPhoto(){
        // Remaining slots, e.g. two photos already added gives size 3, so up to 4 more can be
        // picked.
        int photonum = 7-photoData.size();
        Album.image(this)
                .multipleChoice()
                .requestCode(1)
                .camera(true)
                .columnCount(3)
                .selectCount(photonum)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(int requestCode, @NonNull ArrayList<AlbumFile> result) {
                        // For each file, the bitmap, the key and the upload are added in the same
                        // iteration, which keeps photoData and ossPhotoData aligned.
                        for(int i=0;i<result.size();i++){
                            // 上传每张选中的图片
                            String pathimg = result.get(i).getPath();
                            // Extension is the text after the last dot in the path.
                            String fileType = pathimg.substring(pathimg.lastIndexOf(".")+1);
                            // Keys follow the pattern Data/forum/yyyy/MM/dd/<current
                            // millis>_<index>.<extension>, so photos picked together differ.
                            String fileName = "Data/forum/"+new SimpleDateFormat("yyyy/MM/dd").format(new Date())+"/"+System.currentTimeMillis()+"_"+i+"."+fileType;
                            // The grid and the upload each receive their own getimage result for
                            // the same path.
                            photoData.add(mTools.getimage(pathimg));
                            ossPhotoData.add(fileName);
                            aliyunOss.upFileForumBitMap(fileName, mTools.getimage(pathimg));
                        }
                        // One adapter refresh after all picked files have been added.
                        photoAdapter.notifyDataSetChanged();
                    }
                })
                .onCancel(new Action<String>() {
                    @Override
                    public void onAction(int requestCode, @NonNull String result) {

                    }
                })
                .start();
    }
    private void initHeader(){
        // 返回
        LinearLayout back = (LinearLayout) findViewById(R.id.nav_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation is only needed when something has already been uploaded; otherwise
                // the screen simply closes.
                if(ossPhotoData.size()>0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddForumActivity.this);
                    builder.setMessage("确定放弃发布话题吗？");
                    builder.setTitle("提示");
                    // The empty handler just closes the dialog and leaves the user on the form.
                    builder.setPositiveButton("继续发布", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.setNegativeButton("放弃发布", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // 删除文件
                            for(int m=0;m<ossPhotoData.size();m++){
                                aliyunOss.deleteFile(ossPhotoData.get(m));
                            }
                            finish();
                        }
                    });
                    builder.show();
                }else{
                    finish();
                }
            }
        });
        // 标题
        TextView title = (TextView) findViewById(R.id.nav_title);
        title.setText("发布话题");
        // 保存
        TextView edit = (TextView) findViewById(R.id.nav_right);
        edit.setText("保存");
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lengths count the raw text, spaces included: the title needs at least 2
                // characters and the body at least 6.
                if(forumTitle.getText().length()<2){
                    Toast.makeText(AddForumActivity.this, "标题不少于2个字符", Toast.LENGTH_SHORT).show();
                }else if(forumInfo.getText().length()<6){
                    Toast.makeText(AddForumActivity.this, "话题内容不少于6个字符", Toast.LENGTH_SHORT).show();
                }else {
                    publish();
                }
            }
        });
    }
    private void publish(){
        // 提交数据
        mTools.showProgress("提示", "发布中...");
        // Reset on every attempt so that a retry does not append the keys twice.
        photo = "";
        if(ossPhotoData.size()>0){
            for(int i=0;i<ossPhotoData.size();i++){
                // Each key gets a leading comma, e.g. keys a and b give ",a,b"; with no photos the
                // value stays empty.
                photo+=","+ossPhotoData.get(i);
            }
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.hive-portal.example/forum/add_forum",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The progress dialog is hidden in both the success listener and the error
                        // listener.
                        mTools.hideProgress();
                        try {
                            JSONObject response = new JSONObject(s);
                            // Status 1 counts as success; any other status shows the server's msg
                            // text.
                            if(response.getInt("status")==1){
                                final AlertDialog.Builder builder = new AlertDialog.Builder(AddForumActivity.this);
                                builder.setMessage("发布话题成功！");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The caller gets RESULT_OK only after the user confirms
                                        // the success dialog.
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                });
                                builder.show();
                            }else{
                                Toast.makeText(AddForumActivity.this,response.getString("msg"),Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that cannot be parsed shows a generic failure toast.
                            Toast.makeText(AddForumActivity.this,"发布失败",Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network error only hides the progress dialog and shows no message.
                        mTools.hideProgress();
                    }
                }

        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                // uid and auth come from the values stored through AppTools.getSharedVal.
                map.put("uid", mTools.getSharedVal("uid"));
                map.put("auth", mTools.getSharedVal("auth"));
                map.put("title", forumTitle.getText().toString());
                map.put("info", forumInfo.getText().toString());
                map.put("cid", cid);
                map.put("photo", photo);
                return map;
            }
        };
        mQueue.add(stringRequest);
    }
}
