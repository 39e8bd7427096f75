/*
 * Carries one banner item, given as a View, a drawable resource id or an image URL, plus a title
 * and a view type. Static helpers build random hex color strings. Each constructor fills just one
 * of the three content fields and leaves the other two null.
 */
package com.lorsator.emapp.apStorage.bean;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BannerViewBean {
    public View view;
    public String title;
    public Integer imageRes;
    public String imageUrl;
    public int viewType;
    private List<BannerViewBean> listHomeData = new ArrayList<>();

    public BannerViewBean(View view, String title, int viewType) {
        this.view = view;
        this.title = title;
        this.viewType = viewType;
    }

    public BannerViewBean(Integer imageRes, String title, int viewType) {
        this.imageRes = imageRes;
        this.title = title;
        this.viewType = viewType;
    }

    public BannerViewBean(String imageUrl, String title, int viewType) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.viewType = viewType;
    }

    /**
     * 获取多种颜色
     */
    public static List<String> getColors(int count) {
        List<String> list = new ArrayList<String>();
        // A count of zero or less returns an empty list, and each color comes from a new Random.
        for (int i = 0; i < count; i++) {
            list.add(getRandColor());
        }
        return list;
    }

    public static String getRandColor() {
        Random random = new Random();
        // Each channel is 0 to 255, and toHexString drops leading zeros, so single digits are
        // padded below; e.g. 10, 255, 0 gives #0AFF00.
        String r = Integer.toHexString(random.nextInt(256)).toUpperCase();
        String g = Integer.toHexString(random.nextInt(256)).toUpperCase();
        String b = Integer.toHexString(random.nextInt(256)).toUpperCase();
        //判断是否为一位数
        r = r.length() == 1 ? "0" + r : r;
        g = g.length() == 1 ? "0" + g : g;
        b = b.length() == 1 ? "0" + b : b;
        return "#" + r + g + b;
    }

    public List<BannerViewBean> getHomeData() {
        return listHomeData;
    }

    public View getView() {
        return view;
    }

    public void setHomeData(List<BannerViewBean> listHomeData) {
        this.listHomeData.clear();
        this.listHomeData.addAll(listHomeData);
    }
}
