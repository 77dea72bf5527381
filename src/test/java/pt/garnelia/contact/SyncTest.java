/*
 * Runs whole syncs end to end: the app talks over HTTP to DirectoryServer, which answers from the
 * default directory file, and writes into the contacts provider registered for the contacts
 * authority. setUp reloads the directory, which also clears what the server recorded, then sets
 * the device id the directory authorises and launches the activity. Each test drives a sync
 * through firstSync or syncAgain. It then compares the Phone.contacts dump, one line per raw
 * contact, and the ids the server recorded. Syncs run on background threads, so the tests wait on
 * server records rather than on the activity.
 */
package pt.garnelia.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pt.garnelia.contact.application.AppController;
import pt.garnelia.contact.stubs.DirectoryServer;
import pt.garnelia.contact.stubs.PhoneContactsProvider;
import pt.garnelia.contact.utils.MyForeGroundService;
import pt.garnelia.contact.utils.MyPreferences;

import java.util.ArrayList;
import java.util.List;

import static pt.garnelia.contact.stubs.Phone.DEVICE_ID;
import static pt.garnelia.contact.stubs.Phone.answerPermissions;
import static pt.garnelia.contact.stubs.Phone.contacts;
import static pt.garnelia.contact.stubs.Phone.enterNif;
import static pt.garnelia.contact.stubs.Phone.launch;
import static pt.garnelia.contact.stubs.Phone.runServices;
import static pt.garnelia.contact.stubs.Phone.setDeviceId;
import static pt.garnelia.contact.stubs.Phone.until;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * NIF of the company that authorises DEVICE_ID in the default directory.
     */
    private static final String NIF = "500100200";
    /**
     * Website rows end in the employee's id, so each expected line appends its own id after this
     * prefix.
     */
    private static final String WEB = " | web: http://www.contacts-app.example/users.php?id=";
    /**
     * Expected dump lines, one per raw contact in insertion order: the account name, then that
     * contact's data rows in the order the app writes them. A phone row shows number and label,
     * and the organisation row shows company, department and function. DIOGO has no email row.
     */
    private static final String ANA = "IT Manager | name: Ana Silva | phone: +351 212 345 678 (Telefone)"
            + " | phone: 912 345 678 (Telemóvel) | email: ana.silva@garnelia.example (Email)"
            + " | org: Garnelia Demo, Lda / TI / Analista" + WEB + "1 | group: IT Manager\n";
    private static final String BRUNO = "IT Manager | name: Bruno Costa | phone: 2105 (Extensão telefone)"
            + " | phone: 7102 (Extensão telemóvel) | email: bruno.costa@garnelia.example (Email)"
            + " | org: Garnelia Demo, Lda / Comercial / Gestor de conta" + WEB + "2 | group: IT Manager\n";
    private static final String DIOGO = "IT Manager | name: Diogo Ramos | phone: +351 934-567-890 (Telemóvel)"
            + " | org: Garnelia Demo, Lda / Logística / Motorista" + WEB + "4 | group: IT Manager\n";

    private DirectoryServer server;
    private MainActivity activity;
    private MyPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = DirectoryServer.start(DirectoryServer.DEFAULT_FILE);
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        setDeviceId(DEVICE_ID);
        activity = launch();
        prefs = AppController.getmInstance().getMyPreferences();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Enters the NIF, grants the requested contacts permissions and runs the services the app
     * started. It then waits, for up to 30 seconds, until the server has recorded finish_sync for
     * this device.
     */
    private void firstSync(String nif) throws Exception {
        enterNif(activity, nif);
        answerPermissions(activity, true);
        runServices();
        until(() -> server.finishedIds.containsKey(DEVICE_ID));
    }

    private void syncAgain() throws Exception {
        // Clearing this first means a later wait on finishedIds sees this sync's finish_sync, not
        // the previous one's.
        server.finishedIds.clear();
        activity.findViewById(R.id.syncBtn).performClick();
        runServices();
    }

    @Test
    public void syncWritesActiveEmployeesAndReplacesThemNextTime() throws Exception {
        firstSync(NIF);

        assertEquals(ANA + BRUNO + DIOGO, contacts());
        assertEquals("1001 Ana Silva", text(R.id.numberNameTextView));
        assertEquals("Garnelia Demo, Lda", text(R.id.companyTextView));
        assertEquals(activity.getString(R.string.device_updated), text(R.id.textPercentage));
        assertTrue(activity.findViewById(R.id.syncBtn).isEnabled());
        assertTrue(prefs.getPersonalInfo().getLastUpdate().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // post_sync sends the ids already synced on the phone, which is none on a first sync.
        // finish_sync sends the ids now written, and the employee with id 3 is not among them.
        assertEquals("", server.postedIds.get(DEVICE_ID));
        assertEquals("1;2;4", server.finishedIds.get(DEVICE_ID));

        // Changes one employee's function, marks one deleted and one blocked, using both letter
        // cases. Only the first contact should remain, rewritten with the new function.
        server.employee(NIF, "1").put("function", "Coordenadora");
        server.employee(NIF, "2").put("delete", "s");
        server.employee(NIF, "4").put("block", "S");
        syncAgain();
        until(() -> server.finishedIds.containsKey(DEVICE_ID));

        assertEquals(ANA.replace("Analista", "Coordenadora"), contacts());
        // This time post_sync reports the three ids kept from the first sync.
        assertEquals("1;2;4", server.postedIds.get(DEVICE_ID));
    }

    /** The contacts provider stand-in, keeping each cursor that it hands out. */
    public static class CursorKeepingProvider extends PhoneContactsProvider {
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void syncClosesEveryCursorItOpens() throws Exception {
        // Registering this subclass replaces the provider from setUp for the same authority. This
        // test never calls the contacts dump, so every recorded cursor was opened by the app.
        CursorKeepingProvider provider = Robolectric.setupContentProvider(CursorKeepingProvider.class, ContactsContract.AUTHORITY);
        firstSync(NIF);

        // An empty list would let the all-closed check pass with nothing checked.
        assertFalse(provider.cursors.isEmpty());
        assertTrue(provider.cursors.stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void serviceRecreatedWithoutItsIntentSyncsTheStoredNif() {
        prefs.setCompanyNif(NIF);
        // A null intent is how the system restarts a service it killed, so the service has to take
        // the NIF from preferences.
        Robolectric.buildService(MyForeGroundService.class).create().get().onStartCommand(null, 0, 1);
        until(() -> server.finishedIds.containsKey(DEVICE_ID));

        assertEquals(NIF, server.finishedNif.get(DEVICE_ID));
    }

    @Test
    public void deviceNoLongerAuthorisedLosesNifInfoAndContacts() throws Exception {
        firstSync(NIF);
        // Removing the device from the company's devices makes get_contacts answer ativo "0" with
        // no contacts, which the app must treat as lost authorisation.
        server.company(NIF).getJSONObject("devices").remove(DEVICE_ID);
        syncAgain();

        assertEquals("", prefs.getCompanyNif());
        assertNull(prefs.getPersonalInfo());
        assertEquals("", contacts());
        assertEquals(activity.getString(R.string.invalid_nif), text(R.id.textPercentage));
        assertEquals(activity.getString(R.string.not_autorized), text(R.id.lastUpdateTextView));
    }

    @Test
    public void companyChangeWipesTheAccountFirst() throws Exception {
        firstSync(NIF);
        // The server answers change_company "1" because the last NIF this device finished with
        // differs. The dump then holds only the other company's single employee, so the first
        // company's contacts were gone before the new ones were written.
        enterNif(activity, "500100300");
        runServices();

        assertEquals("IT Manager | name: Eva Lopes | phone: +351 223 456 789 (Telefone)"
                + " | org: Outra Empresa, SA / Direção / Diretora" + WEB + "101 | group: IT Manager\n", contacts());
        assertEquals("2001 Eva Lopes", text(R.id.numberNameTextView));
    }

    @Test
    public void serverErrorEndsTheSyncWithControlsBack() throws Exception {
        // Every request now gets HTTP 500. The controls disabled during the sync must come back,
        // and nothing may be stored or written.
        server.failing = true;
        enterNif(activity, NIF);
        answerPermissions(activity, true);
        runServices();

        assertTrue(activity.findViewById(R.id.syncBtn).isEnabled());
        assertTrue(activity.findViewById(R.id.nifBox).isEnabled());
        assertTrue(activity.findViewById(R.id.emptyCheckBox).isEnabled());
        assertNull(prefs.getPersonalInfo());
        assertEquals("", contacts());
    }

    @Test
    public void refusedPermissionsStartNoSync() {
        enterNif(activity, NIF);
        answerPermissions(activity, false);
        // Refusing the permissions must leave no service start queued.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    /**
     * Inserts a raw contact under another account, with one data row per non-null value. Only the
     * given name, the number and the address are set, so the dump prints the unset family name and
     * labels as null.
     */
    private static void addOtherContact(String name, String phone, String email) {
        ContentResolver resolver = AppController.getmInstance().getContentResolver();
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_TYPE, "com.example.personal");
        raw.put(RawContacts.ACCOUNT_NAME, "Pessoal");
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
        String[][] rows = {{StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, name},
                {Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phone}, {Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email}};
        for (String[] row : rows) {
            if (row[2] != null) {
                ContentValues data = new ContentValues();
                data.put(Data.RAW_CONTACT_ID, id);
                data.put(Data.MIMETYPE, row[0]);
                data.put(row[1], row[2]);
                resolver.insert(Data.CONTENT_URI, data);
            }
        }
    }

    @Test
    public void deleteDuplicatesRemovesSyncedNumbersFromOtherContacts() throws Exception {
        // These numbers differ from the first employee's landline and mobile only in prefix (00351
        // or +351) and separators, yet the second sync treats them as the same numbers.
        addOtherContact("Ana", "+351 912 345 678", "ana@pessoal.example");
        addOtherContact("Escritório", "00351 212-345-678", null);
        String others = "Pessoal | name: Ana null | phone: +351 912 345 678 (null) | email: ana@pessoal.example (null)\n"
                + "Pessoal | name: Escritório null | phone: 00351 212-345-678 (null)\n";

        // With the option off, the other contacts are left as they were and listed before the
        // synced ones.
        firstSync(NIF);
        assertEquals(others + ANA + BRUNO + DIOGO, contacts());

        // With the option on, the matching phone row goes from the first contact. The second
        // contact, left with only a name, disappears altogether.
        prefs.setDeleteDuplicatedContacts(true);
        syncAgain();
        until(() -> server.finishedIds.containsKey(DEVICE_ID));
        assertEquals("Pessoal | name: Ana null | email: ana@pessoal.example (null)\n" + ANA + BRUNO + DIOGO, contacts());
    }
}
