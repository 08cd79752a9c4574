package hh85.com.bee.ui;

/**
 * 登录: the registration screen against user/login, for a user who already has an account.
 */
public class LoginActivity extends RegActivity {

    public LoginActivity() {
        mAction = "user/login";
        mTitle = "登录";
        mOtherTitle = "注册";
        mOther = RegActivity.class;
    }
}
