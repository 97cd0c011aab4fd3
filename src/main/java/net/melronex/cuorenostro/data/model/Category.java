/*
 * Holds one category as read from the API JSON or the local database, plus bitmaps and error texts
 * set elsewhere. fromJson builds it from a server object, and compareTo sorts categories by
 * ascending sortingId.
 */
package net.melronex.cuorenostro.data.model;

import android.graphics.Bitmap;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import net.melronex.appcore.cache.ApiConnector;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Comparable<Category>{

    public Bitmap iconBitmap;
    public String iconUrl, imageUrl;
    public Bitmap imageBitmap;
    public Date lastModified;
    public String name, iconError, imageError;
    public boolean shown;
    public String uid;
    public int sortingId;


    /**
     * All five of icon_url, image_url, last_modified, name and uid must be present and non-null;
     * otherwise the method returns a Category with every field unset rather than null. A parse
     * failure is logged and returns the category filled up to that point.
     */
    public static Category fromJson(JSONObject json){
        Category category = new Category();
        try {
            if(!json.has("icon_url") || json.isNull("icon_url") ||
                    !json.has("image_url") || json.isNull("image_url") ||
                    !json.has("last_modified") || json.isNull("last_modified") ||
                    !json.has("name") || json.isNull("name") ||
                    !json.has("uid") || json.isNull("uid")){
                return category;
            }
            category.iconUrl = json.getString("icon_url");
            category.imageUrl = json.getString("image_url");
            // is_shown may arrive as a boolean or a number; if getBoolean fails, the number is
            // read and any non-zero value means shown.
            try{
                category.shown = json.has("is_shown") && !json.isNull("is_shown") && json.getBoolean("is_shown");
            }catch (JSONException ex){
                category.shown = json.has("is_shown") && !json.isNull("is_shown") && json.getInt("is_shown") != 0;
            }
            category.lastModified = ApiConnector.dateFormat.parse(json.getString("last_modified"));
            category.name = json.getString("name");
            category.sortingId = json.has("sorting_id") && !json.isNull("sorting_id") ? json.getInt("sorting_id") : 0;
            category.uid = json.getString("uid");
        } catch (JSONException | ParseException e) {
            Log.e(Category.class.getName(), "Unable to parse address record: " + e.toString(), e);
        }
        return category;
    }


    @Override
    public int compareTo(Category other) {
        return compareSortingId(other);
    }

    public int compareSortingId(Category right) {
        // The sign comes from subtraction: sortingId 3 against 5 gives -2, so 3 sorts first.
        return this.sortingId - right.sortingId;
    }

}
