/*
 * Applies one server sync message to the device's contacts on a background thread, under a
 * dedicated contacts account. doInBackground reads the message flags, may wipe the account's
 * contacts, stores the company details through MyPreferences, and then for each contact removes
 * its previous copy found by website value, optionally strips matching numbers and emails from
 * other contacts, and inserts a fresh raw contact. Progress and outcome reach the optional
 * SyncInfoListener through onPreExecute, onProgressUpdate and onPostExecute on the UI thread.
 */
package pt.garnelia.contact.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import pt.garnelia.contact.application.AppController;
import pt.garnelia.contact.listener.SyncInfoListener;
import pt.garnelia.contact.model.Contact;
import pt.garnelia.contact.model.ContactInfo;
import pt.garnelia.contact.model.PersonalInfo;
import pt.garnelia.contact.model.SyncProgress;

public class SyncInfo extends AsyncTask<JSONObject, SyncProgress,Boolean> {

    /**
     * Together these identify the raw contacts this class writes; deleteAllContatcs and
     * deleteContactByRawContactID filter on both values.
     */
    public static final String IT_MANAGER_ACCOUNT_TYPE = "pt.it_manager.contacts";
    public static final String IT_MANAGER_ACCOUNT_NAME = "IT Manager";

    private Context context;
    private SyncInfoListener listener;

