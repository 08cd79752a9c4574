package hh85.com.bee;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Sets up WeChat sharing and the image loader once, for every screen.
 */
public class App extends Application {

    /**
     * The app's id at WeChat's open platform.
     */
    public static final String WX_APP_ID = "wx85bee0000000000";

    public static IWXAPI api;

    @Override
    public void onCreate() {
        super.onCreate();
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        api.registerApp(WX_APP_ID);

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
