// Stand-in for com.yanzhenjie.album (not served by any registry here): only the members this app calls.
// Picks among the images in the public Pictures folder; no camera here: camera and columnCount are unused.
package com.yanzhenjie.album;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class Album {

    public static Choice image(Context context) {
        return new Choice(context);
    }

    public static class Choice {
        private final Context context;

        Choice(Context context) { this.context = context; }

        public ImageMultipleWrapper multipleChoice() { return new ImageMultipleWrapper(context); }
    }

    public static class ImageMultipleWrapper {
        private final Context context;
        private int requestCode, columnCount;
        private boolean camera;
        private int selectCount = Integer.MAX_VALUE;
        private Action<ArrayList<AlbumFile>> result;
        private Action<String> cancel;

        ImageMultipleWrapper(Context context) { this.context = context; }

        public ImageMultipleWrapper requestCode(int code) { requestCode = code; return this; }

        public ImageMultipleWrapper camera(boolean on) { camera = on; return this; }

        public ImageMultipleWrapper columnCount(int count) { columnCount = count; return this; }

        public ImageMultipleWrapper selectCount(int count) { selectCount = count; return this; }

        public ImageMultipleWrapper onResult(Action<ArrayList<AlbumFile>> action) { result = action; return this; }

        public ImageMultipleWrapper onCancel(Action<String> action) { cancel = action; return this; }

        /** OK gives the checked files to onResult; Cancel, back, or OK with none checked calls onCancel. */
        public void start() {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File[] all = dir.listFiles();
            final ArrayList<File> files = new ArrayList<>();
            for (File f : all == null ? new File[0] : all) {
                // The library finds images through the MediaStore. This stub only scans the
                // Pictures folder and decides by file extension, so a photo in any other folder is
                // never offered.
                if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif|webp|bmp)")) files.add(f);
            }
            Collections.sort(files);
            String[] names = new String[files.size()];
            for (int i = 0; i < names.length; i++) names[i] = files.get(i).getName();
            final boolean[] checked = new boolean[names.length];
            final boolean[] done = {false};

            new AlertDialog.Builder(context)
                    .setTitle(names.length == 0 ? "No images in " + dir : dir.getName())
                    .setNegativeButton(android.R.string.cancel, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!done[0]) cancel.onAction(requestCode, "cancelled");
                        }
                    })
                    .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            checked[which] = isChecked;
                            int n = 0;
                            for (boolean c : checked) if (c) n++;
                            if (n > selectCount) {
                                checked[which] = false;
                                ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                                Toast.makeText(context, "At most " + selectCount + " images", Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ArrayList<AlbumFile> picked = new ArrayList<>();
                            for (int i = 0; i < checked.length; i++) {
                                if (checked[i]) picked.add(new AlbumFile(files.get(i).getPath()));
                            }
                            done[0] = !picked.isEmpty();
                            if (done[0]) result.onAction(requestCode, picked);
                        }
                    })
                    .show();
        }
    }
}
