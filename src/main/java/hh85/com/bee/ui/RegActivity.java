/*
 * Drives a username and password form that posts to the server path in mAction. LoginActivity sets
 * the protected fields in its own constructor, so the same flow serves both screens. onCreate
 * builds the header and form, and the submit button checks for empty fields before calling submit.
 * A reply with status 1 stores uid and auth, posts a "viewuser" event and closes the screen. The
 * server's msg is toasted whether or not the request succeeded.
 */
package hh85.com.bee.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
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

import hh85.com.bee.R;
import hh85.com.bee.helper.AppTools;
import hh85.com.bee.model.MessageEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册. Stores the returned uid and auth, which every login check reads. LoginActivity is the same
 * screen against user/login.
 */
public class RegActivity extends AppCompatActivity {

    /**
     * Appended to the API base address. Field initialisers run before a subclass constructor body,
     * so LoginActivity's assignment wins.
     */
    protected String mAction = "user/reg";
    protected String mTitle = "注册";
    /**
     * nav_right leads to the other of the two screens.
     */
    protected String mOtherTitle = "登录";
    /**
     * Must be the opposite screen's class; the two screens point at each other.
     */
    protected Class<?> mOther = LoginActivity.class;

    private EditText usernameText, passwordText;
    private AppTools mTools;
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_reg);
        // Each screen has its own Volley queue, started here before any submit can use it.
        mQueue = Volley.newRequestQueue(this);
        mTools = new AppTools(this);
        initHeader();
        initView();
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
        textView.setText(mTitle);
        TextView navText = findViewById(R.id.nav_right);
        navText.setText(mOtherTitle);
        navText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing after the start swaps one screen for the other instead of stacking
                // them, so back leaves both.
                startActivity(new Intent(RegActivity.this, mOther));
                finish();
            }
        });
    }

    private void initView() {
        usernameText = findViewById(R.id.username);
        passwordText = findViewById(R.id.password);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only emptiness is checked here; all other checks are up to the server.
                if (usernameText.getText().length() == 0 || passwordText.getText().length() == 0) {
                    Toast.makeText(RegActivity.this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
                } else {
                    submit();
                }
            }
        });
    }

    private void submit() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.bee-app.example/" + mAction,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Any status other than 1 leaves the screen open and shows only the
                            // server's msg below.
                            if (jsonObject.getInt("status") == 1) {
                                JSONObject result = jsonObject.getJSONObject("result");
                                mTools.setSharedVal("uid", result.getString("uid"));
                                mTools.setSharedVal("auth", result.getString("auth"));
                                // 通知我的页面刷新
                                EventBus.getDefault().post(new MessageEvent("viewuser"));
                                // finish() does not stop this callback, so the toast below still
                                // shows the success message.
                                finish();
                            }
                            Toast.makeText(RegActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("username", usernameText.getText().toString());
                map.put("password", passwordText.getText().toString());
                return map;
            }
        };
        mQueue.add(stringRequest);
    }
}