    public SyncInfo(Context context,SyncInfoListener listener) {

        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(JSONObject... params) {
        // The result is true only when the message marks the company active and every JSON read
        // succeeds; an inactive company or a JSONException gives false.
        boolean result = true;
        // Read once per run, so a change to the setting mid-sync applies from the next run.
        boolean deleteDuplicated = AppController.getmInstance().getMyPreferences().isDeleteDuplicatedContacts();
        try {
            // Only the first parameter is processed; a missing change_company or ativo key throws
            // JSONException and ends the run with false.
            JSONObject jsonObject = params[0];
            Log.d("SyncInfo","Message: "+jsonObject);

            boolean deletedAll =false;
            // A company change wipes every raw contact of this account first, and deletedAll keeps
            // the inactive branch from wiping again.
            if(jsonObject.getString("change_company").equals("1")){
                publishProgress(SyncProgress.operationCompanyInfoChanged());
                deletedAll = true;
                int qtdDelted = deleteAllContatcs();
                Log.d("SyncInfo","deletedAll: "+qtdDelted);
            }

            if(jsonObject.getString("ativo").equals("1")) {
                JSONObject jsobjectEmpresa = jsonObject.optJSONObject("empresa");
                PersonalInfo myPersonalInfo = AppController.getmInstance().getMyPreferences().getPersonalInfo();
                // The previously stored last-update value, or empty when no details are stored, is
                // passed to the parser with the company object.
                PersonalInfo personalInfo = JSONParser.parseLicence(jsobjectEmpresa, myPersonalInfo!=null?myPersonalInfo.getLastUpdate():"");
                // Stored before contacts are processed so the reload that follows reads the new
                // details; a null result clears them and the active flag.
                AppController.getmInstance().getMyPreferences().setPersonalInfo(personalInfo);
                publishProgress(SyncProgress.operationLoadPersonalInfo());

                JSONObject contactsJSON = jsonObject.optJSONObject("contacts");
                if(contactsJSON != null) {

                    Iterator<String> iterator = contactsJSON.keys();
                    // total comes from the company object, not from the number of keys, so the
                    // percentage rests on the server's count.
                    int total = jsobjectEmpresa.getInt("total");
                    int cont =0;
                    while (iterator.hasNext()) {
                        JSONObject contactJSON = contactsJSON.getJSONObject(iterator.next());
                        cont++;
                        Log.d("SYNC", "doInBackground: "+cont);
                        // Integer percentage: with total 8, the third contact reports 3*100/8 =
                        // 37.
                        publishProgress(SyncProgress.operationProgressChanged(cont*100/total,true));
                        ContactInfo info = JSONParser.parseContactInfo(contactJSON);

                        // A row whose DATA1 equals this website is taken as the earlier copy, and
                        // its raw contact is deleted so an edited contact is replaced rather than
                        // added twice.
                        int rawId = this.getContactRawIDByWebsite(info.getWebsite());

                        if(rawId!=-1) {
                            deleteContactByRawContactID(rawId);
                        }

                        // Runs before the insert, so the new contact's own rows are not removed.
                        if(deleteDuplicated)
                            findDuplicatesAndDelete(info);

                        // An inactive contact is only removed here, never recreated.
                        if(info.isAtivo())
                            this.createContactInfo(info);
                    }
                }
            }
            else{
                // Clearing the NIF also clears the stored details and active flag, and the
                // listener is then told to reload them.
                AppController.getmInstance().getMyPreferences().setCompanyNif("");
                publishProgress(SyncProgress.operationLoadPersonalInfo());
                if(!deletedAll)
                    Log.d("SyncInfo","deletedAll: "+deleteAllContatcs());
                result =false;
            }
        } catch (JSONException e) {
            result = false;
            e.printStackTrace();
            Log.d("SyncInfo","Error: "+ e.getLocalizedMessage() );
        }
        return result;
    }

    private void deleteContactByRawContactID(int rawID){
        // All three conditions must match, so a raw ID from another account deletes nothing.
        int deleted = context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " +
                        ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND " +
                        ContactsContract.RawContacts._ID + " = ?",
                new String[]{IT_MANAGER_ACCOUNT_TYPE, IT_MANAGER_ACCOUNT_NAME, rawID+""});

        Log.d("DELETE", "deleteContactByRawContactID: "+deleted);
    }
    /**
     * Deletes data rows anywhere on the device holding this phone number or email and returns the
     * count; any other type deletes nothing and returns 0.
     */
    private int deleteContactInfoFromPhone(Contact contact){
        Uri queryUri = null;
        String WHERE = null;
        String[] WHERE_PARAMS =null;
        int rows = 0;

        if(Contact.TYPE_TELEFONE.contains(contact.getType())){
            queryUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            // Phones match on the last nine characters of data1 after stripping spaces, '+' and
            // '-': '+351 912-345-678' becomes 351912345678, then 912345678; the second form turns
            // '+' into '00' and here ends in the same nine characters.
            WHERE =  "substr(replace(replace(replace(data1,' ',''),'+',''),'-',''),-9) = ?" +
                    "OR substr(replace(replace(replace(data1,' ',''),'+','00'),'-',''),-9) = ?";
            // The incoming number gets the same two strippings before Utils.myNumberString, one
            // per column form.
            WHERE_PARAMS = new String[]{Utils.myNumberString(contact.getContactNumber().replace(" ","").replace("+","").replace("-","")),
                    Utils.myNumberString(contact.getContactNumber().replace(" ","").replace("+","00").replace("-",""))};

        }
        else if(Contact.TYPE_EMAIL.contains(contact.getType())){
            queryUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
            WHERE = ContactsContract.CommonDataKinds.Email.DATA+" = ?";
            WHERE_PARAMS = new String[]{contact.getContactNumber()};
        }

        if(queryUri!=null){
            try {
                // queryUri only decides whether a delete runs; the delete itself targets the Data
                // table with the chosen clause, and a failure is logged and counts as zero rows.
                rows = context.getApplicationContext().getContentResolver().delete(ContactsContract.Data.CONTENT_URI, WHERE, WHERE_PARAMS);
                if (rows > 0) {
                    Log.d("DELETED", contact.getContactNumber()+"|" + rows);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
       return rows;
    }

    @Override
    protected void onProgressUpdate(SyncProgress... values) {
        // Only the first value of each publish is read.
        if(listener!=null) {
            // Other operations are ignored. This runs on the UI thread.
            switch (values[0].getOperation()) {
                case SyncProgress.OPERATION_PROGRESS_UPDATE:
                    listener.progressUpdate(values[0].getProgress(), values[0].isActive());
                    break;
                case SyncProgress.OPERATION_COMPANY_CHANGE:
                    listener.infoCompanyChanged();
                    break;
                case SyncProgress.OPERATION_LOAD_PERSONAL_INFO:
                    listener.reloadPersonalInfo();
                    break;

            }
        }
    }

    @Override
    protected void onPreExecute() {
        if(listener != null){
            listener.syncStarted();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        if(listener != null){
            listener.syncEnded(result);
        }
    }


    private int deleteAllContatcs(){
        // Returns how many raw contacts of this account were removed; callers only log the count.
        return context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " +
                        ContactsContract.RawContacts.ACCOUNT_NAME + " = ?",
                new String[]{IT_MANAGER_ACCOUNT_TYPE, IT_MANAGER_ACCOUNT_NAME});
    }

    /**
     * Searches DATA1 of every data row in any account and returns the first match's raw contact
     * ID, or -1 when none matches.
     */
    private int getContactRawIDByWebsite(String website){
        int rawID = -1;
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                ContactsContract.Data.DATA1 + " = ?",
                new String[]{website},
                null
        );
        if (cursor.moveToFirst()) {

            rawID = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.Entity.RAW_CONTACT_ID));
        }
        cursor.close();
        return rawID;
    }

