/*
 * Holds the fields of a contact request and turns them into a JSON object with the same seven
 * keys; org.json's put with a null value removes the key, so a null field leaves its key out.
 */
package net.melronex.cuorenostro.data.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactForm {


    public String city, company, email, name, phone, subject, text;


    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("city", city);
            json.put("company", company);
            json.put("email", email);
            json.put("name", name);
            json.put("phone", phone);
            json.put("subject", subject);
            json.put("text", text);
        } catch (JSONException e) {
            Log.e(ContactForm.class.getName(), "Unable to create json object: " + e.toString(), e);
        }
        return json;
    }

}
