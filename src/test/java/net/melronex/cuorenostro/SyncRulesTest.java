package net.melronex.cuorenostro;

import android.content.Context;
import android.content.SharedPreferences;

import net.melronex.appcore.cache.ApiConnector;
import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.data.database.DatabaseHelper;
import net.melronex.cuorenostro.data.model.Place;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SyncRulesTest extends AppTestBase
{
    private SharedPreferences prefs()
    {
        return app.getSharedPreferences("database", Context.MODE_PRIVATE);
    }

    private void save(String... uids) throws Exception
    {
        ArrayList<Place> places = new ArrayList<>();
        for (String uid : uids) {
            places.add(Place.fromJson(new JSONObject("{uid:'" + uid + "',name:'Zeta " + uid + "',last_modified:'2020-01-01 00:00:00'}")));
        }
        DatabaseHelper.getInstance(app).savePlaces(places, null);
    }

    /** Syncs as HomeActivity does for a stored database; gives the callback's message and result. */
    private Object[] sync()
    {
        final Object[] answer = new Object[3];
        ContactCache.getInstance().syncWithServer(app, true, (message, ok) -> {
            answer[0] = message;
            answer[1] = ok;
            answer[2] = true;
        });
        waitFor("the sync", () -> answer[2] != null);
        return answer;
    }

    // a stored last_request sends newer_than: only newer places come, deleted ones go, older stored ones stay
    @Test
    public void syncAsksOnlyForNewerPlaces() throws Exception
    {
        save("p0", "p9");
        prefs().edit().putLong("last_request", 1735689600000L).commit(); // 2025-01-01 00:00:00 UTC
        Object[] answer = sync();
        assertEquals(null, answer[0]);
        assertEquals(true, answer[1]);
        List<String> uids = new ArrayList<>();
        ContactCache.getInstance().users.forEach(p -> uids.add(p.uid));
        assertEquals(Arrays.asList("p7", "p3", "p0"), uids);
        assertTrue(prefs().getLong("last_request", 0) > 1735689600000L);
        assertEquals(Locale.getDefault().getLanguage(), prefs().getString("locale", null));
        waitFor("the icons", () -> place("p3").image != null && place("p7").image != null);
    }

    // places stored in another language are thrown away
    @Test
    public void changedLocaleClearsTheCache() throws Exception
    {
        save("p0");
        prefs().edit().putString("locale", "xx").putLong("last_request", 1L).commit();
        final Object[] answer = new Object[2];
        ContactCache.getInstance().loadDatabase(app, (message, result) -> {
            answer[0] = message;
            answer[1] = result;
        });
        waitFor("the load", () -> answer[1] != null);
        assertEquals(app.getString(R.string.db_cacheCleared), answer[0]);
        assertEquals(ContactCache.DbResult.DB_RESET, answer[1]);
        assertTrue(DatabaseHelper.getInstance(app).search(null).isEmpty());
        assertFalse(prefs().contains("last_request"));
    }

    // the gateway's error text (success:false), or the connector's when it can't be reached
    @Test
    public void gatewayErrorsFailTheSync() throws Exception
    {
        pointConnectorAt(baseUrl.replace("cuorenostro", "wrong"));
        assertEquals(Arrays.asList("Unknown request: GET /app/wrong/gateway.php", false), Arrays.asList(sync()).subList(0, 2));
        pointConnectorAt("http://127.0.0.1:1");
        assertEquals(Arrays.asList(app.getString(R.string.connector_requestError), false), Arrays.asList(sync()).subList(0, 2));
    }

    // an answer that isn't JSON, and a file the server doesn't have
    @Test
    public void connectorReportsBadAnswers() throws Exception
    {
        final String[] error = new String[2];
        ApiConnector.getInstance().request(app, ApiConnector.HttpMethod.GET, "images/red.png", new HashMap<>(),
                (message, json) -> error[0] = json == null ? message : "JSON");
        waitFor("the request", () -> error[0] != null);
        assertEquals(app.getString(R.string.connector_noJson), error[0]);

        String url = app.getPackageManager().getApplicationInfo(app.getPackageName(), 128).metaData
                .getString("net.melronex.appcore.BaseUrl") + "/images/nothere.png";
        ApiConnector.getInstance().download(app, url, null, new ApiConnector.DownloadCallback()
        {
            public void onStart()
            {
            }

            public void onComplete(String message, String path)
            {
                error[1] = path == null ? message : path;
            }
        });
        waitFor("the download", () -> error[1] != null);
        assertEquals(app.getString(R.string.connector_fileDownloadError, "Not found: nothere.png"), error[1]);
    }
}