    private int deleteContactByLookUpKey(String lookupKey){
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        return context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Scans every contact on the device, not only this account's, and deletes each with neither a
     * phone number nor an email; emails are queried only when HAS_PHONE_NUMBER is not 1.
     */
    private void deleteAllEmptyContacts(){
        Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
        };
        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC ";

        Cursor cur = context.getContentResolver().query( contactUri, projection, null, null, sortOrder);
        try{
            while(cur.moveToNext()) {
                Long id = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));
                boolean hasPhone = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) == 1;
                boolean hasEmail = false;
                if(!hasPhone){
                    Cursor emails = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{ id+""},
                            null,
                            null);
                    hasEmail = emails.getCount() > 0;
                    emails.close();
                }

                if(!hasPhone && !hasEmail){
                    // Deleting through the lookup URI removes the whole aggregated contact with
                    // all its raw contacts.
                    deleteContactByLookUpKey(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                }
            }
        }finally{
            cur.close();
        }
    }

    /**
     * Removes each phone and email of the incoming contact from the device, then deletes contacts
     * left empty, but only if at least one row was deleted.
     */
    private void findDuplicatesAndDelete(ContactInfo info){
        Log.d("DUplicado","findDuplicatesAndDelete: "+info.getNome());
        int totalRow = 0;
        for(Contact contact:info.getContacts()){
            totalRow+=deleteContactInfoFromPhone(contact);
        }
        if(totalRow>0)
            deleteAllEmptyContacts();
    }

    /**
     * Matches on title alone across all accounts and returns the first group's ID, or -1 when no
     * row or no cursor comes back.
     */
    private long getExistGroup( ContentResolver resolver, String title) {

        long groupId = -1;
        String[] GROUP_PROJECTION = new String[]{
                ContactsContract.Groups._ID
        };
        String selection = ContactsContract.Groups.TITLE + "=?";
        Cursor cursor = resolver.query( ContactsContract.Groups.CONTENT_URI,
                GROUP_PROJECTION,
                selection,
                new String[]{title},
                null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            groupId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
        }
        if (cursor != null) {
            cursor.close();
        }
        return groupId;

    }

    private long insertGroup(ContentResolver resolver, String accountName) {

        ContentValues groupValues = new ContentValues();
        groupValues.put(ContactsContract.Groups.TITLE, accountName);
        // The group gets only a title and no account; parseId reads the new row ID from the
        // returned URI.
        return ContentUris.parseId(resolver.insert(ContactsContract.Groups.CONTENT_URI, groupValues));

    }

    private void createContactInfo(ContactInfo info){

        ContentResolver resolver = context.getContentResolver();
        // Looked up or created for each contact, so all of them join one group titled with the
        // account name.
        long existGroupId = getExistGroup(resolver,IT_MANAGER_ACCOUNT_NAME);
        if(existGroupId==-1){
            existGroupId = insertGroup(resolver,IT_MANAGER_ACCOUNT_NAME);
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Operation 0 creates the raw contact and every later insert back-references its ID
        // through index 0, so it must stay first.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, IT_MANAGER_ACCOUNT_TYPE)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, IT_MANAGER_ACCOUNT_NAME)
                .build());


        //Name
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, info.getNome())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, info.getUltimonome())
                        .build());

        //Cellulars e Email
        boolean  atLeast1 = false;
        for(Contact contact:info.getContacts())
            if(contact.isAtivoContact() ){
                // TYPE 0 is the custom type, so the label from the contact's type resource is what
                // is shown.
                if(Contact.TYPE_TELEFONE.contains(contact.getType())) {
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getContactNumber())
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 0)
                            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, context.getString(contact.getTypeNameResourceId()))
                            .build());
                    atLeast1 = true;
                }
                else if(Contact.TYPE_EMAIL.contains(contact.getType())){
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, contact.getContactNumber())
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, 0)
                            .withValue(ContactsContract.CommonDataKinds.Email.LABEL, context.getString(contact.getTypeNameResourceId()))
                            ;
                    // Yield points let the provider commit a long batch in several transactions,
                    // so the batch is not atomic across them.
                    builder.withYieldAllowed(true);
                    operations.add(builder.build());
                    atLeast1 = true;
                }
            }

        // Without an active phone or email nothing is applied and no raw contact is created,
        // though the group may already exist.
        if(atLeast1){
            // Cargo and department contact.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE,info.getFuncao())
                    .withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT,info.getDepartamento())
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,info.getEmpresa())
                    .build());
            //Web
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Website.URL, info.getWebsite())
                    .build());
            //Group
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, existGroupId)
                    .build());

            try {
                // Runs as one batch; a failure is only logged, leaving the contact missing while
                // the sync still reports success.
                context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }
}
