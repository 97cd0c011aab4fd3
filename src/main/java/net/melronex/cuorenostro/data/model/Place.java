/*
 * Represents one place as received from the API JSON or read back by DatabaseHelper, which stores
 * every field except the bitmap and iconFailed. fromJson validates and fills a Place, and gives
 * null when required data is absent or unparsable. setImageUrls keeps imageUrls either null or
 * non-empty, and imageUrlsToJson turns the list back into a JSON array for storage.
 */
package net.melronex.cuorenostro.data.model;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import net.melronex.appcore.cache.ApiConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Serializable {

    public String address, categoryId, city, country, email, facebook;
    public boolean functionHeart, functionSos;
    public String iconUrl, imageUrl;
    public ArrayList<String> imageUrls;
    /**
     * Marked transient, so Java serialization skips the bitmap and a deserialized Place has a null
     * image.
     */
    public transient Bitmap image;
    public Date lastModified;
    public double latitude, longitude;
    public String name, openingHours, phone, subtitle, uid, text;
    public String videoThumbnailUrl, videoUrl;
    public boolean iconFailed;
    public boolean sponsor;
    public String website, youtube, zipCode;

    /**
     * Returns null unless last_modified, name and uid are present and non-null. It also returns
     * null when any value has the wrong type or the date fails ApiConnector.dateFormat. Optional
     * text fields default to the empty string, except categoryId, which stays null, and missing
     * coordinates become 0.
     */
    public static Place fromJson(JSONObject json) {
        Place place = null;
        if (!json.has("last_modified") || json.isNull("last_modified") ||
                !json.has("name") || json.isNull("name") ||
                !json.has("uid") || json.isNull("uid")) {
            return place;
        }
        try {
            place = new Place();
            place.address = json.has("address") && !json.isNull("address") ? json.getString("address") : "";
            place.categoryId = json.has("category_id") && !json.isNull("category_id") ? json.getString("category_id") : null;
            place.city = json.has("city") && !json.isNull("city") ? json.getString("city") : "";
            place.country = json.has("country") && !json.isNull("country") ? json.getString("country") : "";
            place.email = json.has("email") && !json.isNull("email") ? json.getString("email") : "";
            place.facebook = json.has("facebook") && !json.isNull("facebook") ? json.getString("facebook") : "";
            // Flags accept a JSON boolean or a number. If getBoolean fails, only 1 counts as true,
            // so 2 reads as false, and a value that is neither makes the whole place null. An
            // absent flag keeps its default of false.
            if(json.has("function_heart") && !json.isNull("function_heart")) {
                try {
                    place.functionHeart = json.getBoolean("function_heart");
                }catch (JSONException ex){
                    place.functionHeart = (json.getInt("function_heart") == 1);
                }
            }
            if(json.has("function_sos") && !json.isNull("function_sos")) {
                try {
                    place.functionSos = json.getBoolean("function_sos");
                }catch (JSONException ex){
                    place.functionSos = (json.getInt("function_sos") == 1);
                }
            }
            place.iconUrl = json.has("icon_url") && !json.isNull("icon_url") ? json.getString("icon_url") : "";
            place.imageUrl = json.has("image_url") && !json.isNull("image_url") ? json.getString("image_url") : "";
            // image_urls is used only when it is a JSON array; any other type is ignored instead
            // of failing the parse.
            if(json.has("image_urls") && !json.isNull("image_urls") && json.get("image_urls") instanceof JSONArray){
                place.setImageUrls(json.getJSONArray("image_urls"));
            }
            if(json.has("is_sponsor") && !json.isNull("is_sponsor")) {
                try {
                    place.sponsor = json.getBoolean("is_sponsor");
                }catch (JSONException ex){
                    place.sponsor = (json.getInt("is_sponsor") == 1);
                }
            }
            place.lastModified = ApiConnector.dateFormat.parse(json.getString("last_modified"));
            place.latitude = json.has("latitude") && !json.isNull("latitude") ? json.getDouble("latitude") : 0;
            place.longitude = json.has("longitude") && !json.isNull("longitude") ? json.getDouble("longitude") : 0;
            // name was already checked as present and non-null above, so the empty-string fallback
            // never applies here.
            place.name = json.has("name") && !json.isNull("name") ? json.getString("name") : "";
            place.openingHours = json.has("opening_hours") && !json.isNull("opening_hours") ? json.getString("opening_hours") : "";
            place.phone = json.has("phone") && !json.isNull("phone") ? json.getString("phone") : "";
            place.subtitle = json.has("subtitle") && !json.isNull("subtitle") ? json.getString("subtitle") : "";
            place.text = json.has("text") && !json.isNull("text") ? json.getString("text") : "";
            place.uid = json.getString("uid");
            place.videoUrl = json.has("video_url") && !json.isNull("video_url") ? json.getString("video_url") : "";
            place.videoThumbnailUrl = json.has("video_thumbnail_url") && !json.isNull("video_thumbnail_url") ? json.getString("video_thumbnail_url") : "";
            place.website = json.has("website") && !json.isNull("website") ? json.getString("website") : "";
            place.youtube = json.has("youtube") && !json.isNull("youtube") ? json.getString("youtube") : "";
            place.zipCode = json.has("zip_code") && !json.isNull("zip_code") ? json.getString("zip_code") : "";
        } catch (JSONException | ParseException e) {
            Log.e(Place.class.getName(), "Unable to parse json data: " + e.toString(), e);
            place = null;
        }
        return place;
    }

    /**
     * Returns null rather than an empty array when there are no URLs; a list of two URLs gives a
     * two-element array in list order.
     */
    public JSONArray imageUrlsToJson(){
        JSONArray array = null;
        if(imageUrls != null && !imageUrls.isEmpty()){
            array = new JSONArray();
            for(String url : imageUrls){
                array.put(url);
            }
        }
        return array;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Replaces imageUrls with the array's non-empty strings in order, and sets it to null if none
     * remain. For example, ["a", "", "b"] gives [a, b], and [""] gives null.
     */
    public void setImageUrls(JSONArray array) throws JSONException {
        imageUrls = new ArrayList<>();
        for(int i = 0; i < array.length(); i++){
            String url = array.getString(i);
            if(url != null && !url.isEmpty()){
                imageUrls.add(url);
            }
        }
        if(imageUrls.isEmpty()){
            imageUrls = null;
        }
    }

}
