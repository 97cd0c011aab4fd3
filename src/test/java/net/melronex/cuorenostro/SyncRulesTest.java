/*
 * Tests the rules for syncing with the server and for ApiConnector's requests and downloads,
 * against GatewayServer and against failures made on purpose: an unreachable address and a raw
 * socket that cuts a chunked reply. Each test seeds the database or preferences directly, triggers
 * ContactCache or ApiConnector, and polls with waitFor until a callback has written into a
 * captured array. The state shared across calls is the "database" preferences (last_request,
 * locale) and the DatabaseHelper, ContactCache and ApiConnector singletons. One test replaces the
 * AsyncTask executor to force an order of downloads, and another counts descriptors through
 * /proc/self/fd, which exists only on Linux.
 */
package net.melronex.cuorenostro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import net.melronex.appcore.cache.ApiConnector;
import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.data.database.DatabaseHelper;
import net.melronex.cuorenostro.data.model.Category;
import net.melronex.cuorenostro.data.model.Place;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncRulesTest extends AppTestBase
{
    private SharedPreferences prefs()
    {
        return app.getSharedPreferences("database", Context.MODE_PRIVATE);
    }

    /**
     * Stores minimal places (uid, a name and an old last_modified) straight into the database,
     * bypassing the server, so a sync has stored places to keep or drop.
     */
    private void save(String... uids) throws Exception
    {
        ArrayList<Place> places = new ArrayList<>();
        for (String uid : uids) {
            // The JSON uses single quotes and unquoted keys, which org.json's lenient parser
            // accepts.
            places.add(Place.fromJson(new JSONObject("{uid:'" + uid + "',name:'Zeta " + uid + "',last_modified:'2020-01-01 00:00:00'}")));
        }
        DatabaseHelper.getInstance(app).savePlaces(places, null);
    }

    /** Syncs as HomeActivity does for a stored database; gives the callback's message and result. */
    private Object[] sync()
    {
        // Three slots: the message, the ok flag, and a marker set on every call, so a null message
        // still ends the wait.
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
        // A successful sync reports no message.
        assertEquals(null, answer[0]);
        assertEquals(true, answer[1]);
        List<String> uids = new ArrayList<>();
        ContactCache.getInstance().users.forEach(p -> uids.add(p.uid));
        // Stored p0 stays, stored p9 is gone, and p7 and p3 come from the server; the order is
        // asserted exactly, so a change in ContactCache's ordering fails here.
        assertEquals(Arrays.asList("p7", "p3", "p0"), uids);
        // last_request moves past the stored value once the sync has succeeded.
        assertTrue(prefs().getLong("last_request", 0) > 1735689600000L);
        assertEquals(Locale.getDefault().getLanguage(), prefs().getString("locale", null));
        // Icons arrive after the callback, so they are waited for separately.
        waitFor("the icons", () -> place("p3").image != null && place("p7").image != null);
    }

    // places stored in another language are thrown away
    @Test
    public void changedLocaleClearsTheCache() throws Exception
    {
        save("p0");
        // A stored locale that differs from the current one forces the reset; last_request is set
        // so its removal can be seen.
        prefs().edit().putString("locale", "xx").putLong("last_request", 1L).commit();
        final Object[] answer = new Object[2];
        ContactCache.getInstance().loadDatabase(app, (message, result) -> {
            answer[0] = message;
            answer[1] = result;
        });
        waitFor("the load", () -> answer[1] != null);
        assertEquals(app.getString(R.string.db_cacheCleared), answer[0]);
        assertEquals(ContactCache.DbResult.DB_RESET, answer[1]);
        // search(null) must come back empty, showing that the saved p0 was deleted.
        assertTrue(DatabaseHelper.getInstance(app).search(null).isEmpty());
        assertFalse(prefs().contains("last_request"));
    }

    // the gateway's error text (success:false), or the connector's when it can't be reached
    @Test
    public void gatewayErrorsFailTheSync() throws Exception
    {
        // Renaming the app path in baseUrl reaches the server at a path it doesn't serve, and its
        // error text becomes the sync message.
        pointConnectorAt(baseUrl.replace("cuorenostro", "wrong"));
        // subList(0, 2) drops the third slot, which only marks that the callback ran.
        assertEquals(Arrays.asList("Unknown request: GET /app/wrong/gateway.php", false), Arrays.asList(sync()).subList(0, 2));
        pointConnectorAt("http://127.0.0.1:1");
        assertEquals(Arrays.asList(app.getString(R.string.connector_requestError), false), Arrays.asList(sync()).subList(0, 2));
    }

    // an answer that isn't JSON, and a file the server doesn't have
    @Test
    public void connectorReportsBadAnswers() throws Exception
    {
        final String[] error = new String[1];
        // A PNG asked for as an API request gives a body that isn't JSON; the callback keeps the
        // message only when json is null, and otherwise stores "JSON" so the assert fails.
        ApiConnector.getInstance().request(app, ApiConnector.HttpMethod.GET, "images/red.png", new HashMap<>(),
                (message, json) -> error[0] = json == null ? message : "JSON");
        waitFor("the request", () -> error[0] != null);
        assertEquals(app.getString(R.string.connector_noJson), error[0]);

        String url = app.getPackageManager().getApplicationInfo(app.getPackageName(), 128).metaData
                .getString("net.melronex.appcore.BaseUrl") + "/images/nothere.png";
        final String[] downloaded = new String[1];
        // A file the server lacks is reported through the callback's message, carrying the
        // server's not-found text.
        ApiConnector.getInstance().download(app, url, null, keep(downloaded));
        waitFor("the download", () -> downloaded[0] != null);
        assertEquals(app.getString(R.string.connector_fileDownloadError, "Not found: nothere.png"), downloaded[0]);
    }

    /** A download callback that keeps the error, or else the result */
    private static ApiConnector.DownloadCallback keep(final String[] answer)
    {
        return new ApiConnector.DownloadCallback()
        {
            public void onStart()
            {
            }

            public void onComplete(String message, String result)
            {
                // The message takes precedence over the result, so one slot holds the error on
                // failure and the result on success.
                answer[0] = message != null ? message : result;
            }
        };
    }

    // downloadString hands on the text itself; a request answers on the main thread
    @Test
    public void connectorGivesTextAndAnswersOnTheMainThread()
    {
        final String[] text = new String[1];
        // downloadString's result is the body text itself, not a file path as with download.
        ApiConnector.getInstance().downloadString(app, baseUrl + "/gateway.php?cmd=category", null, keep(text));
        final Boolean[] onMain = new Boolean[1];
        HashMap<String, String> params = new HashMap<>();
        params.put("cmd", "category");
        ApiConnector.getInstance().request(app, ApiConnector.HttpMethod.GET, "gateway.php", params,
                (message, json) -> onMain[0] = Looper.myLooper() == Looper.getMainLooper());
        waitFor("the answers", () -> text[0] != null && onMain[0] != null);
        assertTrue(text[0], text[0].startsWith("{") && text[0].contains("Defibrillatori"));
        assertTrue(onMain[0]);
    }

    // a download cut midway leaves no file that would later pass for the cached copy
    @Test
    public void cutDownloadIsNotCached() throws Exception
    {
        // Port 0 takes any free port, and a backlog of 1 is enough for the single connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                // The request is read once, without parsing, only to consume it before replying.
                socket.getInputStream().read(new byte[4096]);
                OutputStream out = socket.getOutputStream();
                // A chunked 200 with one 10-byte chunk (size a = 10) and no closing zero chunk;
                // closing the socket then cuts the body midway.
                out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes("UTF-8"));
                out.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/cut.png";
        final String[] answer = new String[1];
        ApiConnector.getInstance().download(app, url, null, keep(answer));
        waitFor("the download", () -> answer[0] != null);
        server.close();
        assertEquals(app.getString(R.string.connector_fileDownloadError, url), answer[0]);
        // The 10 bytes received must not remain where isCached would take them for a finished
        // copy.
        assertFalse(ApiConnector.getInstance().isCached(app, url, null));
    }

    // the load answers when the last place needs no icon and the category's icon came before the load waits
    @Test
    public void loadAnswersAfterTheLastDownloadWhateverItsOrder() throws Exception
    {
        // Place a has an icon to download and b has none, so b, the last place, starts no download
        // of its own.
        DatabaseHelper.getInstance(app).savePlaces(new ArrayList<>(Arrays.asList(
                Place.fromJson(new JSONObject("{uid:'a',name:'Alfa',last_modified:'2020-01-01 00:00:00',icon_url:'" + baseUrl + "/images/red.png'}")),
                Place.fromJson(new JSONObject("{uid:'b',name:'Beta',last_modified:'2020-01-01 00:00:00'}")))), null);
        DatabaseHelper.getInstance(app).saveCategories(new ArrayList<>(Arrays.asList(Category.fromJson(
                new JSONObject("{uid:'1',name:'Uno',last_modified:'2020-01-01 00:00:00',icon_url:'" + baseUrl + "/images/blue.png',image_url:''}")))), null);
        // the place's download is held; the category's runs and is answered before the loader goes on
        List<Runnable> held = new ArrayList<>();
        // The executor runs on the loader's thread, which is recorded so the test can later see it
        // waiting.
        Thread[] loader = new Thread[1];
        Semaphore answered = new Semaphore(0);
        Semaphore goOn = new Semaphore(0);
        // The first task (the place's icon) is held; the next runs at once, signals answered, then
        // blocks until goOn, so the test decides when the loader continues.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            loader[0] = Thread.currentThread();
            if (held.isEmpty()) {
                held.add(task);
                return;
            }
            task.run();
            answered.release();
            goOn.acquireUninterruptibly();
        });
        final Object[] answer = new Object[1];
        ContactCache.getInstance().loadDatabase(app, (message, result) -> answer[0] = result);
        // Returns once the category's download has run on the loader thread.
        answered.acquire();
        // Delivers the category download's answer on the main thread while the loader is still
        // blocked, so it comes before the loader waits.
        shadowOf(Looper.getMainLooper()).idle();
        goOn.release();
        // Polls the loader's stack until it sits in Object.wait, so the held download can finish
        // only after the loader has started waiting.
        waitFor("the loader waiting", () -> Arrays.stream(loader[0].getStackTrace())
                .anyMatch(frame -> frame.getClassName().equals("java.lang.Object") && frame.getMethodName().startsWith("wait")));
        // Running the held task now makes the place's download the last answer, arriving after the
        // wait began.
        held.get(0).run();
        waitFor("the load", () -> answer[0] != null);
        assertEquals(ContactCache.DbResult.DB_OK, answer[0]);
        assertNotNull(place("a").image);
    }

    /** How many files this process holds open */
    private static int openFiles()
    {
        // Each entry in /proc/self/fd is one open descriptor of this process.
        return new File("/proc/self/fd").list().length;
    }

    // icons are read without leaving their files open
    @Test
    public void iconsAreReadWithoutLeavingFilesOpen()
    {
        final String[] file = new String[1];
        ApiConnector.getInstance().download(app, baseUrl + "/images/red.png", null, keep(file));
        waitFor("the icon", () -> file[0] != null);
        int before = openFiles();
        // 100 reads against a margin of 50: a descriptor leaked per read fails, while a few opened
        // meanwhile for other reasons are tolerated.
        for (int i = 0; i < 100; i++) {
            assertNotNull(ContactCache.getInstance().loadBitmapFromFile(app, file[0], 32));
        }
        assertTrue("files left open: " + (openFiles() - before), openFiles() - before < 50);
    }
}
