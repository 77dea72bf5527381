/*
 * Checks what the main screen shows and asks for at launch, and how its NIF dialog and
 * delete-duplicates checkbox respond, with the activity run under Robolectric through the Phone
 * helpers. Each test writes preferences first, because the activity reads them while it is
 * created. It then launches the activity, acts on views or dialogs, and idles the main looper so
 * posted work runs before the asserts. No test here reaches a server: the NIF tests stop at the
 * permission request that comes before a sync.
 */
package pt.garnelia.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pt.garnelia.contact.application.AppController;
import pt.garnelia.contact.model.PersonalInfo;
import pt.garnelia.contact.stubs.Phone;
import pt.garnelia.contact.utils.MyPreferences;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Preferences come from the application singleton, the same object the activity reads, so
     * values set here before launch decide what the activity shows.
     */
    private final MyPreferences prefs = AppController.getmInstance().getMyPreferences();

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Stores a nine-digit NIF and employee details. The tests expect the number and name fields
     * shown joined by one space in a single text view, and the first field shown as the last
     * update.
     */
    private void storeEmployee() {
        prefs.setCompanyNif("111111111");
        prefs.setPersonalInfo(new PersonalInfo("01-02-2026 10:00:00", "42", "Ana Silva", "Acme", "TI", "Analista", ""));
    }

    /**
     * A click only runs the button's listener. Idling the main looper afterwards lets whatever the
     * listener posts finish before the caller asserts.
     */
    private static void click(androidx.appcompat.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startWithNothingStoredShowsDeviceIdAndAsksForTheNif() {
        Phone.setDeviceId("device-1");
        MainActivity activity = Phone.launch();

        // Launch itself creates the one account of this type, even when no NIF is stored.
        assertEquals(1, AccountManager.get(activity).getAccountsByType("pt.it_manager.contacts").length);
        assertEquals("device-1", text(activity, R.id.deviceIDTextView));
        assertEquals("", text(activity, R.id.nifNumberTextView));
        // With no NIF stored, the NIF dialog opens by itself at launch.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.title_dialog), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void startWithStoredInfoShowsItWithoutDialog() {
        storeEmployee();
        prefs.setDeleteDuplicatedContacts(true);
        MainActivity activity = Phone.launch();

        assertEquals("111111111", text(activity, R.id.nifNumberTextView));
        assertEquals("42 Ana Silva", text(activity, R.id.numberNameTextView));
        assertEquals("Acme", text(activity, R.id.companyTextView));
        assertEquals("TI", text(activity, R.id.departmentTextView));
        assertEquals("Analista", text(activity, R.id.functionTextView));
        assertEquals("01-02-2026 10:00:00", text(activity, R.id.lastUpdateTextView));
        assertTrue(((CheckBox) activity.findViewById(R.id.emptyCheckBox)).isChecked());
        // Null means no dialog was created at all during launch, not just that none was left open.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void nifDialogConfirmsNineDigitsAndStartsTheSync() {
        storeEmployee();
        MainActivity activity = Phone.launch();
        // Eight digits keep the confirm button invisible. The next step types ten digits: the
        // button then shows, and only the first nine, 123456789, end up stored.
        AlertDialog dialog = Phone.typeNif(activity, "12345678");
        assertEquals(View.INVISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        ((EditText) shadowOf(dialog).getView()).setText("1234567890");
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming stores the new NIF, drops the stored personal info and blanks the employee
        // line before any sync runs. The sync itself waits on the contacts permissions requested
        // here.
        assertEquals("123456789", prefs.getCompanyNif());
        assertNull(prefs.getPersonalInfo());
        assertEquals("", text(activity, R.id.numberNameTextView));
        assertEquals("123456789", text(activity, R.id.nifNumberTextView));
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void nifDialogCancelOrOfflineStoresNothing() {
        storeEmployee();
        MainActivity activity = Phone.launch();
        AlertDialog dialog = Phone.typeNif(activity, "123456789");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // With no active network, the confirm button is still pressed, but the stored NIF and info
        // must stay as they were, the no-internet message must show and no permission may be
        // requested.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(Phone.enterNif(activity, "123456789"));

        assertEquals("111111111", prefs.getCompanyNif());
        assertEquals("42", prefs.getPersonalInfo().getEmployeeNumber());
        androidx.appcompat.app.AlertDialog noInternet = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(noInternet.isShowing());
        assertEquals(activity.getString(R.string.no_internet_connection),
                ((TextView) noInternet.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void deleteDuplicatesCheckboxAsksBeforeStoringOn() {
        storeEmployee();
        MainActivity activity = Phone.launch();
        CheckBox box = activity.findViewById(R.id.emptyCheckBox);

        // Turning the option on is stored only once the confirmation dialog's positive button is
        // pressed.
        box.performClick();
        click((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.isDeleteDuplicatedContacts());

        // Turning it off stores false at once, with no dialog.
        box.performClick();
        assertFalse(prefs.isDeleteDuplicatedContacts());

        // Answering no to the confirmation sets the box back to unchecked and leaves the
        // preference off.
        box.performClick();
        click((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(box.isChecked());
        assertFalse(prefs.isDeleteDuplicatedContacts());
    }
}
