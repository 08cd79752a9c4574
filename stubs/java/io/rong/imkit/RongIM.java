// Stand-in for io.rong.imkit (not served by any registry here): only the members this app calls.
// The RongCloud IM service and its chat screens can't be had, so startPrivateChat only tells the
// user, in a Toast, which chat it was asked to open.
package io.rong.imkit;

import android.content.Context;
import android.widget.Toast;

public class RongIM {
    private static final RongIM INSTANCE = new RongIM();

    private RongIM() {
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    public void startPrivateChat(Context context, String targetId, String title) {
        Toast.makeText(context, title + " (" + targetId + ")", Toast.LENGTH_SHORT).show();
    }
}
