/*
 * Gson shape of a paged list answer: "meta" carries the server's total_count, and "objects"
 * carries this page's items.
 */
package com.gardarix.municipality.base.pojos;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArrayResponse<T> {
    private Meta meta;
    private List<T> objects;

    public Meta getMeta() {
        return meta;
    }

    /**
     * Null when the answer has no "objects" key.
     */
    public List<T> getObjects() {
        return objects;
    }

    public static class Meta {
        @SerializedName("total_count")
        private int totalCount;

        public int getTotalCount() {
            return totalCount;
        }
    }
}
