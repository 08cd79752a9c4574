// Stand-in for com.yanzhenjie.album (not served by any registry here): only the members this app calls.
package com.yanzhenjie.album;

import android.support.annotation.NonNull;

public interface Action<T> {
    void onAction(int requestCode, @NonNull T result);
}
