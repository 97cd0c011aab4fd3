/*
 * Keeps the app's categories and user places in memory as a single lazily created instance,
 * linking them to the local database and the remote gateway. syncWithServer requests categories
 * and users, optionally only those changed since the last stored request time, and writes them
 * through DatabaseHelper. It then records that time and the language in the "database" preferences
 * and calls loadDatabase. loadDatabase, on its own thread, fills categoriesById, users and
 * userIndex, downloads missing icons and images, and waits on a shared lock for them before
 * reporting. loadDatabase and fetchUsers report through Callback from the worker threads they
 * start, not from the UI thread.
 */
package net.melronex.cuorenostro.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.melronex.appcore.cache.ApiConnector;
import net.melronex.cuorenostro.R;
import net.melronex.cuorenostro.data.model.Category;
import net.melronex.cuorenostro.data.model.ContactForm;
import net.melronex.cuorenostro.data.model.Place;
import net.melronex.cuorenostro.data.database.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactCache
{
  private static ContactCache instance;
  /**
   * Filled by loadDatabase; syncWithServer reads it to carry each category's shown flag over, and
   * it stays null until the first load.
   */
  public LinkedHashMap<String,Category> categoriesById;
  public Place currentUser;
  public ArrayList<Place> users;
  /**
   * Maps a place uid to its position in users; it is rebuilt right after users so the two stay in
   * step, and a repeated uid keeps its last position.
   */
  public HashMap<String,Integer> userIndex;
  /**
   * Avatar width in density-independent pixels, multiplied by display density before use, e.g. 32
   * at density 2.0 gives 64 px.
   */
  public int avatarSizeDp = 32;

  /**
   * Created on the first call and reused afterwards; the private constructor makes this the only
   * way to obtain it.
   */
  public static ContactCache getInstance()
  {
    if(instance == null)
      instance = new ContactCache();
    return instance;
  }

  private ContactCache()
  {
  }

  // uri: Uri of the image it will be loaded
  // maxWidth: max width of the desired scaled image
  // returns: re-scaled image
  public Bitmap loadBitmapFromUri(Context context, Uri uri, int maxWidth)
  {
    Bitmap bitmap = null;
    try
    {
      // The first pass sets inJustDecodeBounds, so only the dimensions are read and no pixels are
      // allocated.
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      InputStream in = context.getContentResolver().openInputStream(uri);
      BitmapFactory.decodeStream(in, null, bounds);
      in.close();
      if(bounds.outHeight <= 0 || bounds.outWidth <= 0)
        Log.w(ContactCache.class.getName(), context.getString(R.string.connector_fileDownloadError, "No bitmap dimensions"));
      else
      {
        int w = bounds.outWidth;
        int scale = 1;
// Rescale the image it should be of maxWidth on screen
          if(maxWidth == 0)
          {
            // A maxWidth of 0 falls back to the display width in pixels.
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
              wm.getDefaultDisplay().getSize(size);
            maxWidth = size.x;
          }
        // Halves the width while the half still exceeds maxWidth, doubling the sample size each
        // time. For example, width 1000 with maxWidth 200 gives 500 (scale 2), then 250 (scale 4),
        // and stops because 125 is not above 200. A source wider than maxWidth thus decodes to
        // between maxWidth and about twice it.
        while(w / 2 > maxWidth)
        {
          w = w / 2;
          scale = scale * 2;
        }

        bounds.inDither = false;
        bounds.inJustDecodeBounds = false;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // A sample size of 4 yields a quarter of the width and height; inScaled false stops
        // density scaling from resizing the result again.
        bounds.inSampleSize = scale;
        bounds.inScaled = false;
        in = context.getContentResolver().openInputStream(uri);
        // The bounds pass consumed the first stream, so a fresh one is opened for the real decode.
        bitmap = BitmapFactory.decodeStream(in, null, bounds);
        in.close();
      }
    }
    catch(IOException e)
    {
      Log.w(ContactCache.class.getName(), "Unable to load icon: " + e);
    }
    // Null when the dimensions could not be read or an IOException occurred.
    return bitmap;
  }

  // fileName: name of the file
  // maxWidth: max width of the desired scaled image
  public Bitmap loadBitmapFromFile(Context context, String fileName, int maxWidth)
  {
    Bitmap bitmap = null;
    try
    {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      // Uses the same two-pass decode as loadBitmapFromUri, but opens the file by name through
      // openFileInput; maxWidth 0 again means the screen width.
      InputStream in = context.openFileInput(fileName);
      BitmapFactory.decodeStream(in, null, bounds);
      in.close();
      if(bounds.outHeight <= 0 || bounds.outWidth <= 0)
        Log.w(ContactCache.class.getName(), context.getString(R.string.connector_fileDownloadError, "No bitmap dimensions"));
      else
      {
        int w = bounds.outWidth;
        int scale = 1;
        if(maxWidth == 0)
        {
          WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
          Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
          maxWidth = size.x;
        }
        while(w / 2 > maxWidth)
        {
          w = w / 2;
          scale = scale * 2;
        }

        bounds.inDither = false;
        bounds.inJustDecodeBounds = false;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bounds.inSampleSize = scale;
        bounds.inScaled = false;
        in = context.openFileInput(fileName);
        bitmap = BitmapFactory.decodeStream(in, null, bounds);
        in.close();
      }
    }
    catch(IOException e)
    {
      Log.w(ContactCache.class.getName(), "Unable to load icon: " + e);
    }
    return bitmap;
  }

  // Reset database to it's initial state
  public void clearCache(Context context)
  {
    // Removing last_request makes the next sync ask for the full data set. Removing locale stops
    // loadDatabase from seeing a language mismatch again after the reset.
    SharedPreferences sharedPreferences = context.getSharedPreferences("database", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = sharedPreferences.edit();
    edit.remove("last_request");
    edit.remove("locale");
    edit.apply();
    DatabaseHelper.getInstance(context).clearDatabase();
  }

  public void fetchUsers(Context context, String query, Callback<ArrayList<Place>> callback)
  {
    Thread thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // The search runs on a new thread and reports with a null message from that thread.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        ArrayList<Place> result = dbHelper.search(query);
        callback.onOperationFinished(null, result);
      }
    });
    thread.start();
  }

  /**
   * DB_RESET means the cached data was dropped because the language changed, so nothing was loaded
   * into memory.
   */
  public enum DbResult
  {
    DB_OK,
    DB_RESET
  };
  // Loads database into memory, downloads categories icon if not present and
  // users thumbnails if not present
  public void loadDatabase(Context context, Callback<DbResult> callback)
  {
    Thread thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // An empty stored locale means no sync has finished yet. Only a stored language that
        // differs from the current one, e.g. "it" stored and "en" now, wipes the cache and returns
        // DB_RESET without loading.
        String storedLocale = context.getSharedPreferences("database", Context.MODE_PRIVATE).getString("locale", "");
        String locale = Locale.getDefault().getLanguage();
        if(storedLocale.length() > 0 && storedLocale.compareTo(locale) != 0)
        {
          clearCache(context);
          callback.onOperationFinished(context.getString(R.string.db_cacheCleared), DbResult.DB_RESET);
        }
        else
        {
          boolean needsSync = false;
          DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
          categoriesById = dbHelper.loadCategories();
          // Loads places with a null query; userIndex is then built from this same list.
          users = dbHelper.search(null);
          userIndex = new HashMap<String, Integer>();
            for(int j = 0; j < users.size(); j ++)
              userIndex.put(users.get(j).uid, j);

          // lock guards the bitmap and error fields written by download callbacks. Each callback
          // decrements pending, and the one that reaches zero wakes the waiting thread.
          final Object lock = new Object();
          // downloads whose callback hasn't come yet
          final AtomicInteger pending = new AtomicInteger();

          for(int j = 0; j < users.size(); j ++)
          {
              final Place place = users.get(j);
              // Only places with a non-empty icon URL and no bitmap are downloaded. pending is
              // raised before the download starts, so a quick callback cannot drop the count to
              // zero early.
              if(place.iconUrl != null && !place.iconUrl.isEmpty() && place.image == null)
              {
                pending.incrementAndGet();
                ApiConnector.getInstance().download(context, place.iconUrl, place.lastModified, new ApiConnector.DownloadCallback()
                {
                  @Override
                  public void onStart()
                  {
                  }

                  @Override
                  public void onComplete(String error, String localPath)
                  {
                    synchronized(lock)
                    {
                      if(localPath != null)
                      {
                        // At density 2.0 the avatar is 64 px. A 128x96 file decodes at scale 1,
                        // because 64 is not above 64, and is then resized to 64 wide and 96/128*64
                        // = 48 high, keeping the aspect ratio.
                        float scale = context.getResources().getDisplayMetrics().density;
                        int avatarSize = (int)(scale * avatarSizeDp);
                        place.image = loadBitmapFromFile(context, localPath, avatarSize);
                        if(place.image != null && place.image.getWidth() != avatarSize)
                        {
                          int scaledHeight = (int)(place.image.getHeight() / (float)place.image.getWidth() * avatarSize);
                          place.image = Bitmap.createScaledBitmap(place.image, avatarSize, scaledHeight, true);
                        }
                      }
                      else
                        place.iconFailed = true;
                      // Decrements on both success and failure, so each started download lowers
                      // the count exactly once; iconFailed keeps a failed place from being waited
                      // on later.
                      if(pending.decrementAndGet() == 0)
                        lock.notifyAll();
                    }
                  }
                });
              }

          }

          Iterator<Map.Entry<String, Category>> itc = categoriesById.entrySet().iterator();
          while(itc.hasNext())
          {
             Map.Entry<String, Category> val = itc.next();
             // Category icons are fetched when a URL exists and no bitmap is loaded. iconError is
             // cleared first, so the later check treats the icon as outstanding until its callback
             // sets the bitmap or the error.
             if(val.getValue().iconBitmap == null && val.getValue().iconUrl != null)
             {
               final Category category = val.getValue();
               category.iconError = null;
               pending.incrementAndGet();
               ApiConnector.getInstance().download(context, val.getValue().iconUrl, val.getValue().lastModified, new ApiConnector.DownloadCallback()
               {
                 @Override
                 public void onStart()
                 {
                 }

                 @Override
                 public void onComplete(String error, String localPath)
                 {
                   synchronized(lock)
                   {
                     if(localPath != null)
                     {
                       float scale = context.getResources().getDisplayMetrics().density;
                       int avatarSize = (int)(scale * avatarSizeDp);
                       category.iconBitmap = loadBitmapFromFile(context, localPath, avatarSize);
                       if(category.iconBitmap != null && category.iconBitmap.getWidth() != avatarSize)
                       {
                         int scaledHeight = (int)(category.iconBitmap.getHeight() / (float)category.iconBitmap.getWidth() * avatarSize);
                         category.iconBitmap = Bitmap.createScaledBitmap(category.iconBitmap, avatarSize, scaledHeight, true);
                       }
                     }
                     else
                       category.iconError = error;
                     if(pending.decrementAndGet() == 0)
                       lock.notifyAll();
                   }
                 }
               });
             }
             // Category images also need a non-empty URL and are capped at 128 dp wide rather than
             // fitted to the avatar, e.g. 256 px at density 2.0.
             if(val.getValue().imageBitmap == null && val.getValue().imageUrl != null && !val.getValue().imageUrl.isEmpty())
             {
               final Category category = val.getValue();
               category.imageError = null;
               pending.incrementAndGet();
               ApiConnector.getInstance().download(context, val.getValue().imageUrl, val.getValue().lastModified, new ApiConnector.DownloadCallback()
               {
                 @Override
                 public void onStart()
                 {
                 }

                 @Override
                 public void onComplete(String error, String localPath)
                 {
                   synchronized(lock)
                   {
                     if(localPath != null)
                     {
// Load category image constraining it's width to a maximum of 128 DPs
                       float scale = context.getResources().getDisplayMetrics().density;
                       int maxWidth = (int)(scale * 128);
                       category.imageBitmap = loadBitmapFromFile(context, localPath, maxWidth);
                     }
                     else
                       category.imageError = error;
                     if(pending.decrementAndGet() == 0)
                       lock.notifyAll();
                   }
                 }
               });
             }
          }

          // With no categories, DB_OK is reported at once without waiting, even while user icon
          // downloads are still running.
          if(!categoriesById.values().isEmpty())
            synchronized(lock)
            {
               // Here we use lock because we have calls to asynchronous methods...
              itc = categoriesById.entrySet().iterator();
              while(itc.hasNext())
              {
                Map.Entry<String, Category> val = itc.next();
                // Waiting is needed when any category icon or image has a URL but neither a bitmap
                // nor an error, meaning its callback has not run yet. The scan holds lock so
                // callbacks cannot change these fields mid-check.
                if((val.getValue().iconUrl != null && val.getValue().iconBitmap == null && val.getValue().iconError == null)
                  || val.getValue().imageUrl != null && !val.getValue().imageUrl.isEmpty() && val.getValue().imageBitmap == null && val.getValue().imageError == null)
                    {
                       needsSync = true;
                       break;
                    }
              }

            // Places are scanned only if no category already requires waiting.
            Iterator<Place> it = users.iterator();
              while(!needsSync && it.hasNext())
              {
                Place place = it.next();
                if(place.iconUrl != null && !place.iconUrl.isEmpty() && place.image == null && !place.iconFailed)
                  needsSync = true;
              }

              // lock.wait releases lock so download callbacks can enter and decrement pending, and
              // the loop rechecks the count after each wake-up. An interruption ends the wait, and
              // DB_OK is still reported.
              if(needsSync) try
              {
                while(pending.get() > 0)
                  lock.wait();
              }
              catch(InterruptedException e)
              {
                e.printStackTrace();
              }
              callback.onOperationFinished(null, DbResult.DB_OK);
            }
          else
            callback.onOperationFinished(null, DbResult.DB_OK);
        }
      }
    });
    thread.start();
  }

  public void sendContactRequest(Context context, ContactForm form, Place selectedUser, Callback<Boolean> callback)
  {
    // Posts the form as a JSON string to gateway.php, adding user_id only when a user is selected.
    // The callback gets true exactly when the connector reports no error.
    HashMap<String, String> parms = new HashMap<String, String>();

    parms.put("cmd", "contact_request");
    parms.put("request", form.toJson().toString());
    parms.put("app", "cuorenostro");
    if(selectedUser != null)
      parms.put("user_id", selectedUser.uid);

    ApiConnector.getInstance().request(context, ApiConnector.HttpMethod.POST, "gateway.php", parms, new ApiConnector.JsonCallback()
    {
      @Override
      public void onJsonResult(String error, JSONObject json)
      {
        callback.onOperationFinished(error, error == null);
      }
    });
  }


  public void syncWithServer(Context context, boolean notifyErrors, Callback<Boolean> callback)
  {
    SharedPreferences prefs = context.getSharedPreferences("database", Context.MODE_PRIVATE);
    // Holds the time of the last stored sync in milliseconds; 0 means no sync has been stored.
    long last = prefs.getLong("last_request", 0);
    Date lastSuccess = last == 0 ? null : new Date(last);

    HashMap<String, String> parms = new HashMap<>();
    parms.put("cmd", "category,user");
    parms.put("app", "cuorenostro");

    // The newer_than filter is added only when an earlier sync exists and notifyErrors is true;
    // otherwise the full set is requested.
    if(lastSuccess != null && notifyErrors)
      parms.put("newer_than", ApiConnector.dateFormat.format(lastSuccess));

    // Taken before the request is sent, so server changes made while it is in flight are still
    // newer than the saved mark on the next request.
    final Date thisRequest = new Date();
    ApiConnector.getInstance().request(context, ApiConnector.HttpMethod.GET, "gateway.php", parms, new ApiConnector.JsonCallback()
    {
      @Override
      public void onJsonResult(String error, JSONObject json)
      {
        try
        {
          // A missing or null result, or an absent or null category or user array, ends with false
          // and the connector's error, which may be null.
          JSONObject result = error == null && json != null && json.has("result") && !json.isNull("result") ? json.getJSONObject("result") : null;
          if(error != null || result == null || !result.has("category") || result.isNull("category") || !result.has("user") || result.isNull("user"))
            callback.onOperationFinished(error, false);
          else
          {
            JSONArray jsonCategories = result.getJSONArray("category");
            ArrayList<Category> categories = new ArrayList<Category>();
            ArrayList<String> removedCategories = new ArrayList<String>();
            for(int j = 0; jsonCategories != null && j < jsonCategories.length(); j ++)
            {
              JSONObject current = jsonCategories.getJSONObject(j);
                // Entries whose deleted field is non-zero are collected as removals by uid. The
                // rest are parsed, and categories without lastModified are dropped.
                if(current.has("deleted") && !current.isNull("deleted") && current.getInt("deleted") != 0)
                {
                  String removed = current.has("uid") ? current.getString("uid") : null;
                  if(removed != null)
                    removedCategories.add(removed);
                }
                else
                {
                  Category category = Category.fromJson(current);
                  if(category != null && category.lastModified != null)
                  {
                    // An already loaded category keeps its shown flag, and new categories start
                    // shown, as do all of them before the first load. Once the map exists, a
                    // category with no uid is hidden.
                    category.shown = (categoriesById == null || (category.uid != null && (!categoriesById.containsKey(category.uid) || categoriesById.get(category.uid).shown)));
                    categories.add(category);
                  }
                }
            }

            JSONArray newestPlaces = result.getJSONArray("user");
            ArrayList<Place> places = new ArrayList<Place>();
            ArrayList<String> removedPlaces = new ArrayList<String>();
            for(int j = 0; newestPlaces != null && j < newestPlaces.length(); j ++)
            {
              JSONObject current = newestPlaces.getJSONObject(j);
              if(current.has("deleted") && !current.isNull("deleted") && current.getInt("deleted") != 0)
                removedPlaces.add(current.has("uid") ? current.getString("uid") : null);
              else
              {
                Place place = Place.fromJson(current);
                // Places whose latitude and longitude are both 0 are dropped; a single zero
                // coordinate is allowed.
                if(place != null && (place.latitude != 0 || place.longitude != 0))
                  places.add(place);
              }
            }

            // Categories are saved before places, and the preferences are written only after both
            // saves return.
            DatabaseHelper.getInstance(context).saveCategories(categories, removedCategories);
            DatabaseHelper.getInstance(context).savePlaces(places, removedPlaces);
            // only what was stored counts as received
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("last_request", thisRequest.getTime());
            edit.putString("locale", Locale.getDefault().getLanguage());
            edit.apply();
            // Reloads memory from the freshly saved database. The outer callback gets true only
            // for DB_OK, so a reset reports false along with its message.
            loadDatabase(context, new Callback<DbResult>()
            {
              public void onDbResult(String message, DbResult result)
              {
                callback.onOperationFinished(message, result != null && result == DbResult.DB_OK);
              }

              @Override
              public void onOperationFinished(String message, DbResult result)
              {
                onDbResult(message, result);
              }
            });
          }
        }
        catch(JSONException e)
        {
          // A malformed payload reports the generic request error with a null result rather than
          // false.
          callback.onOperationFinished(context.getString(R.string.connector_requestError), null);
        }
      }
    });
  }

  /**
   * message carries error or notice text, or null; results holds the outcome of the operation.
   */
  public interface Callback<T>
  {
    void onOperationFinished(String message, T results);
  }
}
