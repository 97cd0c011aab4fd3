/*
 * Keeps the app's local SQLite copy of categories and places (places live in the table named user)
 * and converts rows to and from the model objects. getInstance creates one shared helper lazily
 * and reuses it; clearDatabase deletes the file and drops that instance, so the next getInstance
 * builds a fresh one. The save methods upsert by uid and then delete the listed uids, while
 * loadCategories and search read rows back by fixed column position. Any schema version change, in
 * either direction, drops and recreates both tables and clears the contact cache, so all stored
 * rows are lost until they are saved again.
 */
package net.melronex.cuorenostro.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.data.model.Category;
import net.melronex.cuorenostro.data.model.Place;

import org.json.JSONArray;
import org.json.JSONException;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "database.db";
    /**
     * Raising this number makes existing installs run onUpgrade, which wipes both tables rather
     * than migrating them.
     */
    private static final int DATABASE_VERSION = 4;
    public static final String TAG = DatabaseHelper.class.getName();
    /**
     * Shared helper; null until the first getInstance call, and null again after clearDatabase.
     */
    private static DatabaseHelper instance;
    /**
     * Used by clearDatabase and by the cache clearing in the version callbacks; set only from the
     * first getInstance call that builds the helper.
     */
    private Context context;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Only the call that builds the helper uses its context argument; later calls return the
     * existing helper and ignore the context they pass.
     */
    public static DatabaseHelper getInstance(Context context){
        if(instance == null){
            instance = new DatabaseHelper(context);
            instance.context = context;
        }
        return instance;
    }

    /**
     * Returns places ordered by name. A null needle returns every place; otherwise a place matches
     * if any single word appears anywhere in its name, text or subtitle. Each word is bound as a
     * parameter wrapped in % wildcards, and SQLite's LIKE ignores case for ASCII letters by
     * default.
     */
    public ArrayList<Place> search(String needle){//Search places by needle as query
        SQLiteDatabase database = getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        if(needle == null) {
            sql.append("SELECT p.address,p.category_id,p.city,p.country,p.email,p.facebook," +
                    "p.function_heart,p.function_sos,p.icon_url,p.image_url,p.image_urls,p.is_sponsor," +
                    "p.last_modified,p.latitude,p.longitude,p.name,p.opening_hours,p.phone,p.subtitle," +
                    "p.text,p.uid,p.video_url,p.video_thumbnail_url,p.website,p.youtube,p.zip_code" +
                    " FROM user p ORDER BY p.name ASC");
        }else{
            // Dots and commas become spaces before splitting on runs of spaces, so "pizza, Roma"
            // becomes "pizza  Roma" and splits to [pizza, Roma]. A blank needle trims to "" and
            // splits to one empty word, whose pattern %% matches any row with a non-null name,
            // text or subtitle.
            String[] words = needle.replaceAll("[.,]", " ").trim().split(" +");
            sql.append("SELECT DISTINCT p.address,p.category_id,p.city,p.country,p.email,p.facebook," +
                    "p.function_heart,p.function_sos,p.icon_url,p.image_url,p.image_urls,p.is_sponsor," +
                    "p.last_modified,p.latitude,p.longitude,p.name,p.opening_hours,p.phone,p.subtitle," +
                    "p.text,p.uid,p.video_url,p.video_thumbnail_url,p.website,p.youtube,p.zip_code FROM user p");
            // The first word opens WHERE with two parentheses and the last word closes the outer
            // one, so two words give WHERE ((a) OR (b)) and one word gives WHERE ((a)); the four
            // branches must stay paired or the SQL is unbalanced.
            for(int i = 0; i < words.length; i++){
                if(i == 0){
                    if(i < words.length - 1){
                        sql.append(" WHERE ((p.name LIKE ? OR p.text LIKE ? OR " +
                                "p.subtitle LIKE ?)");
                    }else{
                        sql.append(" WHERE ((p.name LIKE ? OR p.text LIKE ? OR " +
                                "p.subtitle LIKE ?))");
                    }
                }else{
                    if(i < words.length - 1){
                        sql.append(" OR (p.name LIKE ? OR p.text LIKE ? OR " +
                                "p.subtitle LIKE ?)");
                    }else{
                        sql.append(" OR (p.name LIKE ? OR p.text LIKE ? OR " +
                                "p.subtitle LIKE ?))");
                    }
                }
                //One pattern per LIKE placeholder of this word
                String pattern = "%" + words[i] + "%";
                // Three patterns per word, in the order of its three placeholders; for [pizza,
                // Roma] args holds %pizza% three times, then %Roma% three times.
                args.add(pattern);
                args.add(pattern);
                args.add(pattern);
            }
            sql.append(" ORDER BY p.name ASC");
        }
        Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[0]));
        ArrayList<Place> places = new ArrayList<>();
        // The column indexes below follow the order of the SELECT list, so adding or reordering a
        // selected column means renumbering every getter.
        if (cursor.moveToFirst()) {
            do {
                Place place = new Place();
                place.address = cursor.getString(0);
                place.categoryId = cursor.getString(1);
                place.city = cursor.getString(2);
                place.country = cursor.getString(3);
                place.email = cursor.getString(4);
                place.facebook = cursor.getString(5);
                // savePlaces stores flags as 1 or 0; any other stored value reads as false here.
                place.functionHeart = cursor.getInt(6) == 1;
                place.functionSos = cursor.getInt(7) == 1;
                place.iconUrl = cursor.getString(8);
                place.imageUrl = cursor.getString(9);
                String rawImageUrls = cursor.getString(10);
                // A null or empty column leaves imageUrls null, and unparsable JSON is skipped, so
                // one bad row does not abort the whole search.
                if(rawImageUrls != null && !rawImageUrls.isEmpty()){
                    try {
                        place.setImageUrls(new JSONArray(rawImageUrls));
                    } catch (JSONException e) {
                        //Ignored
                    }
                }
                place.sponsor = cursor.getInt(11) == 1;
                // last_modified holds epoch milliseconds as written by the save methods, not SQL
                // timestamp text.
                place.lastModified = new Date(cursor.getLong(12));
                place.latitude = cursor.getDouble(13);
                place.longitude = cursor.getDouble(14);
                place.name = cursor.getString(15);
                place.openingHours = cursor.getString(16);
                place.phone = cursor.getString(17);
                place.subtitle = cursor.getString(18);
                place.text = cursor.getString(19);
                place.uid = cursor.getString(20);
                place.videoUrl = cursor.getString(21);
                place.videoThumbnailUrl = cursor.getString(22);
                place.website = cursor.getString(23);
                place.youtube = cursor.getString(24);
                place.zipCode = cursor.getString(25);
                places.add(place);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return places;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        StringBuilder sql = new StringBuilder();
        // Creates each table only when it is absent, which also makes it the rebuild step at the
        // end of onUpgrade. uid is the primary key of both tables, and that is what lets INSERT OR
        // REPLACE in the save methods act as an upsert.
        sql.append("CREATE TABLE IF NOT EXISTS category (");
        sql.append("\tuid VARCHAR(64) NOT NULL,");
        sql.append("\tlast_modified TIMESTAMP,");
        sql.append("\ticon_url VARCHAR(256) NOT NULL DEFAULT '',");
        sql.append("\timage_url VARCHAR(256) NOT NULL DEFAULT '',");
        sql.append("\tis_shown INT DEFAULT 0,");
        sql.append("\tname VARCHAR(256) NOT NULL DEFAULT '',");
        sql.append("\tsorting_id INT DEFAULT 0,");
        sql.append("\tPRIMARY KEY (uid));");
        sqLiteDatabase.execSQL(sql.toString());
        sql = new StringBuilder();
        // search and savePlaces depend on these column names; image_urls holds a place's image
        // list as JSON array text.
        sql.append("CREATE TABLE IF NOT EXISTS user (");
        sql.append("\tuid VARCHAR(64) NOT NULL,");
        sql.append("\tlast_modified TIMESTAMP,");
        sql.append("\taddress TEXT,");
        sql.append("category_id VARCHAR(64),");
        sql.append("city VARCHAR (256) DEFAULT '',");
        sql.append("\tcountry VARCHAR (256) DEFAULT '',");
        sql.append("\temail VARCHAR (256) DEFAULT '',");
        sql.append("\tfacebook VARCHAR (256) DEFAULT '',");
        sql.append("\tfunction_heart INT,");
        sql.append("\tfunction_sos INT,");
        sql.append("\ticon_url VARCHAR(256) NOT NULL DEFAULT '',");
        sql.append("\timage_url VARCHAR(256) NOT NULL DEFAULT '',");
        sql.append("\timage_urls VARCHAR(2048) NOT NULL DEFAULT '',");
        sql.append("\tis_sponsor INT,");
        sql.append("\tlatitude DOUBLE,");
        sql.append("\tlongitude DOUBLE,");
        sql.append("\tname VARCHAR (256) DEFAULT '',");
        sql.append("\topening_hours TEXT,");
        sql.append("\tphone VARCHAR (256) DEFAULT '',");
        sql.append("\tsubtitle VARCHAR (256) DEFAULT '',");
        sql.append("\ttext TEXT,");
        sql.append("\tvideo_url VARCHAR (256) DEFAULT '',");
        sql.append("\tvideo_thumbnail_url VARCHAR (256) DEFAULT '',");
        sql.append("\twebsite VARCHAR (256) DEFAULT '',");
        sql.append("\tyoutube VARCHAR (256) DEFAULT '',");
        sql.append("\tzip_code VARCHAR (256) DEFAULT '',");
        sql.append("\tPRIMARY KEY (uid));");
        sqLiteDatabase.execSQL(sql.toString());
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade is handled like an upgrade: both tables are dropped and recreated empty, and
        // the cache is cleared.
        onUpgrade(db, oldVersion, newVersion);
        ContactCache.getInstance().clearCache(context);
    }

    /**
     * Ignores both version numbers: every version change discards all stored categories and places
     * instead of migrating them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        //Drop tables
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS category;");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS user;");
        //Clear cache
        ContactCache.getInstance().clearCache(context);
        //Create tables
        onCreate(sqLiteDatabase);
    }

    /**
     * Returns every stored category keyed by uid, and the LinkedHashMap keeps the sorting_id order
     * of the query when iterated. Rows with equal sorting_id come back in no guaranteed order. An
     * empty table gives an empty map.
     */
    public LinkedHashMap<String,Category> loadCategories(){
        SQLiteDatabase database = getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT uid,last_modified,icon_url,image_url,is_shown,name,sorting_id FROM category ORDER BY sorting_id ASC");
        Cursor cursor = database.rawQuery(sql.toString(), null);
        LinkedHashMap<String,Category> categories = new LinkedHashMap<>();
        if (cursor.moveToFirst()) {
            do {
                Category category = new Category();
                category.uid = cursor.getString(0);
                category.lastModified = new Date(cursor.getLong(1));
                category.iconUrl = cursor.getString(2);
                category.imageUrl = cursor.getString(3);
                // Any non-zero is_shown counts as shown, which matches the 1 or 0 written by
                // saveCategories.
                category.shown = cursor.getInt(4) != 0;
                category.name = cursor.getString(5);
                category.sortingId = cursor.getInt(6);
                categories.put(category.uid, category);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categories;
    }

    /**
     * Upserts each category, then deletes the rows whose uid is in uidToDelete; a null or empty
     * list skips the delete. Each category's lastModified must be non-null because getTime is
     * called on it. The delete runs after the inserts, so a uid present in both lists ends up
     * removed.
     */
    public void saveCategories(ArrayList<Category> categories, ArrayList<String> uidToDelete){
        SQLiteDatabase database = getWritableDatabase();
        // One array is reused for every row; execSQL binds and runs on each call, so overwriting
        // the array on the next iteration does not touch earlier inserts.
        String[] params = new String[7];
        for(Category category : categories){
            params[0] = category.iconUrl;
            params[1] = category.imageUrl;
            params[2] = category.shown ? "1" : "0";
            params[3] = String.valueOf(category.lastModified.getTime());
            params[4] = category.name;
            params[5] = String.valueOf(category.sortingId);
            params[6] = category.uid;
            // INSERT OR REPLACE swaps out the whole row with the same uid, so a column left out of
            // this list would fall back to its default.
            database.execSQL("INSERT OR REPLACE INTO category (icon_url,image_url,is_shown,last_modified," +
                    "name,sorting_id,uid) VALUES (?,?,?,?,?,?,?)", params);
        }
        if(uidToDelete != null && uidToDelete.size() > 0){
            StringBuilder sql = new StringBuilder("DELETE FROM category WHERE ");
            String[] uids = new String[uidToDelete.size()];
            for(int i = 0; i < uidToDelete.size(); i++){
                // Adds one OR term per uid: for two uids the SQL is DELETE FROM category WHERE
                // uid=? OR uid=?, with the uids bound in list order.
                sql.append(String.format("%suid=?", i == 0 ? "" : " OR "));
                uids[i] = uidToDelete.get(i);
            }
            database.execSQL(sql.toString(), uids);
        }
    }

    /**
     * Closes the open connection first, then deletes the database file through the stored context
     * and drops the shared instance. Callers that still hold this helper should get a new one from
     * getInstance afterwards.
     */
    public void clearDatabase(){
        close();
        context.deleteDatabase(DATABASE_NAME);
        instance = null;
    }

    /**
     * Follows the same flow as saveCategories but for the user table: upsert each place by uid,
     * then delete the listed uids after all inserts. Each place's lastModified must be non-null.
     */
    public void savePlaces(ArrayList<Place> places, ArrayList<String> uidToDelete){
        SQLiteDatabase database = getWritableDatabase();
        // The indexes match the column list of the INSERT below, which uses the same order as the
        // SELECT in search.
        String[] params = new String[26];
        for(Place place : places){
            JSONArray imageUrls = place.imageUrlsToJson();
            params[0] = place.address;
            params[1] = place.categoryId;
            params[2] = place.city;
            params[3] = place.country;
            params[4] = place.email;
            params[5] = place.facebook;
            // Booleans are stored as "1" or "0", and search reads them back with getInt(...) == 1.
            params[6] = String.valueOf(place.functionHeart ? 1 : 0);
            params[7] = String.valueOf(place.functionSos ? 1 : 0);
            params[8] = place.iconUrl;
            params[9] = place.imageUrl;
            // Places without image URLs bind null here, because imageUrlsToJson returns null for a
            // null or empty list.
            params[10] = imageUrls != null ? imageUrls.toString() : null;
            params[11] = String.valueOf(place.sponsor ? 1 : 0);
            params[12] = String.valueOf(place.lastModified.getTime());
            params[13] = String.valueOf(place.latitude);
            params[14] = String.valueOf(place.longitude);
            params[15] = place.name;
            params[16] = place.openingHours;
            params[17] = place.phone;
            params[18] = place.subtitle;
            params[19] = place.text;
            params[20] = place.uid;
            params[21] = place.videoUrl;
            params[22] = place.videoThumbnailUrl;
            params[23] = place.website;
            params[24] = place.youtube;
            params[25] = place.zipCode;
            database.execSQL("INSERT OR REPLACE INTO user (address,category_id,city,country,email,facebook," +
                    "function_heart,function_sos,icon_url,image_url,image_urls,is_sponsor,last_modified," +
                    "latitude,longitude,name,opening_hours,phone,subtitle,text,uid,video_url," +
                    "video_thumbnail_url,website,youtube,zip_code) VALUES (?,?,?,?,?,?,?,?,?,?,?,?," +
                    "?,?,?,?,?,?,?,?,?,?,?,?,?,?)", params);
        }
        if(uidToDelete != null && uidToDelete.size() > 0){
            StringBuilder sql = new StringBuilder("DELETE FROM user WHERE ");
            String[] uids = new String[uidToDelete.size()];
            for(int i = 0; i < uidToDelete.size(); i++){
                sql.append(String.format("%suid=?", i == 0 ? "" : " OR "));
                uids[i] = uidToDelete.get(i);
            }
            database.execSQL(sql.toString(), uids);
        }
    }

}
