/*
 * Immutable value for one contact entry of a person, as parsed from the server, with its type code
 * mapped to a display label resource.
 */
package pt.garnelia.contact.model;

import pt.garnelia.contact.R;

public class Contact{
    /**
     * Phone type codes grouped into one comma-separated string; type 4 is kept apart in
     * TYPE_EMAIL.
     */
    public final static String TYPE_TELEFONE = "1,5,6,7,8";
    public final static String TYPE_EMAIL = "4";

    private String id;
    private String type;
    private String typeName;
    private String contactName;
    private String contactNumber;
    private boolean ativoContact;

    public Contact(String id, String type, String typeName, String contactName, String contactNumber, boolean ativoContact) {
        this.id = id;
        this.type = type;
        this.typeName = typeName;
        this.contactName = contactName;
        this.contactNumber = contactNumber;
        this.ativoContact = ativoContact;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getTypeNameResourceId() {
        // Any code not listed, including "5", falls through to the telemovel label; a null type
        // throws NullPointerException, because a switch on a String does.
        switch (type){
            case "1": return R.string.telefone;
            case "6": return R.string.extensao_telefone;
            case "8": return R.string.fax;
            case "7": return R.string.extensao_telemovel;
            case "4": return R.string.email;
            default: return R.string.telemovel;
        }
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public boolean isAtivoContact() {
        return ativoContact;
    }
}
