/*
 * Binds post rows to the item_home_forum layout for plain ListViews. Each row is a string map that
 * row() builds from one JSON post object. The adapter keeps the caller's list itself, so the
 * caller fills that list and then calls notifyDataSetChanged.
 */
package hh85.com.bee.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hh85.com.bee.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Post rows (item_home_forum) of the search, my posts and my favourites lists.
 */
public class ForumAdapter extends BaseAdapter {

    /**
     * The caller's list, used by reference; SearchActivity clears and refills it in place.
     */
    private ArrayList<HashMap<String, String>> list;
    private Context context;

    public ForumAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        this.list = list;
        this.context = context;
    }

    /**
     * One post of a list answer.
     */
    public static HashMap<String, String> row(JSONObject obj) throws JSONException {
        // getString throws JSONException when any of the six keys is missing, so one incomplete
        // post stops the caller's whole parse loop at that item.
        HashMap<String, String> map = new HashMap<String, String>();
        for (String key : new String[]{"id", "cate", "title", "info", "shijian", "hits"}) {
            map.put(key, obj.getString(key));
        }
        return map;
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
        // The id is just the position, so it does not survive a change to the list's order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its views, and every text is set again below, so stale values never
        // remain.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_home_forum, parent, false);
        }
        HashMap<String, String> item = list.get(position);
        ((TextView) convertView.findViewById(R.id.forum_cate)).setText(item.get("cate"));
        ((TextView) convertView.findViewById(R.id.forum_title)).setText(item.get("title"));
        ((TextView) convertView.findViewById(R.id.forum_info)).setText(item.get("info"));
        ((TextView) convertView.findViewById(R.id.forum_shijian)).setText(item.get("shijian"));
        ((TextView) convertView.findViewById(R.id.forum_hits)).setText(item.get("hits") + "人查看");
        return convertView;
    }
}
