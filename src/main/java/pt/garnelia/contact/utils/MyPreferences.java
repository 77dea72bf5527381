/*
 * Persists the app's device state in one SharedPreferences file: an activation flag, the employee
 * and company details that make up a PersonalInfo, a duplicate-deletion setting, a notification
 * token and a company NIF. Typed getters and setters wrap four static helpers over a shared
 * handle, and the ACTIVE flag decides whether the stored details are read back at all. Storing a
 * NIF also wipes the stored personal details.
 */
package pt.garnelia.contact.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import pt.garnelia.contact.model.PersonalInfo;

public class MyPreferences {

    public static final String ACTIVE= "ACTIVE";
    public static final String LAST_UPDATE= "LAST_UPDATE";
    public static final String EMPLOYEE_NUMBER= "EMPLOYEE_NUMBER";
    public static final String EMPLOYEE_NAME= "EMPLOYEE_NAME";
    public static final String COMPANY_NAME= "COMPANY_NAME";
    public static final String FUNCTION = "FUNCTION";
    public static final String DEPARTMENT = "DEPARTMENT";
    public static final String DELETE_DUPLICATED_CONTACTS = "DELETE_DUPLICATED_CONTACTS";
    public static final String NOTIFICATION_TOKEN = "NOTIFICATION_TOKEN";
    public static final String COMPANY_NIF = "COMPANY_NIF";
    /**
     * Static, so every instance shares the handle set by the most recently built one; the static
     * helpers need at least one MyPreferences to have been constructed first.
     */
    private static SharedPreferences garneLia;

    public MyPreferences(Context context){
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        garneLia = context.getSharedPreferences("pt.it_manager.preferences", 0);
    }

    private static String getString(String key){
        // A missing key reads as the empty string, so unset and cleared look the same.
        return garneLia.getString(key,"");
    }

    private static void setString(String key,String value){
        // commit() writes synchronously before returning, so a read right after a set sees the new
        // value; setBoolean does the same.
        garneLia.edit().putString(key,value).commit();
    }

    private static boolean getBoolean(String key){
        return garneLia.getBoolean(key,false);
    }

    private static void setBoolean(String key,boolean value){
        garneLia.edit().putBoolean(key,value).commit();
    }


    public boolean isDeviceValid() {
        return getBoolean(ACTIVE);
    }

    public void setDeviceValid(boolean value) {
        setBoolean(ACTIVE,value);
    }


    public void updateLastUpdateInfo(GregorianCalendar lastUpdate){
        if(lastUpdate!=null) {
            // Stored as two-digit day, month, hour, minute and second with a four-digit year and
            // 24-hour time; null stores the empty string.
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            this.setString(LAST_UPDATE, format.format(lastUpdate.getTime()));
        }
        else
            this.setString(LAST_UPDATE, "");
    }

    /**
     * Null marks the device inactive and blanks every personal field, including the token;
     * otherwise the flag is set and each field is copied. COMPANY_NIF and
     * DELETE_DUPLICATED_CONTACTS are left alone either way.
     */
    public void setPersonalInfo(PersonalInfo personalInfo){
        if(personalInfo == null) {
            this.setDeviceValid(false);
            this.setString(LAST_UPDATE, "");
            this.setString(EMPLOYEE_NUMBER, "");
            this.setString(EMPLOYEE_NAME, "");
            this.setString(COMPANY_NAME, "");
            this.setString(DEPARTMENT, "");
            this.setString(FUNCTION, "");
            this.setString(NOTIFICATION_TOKEN, "");
        }
        else{
            this.setDeviceValid(true);
            this.setString(LAST_UPDATE, personalInfo.getLastUpdate());
            this.setString(EMPLOYEE_NUMBER, personalInfo.getEmployeeNumber());
            this.setString(EMPLOYEE_NAME, personalInfo.getEmployeeName());
            this.setString(COMPANY_NAME, personalInfo.getCompanyName());
            this.setString(DEPARTMENT, personalInfo.getDepartment());
            this.setString(FUNCTION, personalInfo.getFunction());
            this.setString(NOTIFICATION_TOKEN, personalInfo.getNotificationToken());
        }
    }

    /**
     * Returns null while ACTIVE is false, even if fields remain stored; when active, any unset
     * field comes back as the empty string.
     */
    public PersonalInfo getPersonalInfo(){
        return this.isDeviceValid() ? new PersonalInfo(this.getString(LAST_UPDATE),
                this.getString(EMPLOYEE_NUMBER), this.getString(EMPLOYEE_NAME), this.getString(COMPANY_NAME),
                this.getString(DEPARTMENT), this.getString(FUNCTION), this.getString(NOTIFICATION_TOKEN)) : null;
    }

    public boolean isDeleteDuplicatedContacts(){
        return getBoolean(DELETE_DUPLICATED_CONTACTS);
    }

    public void setDeleteDuplicatedContacts(boolean value){
        setBoolean(DELETE_DUPLICATED_CONTACTS,value);
    }

    public void setNotificationToken(String notificationToken){
        this.setString(NOTIFICATION_TOKEN, notificationToken);
    }

    public String getCompanyNif() {
        return getString(COMPANY_NIF);
    }

    public void setCompanyNif(String nif){
        // Followed by setPersonalInfo(null), so the device stays inactive with blank details until
        // a sync stores new ones.
        setString(COMPANY_NIF,nif);
        this.setPersonalInfo(null);
    }
}
