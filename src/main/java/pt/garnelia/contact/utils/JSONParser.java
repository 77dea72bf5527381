/*
 * Turns server JSON into model objects. Every field is read with getString, so any missing key
 * throws JSONException to the caller instead of yielding a default. Flag fields count as true only
 * when their text is exactly "1".
 */
package pt.garnelia.contact.utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import pt.garnelia.contact.model.Contact;
import pt.garnelia.contact.model.ContactInfo;
import pt.garnelia.contact.model.PersonalInfo;

public class JSONParser {
    /**
     * Returns null for a null object; otherwise it maps ID, nome, empresa, departamento and funcao
     * into PersonalInfo, using dataOrigem as the last-update value and an empty notification
     * token.
     */
    public static PersonalInfo parseLicence(JSONObject licence, String dataOrigem) throws JSONException {
        return (licence != null) ? new PersonalInfo(dataOrigem,
                licence.getString("ID"),
                licence.getString("nome"),
                licence.getString("empresa"),
                licence.getString("departamento"),
                licence.getString("funcao"),
                "") : null;
    }

    public static ContactInfo parseContactInfo(JSONObject contactInfo) throws JSONException {
        // contacts must be a JSON object keyed by some id, not an array; the keys themselves are
        // ignored, each value is parsed, and the list follows the order keys() yields.
        ArrayList<Contact> contacts = new ArrayList<>();
        JSONObject contactsObject = contactInfo.getJSONObject("contacts");

        for (Iterator<String> it = contactsObject.keys(); it.hasNext(); ) {
            String key = it.next();
            Contact contact = parseContact(contactsObject.getJSONObject(key));
            if(contact!=null)
                contacts.add(contact);
        }

        // getString turns a number into text, so ativo given as 1 or "1" yields true, while "true"
        // or "0" yields false.
        return new ContactInfo(contactInfo.getString("id"),
                contactInfo.getString("numero_funcionario"),
                contactInfo.getString("empresa"),
                contactInfo.getString("departamento"),
                contactInfo.getString("funcao"),
                contactInfo.getString("mail"),
                contactInfo.getString("nome"),
                contactInfo.getString("ultimonome"),
                contactInfo.getString("Website"),
                contactInfo.getString("ativo").equals("1"),
                contacts,
                contactInfo.getString("delete"),
                contactInfo.getString("block"));
    }

    /**
     * Same rule for ativo_contact: only the text "1" marks the entry active.
     */
    private static Contact parseContact(JSONObject contactObject) throws JSONException {
        return new Contact(contactObject.getString("id"),
                contactObject.getString("type"),
                contactObject.getString("type_name"),
                contactObject.getString("contact_name"),
                contactObject.getString("contact_number"),
                contactObject.getString("ativo_contact").equals("1"));
    }
}
