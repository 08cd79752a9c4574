/*
 * A plain holder for one home list entry, filled through setters; every field stays null until
 * set. Which fields are filled depends on type. cate and comment match the views ForumHolder has
 * and ArticleHolder lacks, and sideData carries the carousel's entries as string maps.
 */
package hh85.com.bee.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row of the home list. type picks the row's layout in HomeAdapter: -1 title, 0 carousel, 1 post, 2 article.
 */
public class HomeData {

    /**
     * Kept as a String, so the -1 to 2 codes must be compared as strings, not numbers.
     */
    private String type;
    private String id;
    private String title;
    private String info;
    private String shijian;
    private String hits;
    private String cate;
    private String comment;
    private ArrayList<HashMap<String, String>> sideData;  //轮播图

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getShijian() {
        return shijian;
    }

    public void setShijian(String shijian) {
        this.shijian = shijian;
    }

    public String getHits() {
        return hits;
    }

    public void setHits(String hits) {
        this.hits = hits;
    }

    public String getCate() {
        return cate;
    }

    public void setCate(String cate) {
        this.cate = cate;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public ArrayList<HashMap<String, String>> getSideData() {
        return sideData;
    }

    public void setSideData(ArrayList<HashMap<String, String>> sideData) {
        this.sideData = sideData;
    }
}
