/*
 * Gson shape of a notification's content. Any key the server omits stays null, including photos,
 * which the detail screen must tolerate.
 */
package com.gardarix.municipality.base.pojos;

import java.util.ArrayList;

public class News {
    private String image;
    private String title;
    private String content;
    private String place;
    private ArrayList<String> photos;

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getPlace() {
        return place;
    }

    public ArrayList<String> getPhotos() {
        return photos;
    }
}
