/*
 * Fills a grid or list with square thumbnails, one per list entry. Each cell is 72 dp on a side
 * and cropped from the centre, and recycled cells are refilled with the new bitmap.
 */
package hh85.com.bee.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows each Bitmap of the list as a small square image.
 */
public class PhotoAdapter extends BaseAdapter {

    /**
     * Typed Object, but getView casts every entry to Bitmap, so anything else added here throws
     * ClassCastException when its cell is drawn.
     */
    private ArrayList<Object> list;
    private Context context;

    public PhotoAdapter(Context context, ArrayList<Object> list) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = (ImageView) convertView;
        if (view == null) {
            view = new ImageView(context);
            // Converts 72 dp to pixels; for example, at density 3.0 the cell is 216 × 216 px.
            int size = (int) (72 * context.getResources().getDisplayMetrics().density);
            view.setLayoutParams(new AbsListView.LayoutParams(size, size));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        view.setImageBitmap((Bitmap) list.get(position));
        return view;
    }
}
