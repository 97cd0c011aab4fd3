/*
 * Tests how places and categories are parsed from JSON and how they come back from the database
 * helper. Two helpers wrap a field fragment in braces, build a JSONObject and pass it to the
 * model's fromJson; REQUIRED holds the fields a valid record needs, so each case appends only what
 * it probes. The database tests write through savePlaces and saveCategories, whose second argument
 * lists uids to delete, and read back through search and loadCategories. Within a test the later
 * assertions depend on the earlier saves.
 */
package net.melronex.cuorenostro;

import android.graphics.Bitmap;

import net.melronex.cuorenostro.data.database.DatabaseHelper;
import net.melronex.cuorenostro.data.model.Category;
import net.melronex.cuorenostro.data.model.Place;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DataRulesTest extends AppTestBase
{
    /**
     * uid, name and last_modified; dropping any one of them makes Place.fromJson return null, as
     * placeFromJson checks.
     */
    private static final String REQUIRED = "uid:'a',name:'Alfa',last_modified:'2024-01-02 03:04:05'";

    private static Place json(String json) throws Exception
    {
        // The fragments use unquoted keys and single-quoted strings, which the lenient JSON parser
        // accepts.
        return Place.fromJson(new JSONObject("{" + json + "}"));
    }

    private static Category category(String json) throws Exception
    {
        return Category.fromJson(new JSONObject("{" + json + "}"));
    }

    /**
     * Keeps the list order, so comparing names also checks the order search returns.
     */
    private static List<String> names(List<Place> places)
    {
        List<String> names = new ArrayList<>();
        places.forEach(p -> names.add(p.name));
        return names;
    }

    // flags as booleans or ints, defaults, image_urls without empty strings, required fields
    @Test
    public void placeFromJson() throws Exception
    {
        // Flags come as true, 1 and 0 here and as 1, false and true in the next record, so each
        // flag is seen in both forms; the empty string in image_urls is dropped, leaving x and y.
        Place p = json(REQUIRED + ",function_heart:true,function_sos:1,is_sponsor:0,image_urls:['x','','y']");
        assertTrue(p.functionHeart && p.functionSos && !p.sponsor);
        assertEquals(Arrays.asList("x", "y"), p.imageUrls);
        // Fields not given fall back: address to the empty string, categoryId to null, latitude to
        // zero.
        assertEquals("", p.address);
        assertNull(p.categoryId);
        assertEquals(0, p.latitude, 0);
        // The parsed date is compared as milliseconds since the epoch, an absolute instant.
        assertEquals(1704164645000L, p.lastModified.getTime());
        p = json(REQUIRED + ",function_heart:1,function_sos:false,is_sponsor:true,image_urls:['','']");
        assertTrue(p.functionHeart && !p.functionSos && p.sponsor);
        // A list holding only empty strings becomes null, not an empty list.
        assertNull(p.imageUrls);
        assertNull(json("name:'Alfa',last_modified:'2024-01-02 03:04:05'"));
        assertNull(json("uid:'a',last_modified:'2024-01-02 03:04:05'"));
        assertNull(json("uid:'a',name:'Alfa',last_modified:null"));
    }

    // a place with its icon loaded can still be handed on serialized, without the icon
    @Test
    public void placeWithItsIconSerializes() throws Exception
    {
        Place p = json(REQUIRED);
        // Only writing is checked: the test passes if writeObject throws nothing while a Bitmap is
        // set on image.
        p.image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
        out.writeObject(p);
        out.close();
    }

    // is_shown as boolean or int, sorting_id default, a missing required field gives an empty Category
    @Test
    public void categoryFromJson() throws Exception
    {
        // Categories also need icon_url and image_url; an empty image_url still counts as given,
        // while a missing one, like a missing uid, yields a Category with null fields instead of
        // null.
        String required = REQUIRED + ",icon_url:'i',image_url:''";
        Category c = category(required + ",is_shown:1");
        assertTrue(c.shown);
        assertEquals("a", c.uid);
        // sorting_id not given is zero, and a missing is_shown reads as false.
        assertEquals(0, c.sortingId);
        assertTrue(category(required + ",is_shown:true").shown);
        assertFalse(category(required + ",is_shown:0").shown);
        assertFalse(category(required).shown);
        assertNull(category(REQUIRED + ",icon_url:'i'").iconUrl);
        assertNull(category("icon_url:'i',image_url:'',name:'Alfa',last_modified:'2024-01-02 03:04:05'").name);
    }

    // what is saved comes back whole; saving again replaces by uid; the given uids are deleted
    @Test
    public void databaseKeepsReplacesAndDeletes() throws Exception
    {
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        Place a = json(REQUIRED + ",function_heart:1,function_sos:0,is_sponsor:1,image_urls:['x','y'],"
                + "latitude:45.5,longitude:9.25,city:'Roma',text:'uno'");
        Place b = json("uid:'b',name:'Beta',last_modified:'2020-05-06 07:08:09',function_sos:1");
        // b is passed before a, yet search returns Alfa first, so the order comes from the query,
        // not from insertion.
        db.savePlaces(new ArrayList<>(Arrays.asList(b, a)), null);
        db.saveCategories(new ArrayList<>(Arrays.asList(category(REQUIRED + ",icon_url:'i',image_url:'m',is_shown:1,sorting_id:7"))), null);

        List<Place> saved = db.search(null);
        assertEquals(Arrays.asList("Alfa", "Beta"), names(saved));
        Place a2 = saved.get(0);
        Place b2 = saved.get(1);
        assertTrue(a2.functionHeart && !a2.functionSos && a2.sponsor);
        // b never set function_heart or is_sponsor, so both read back false, and its absent
        // image_urls reads back null rather than empty.
        assertTrue(!b2.functionHeart && b2.functionSos && !b2.sponsor);
        assertEquals(Arrays.asList("x", "y"), a2.imageUrls);
        assertNull(b2.imageUrls);
        // Dates must survive storage exactly, compared with the parsed originals.
        assertEquals(a.lastModified, a2.lastModified);
        assertEquals(b.lastModified, b2.lastModified);
        assertEquals(45.5, a2.latitude, 0);
        assertEquals(9.25, a2.longitude, 0);
        assertEquals("Roma", a2.city);
        assertEquals("uno", a2.text);
        Category c = db.loadCategories().get("a");
        assertTrue(c.shown);
        assertEquals(7, c.sortingId);
        assertEquals("i", c.iconUrl);
        assertEquals("m", c.imageUrl);
        assertEquals(a.lastModified, c.lastModified);

        // categories come back in their sorting order
        db.saveCategories(new ArrayList<>(Arrays.asList(category("uid:'b',name:'B',last_modified:'2024-01-02 03:04:05',icon_url:'',image_url:'',sorting_id:1"))), null);
        // Sorting id 1 for b against 7 for a puts b first though it was saved later; the key order
        // of the returned map carries the sort.
        assertEquals(Arrays.asList("b", "a"), new ArrayList<>(db.loadCategories().keySet()));

        a.name = "Gamma";
        // Saving a under its existing uid with a new name replaces the row, and listing b as a uid
        // to delete removes it in the same call.
        db.savePlaces(new ArrayList<>(Arrays.asList(a)), new ArrayList<>(Arrays.asList("b")));
        // An empty list to save with two uids to delete removes both categories.
        db.saveCategories(new ArrayList<>(), new ArrayList<>(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("Gamma"), names(db.search(null)));
        assertTrue(db.loadCategories().isEmpty());
    }

    // search matches any of the words (split at spaces, dots and commas) in name, text or subtitle
    @Test
    public void searchMatchesAnyWord() throws Exception
    {
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // Alfa matches only by text, Beta only by subtitle and Cuore only by name, so each query
        // shows which fields are searched.
        db.savePlaces(new ArrayList<>(Arrays.asList(json(REQUIRED + ",text:'Defibrillatore DAE'"),
                json("uid:'b',name:'Beta',last_modified:'2020-05-06 07:08:09',subtitle:'Punto SOS'"),
                json("uid:'c',name:'Cuore',last_modified:'2020-05-06 07:08:09'"))), null);
        assertEquals(Arrays.asList("Alfa", "Beta"), names(db.search("dae,sos")));
        // Leading, trailing and repeated separators give the same result as the plain query.
        assertEquals(Arrays.asList("Alfa", "Beta"), names(db.search(" dae,  sos ")));
        // A fragment inside a word matches, and case is ignored, since the query is lower case and
        // the name capitalised.
        assertEquals(Arrays.asList("Cuore"), names(db.search("uor")));
        // A word matching nothing does not block the others: zzz finds nothing while punto and
        // cuore each find a place.
        assertEquals(Arrays.asList("Beta", "Cuore"), names(db.search("zzz.punto cuore")));
        assertTrue(db.search("zzz").isEmpty());
    }
}
