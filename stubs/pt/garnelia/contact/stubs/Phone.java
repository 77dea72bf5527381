package pt.garnelia.contact.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import pt.garnelia.contact.MainActivity;
import pt.garnelia.contact.R;
import pt.garnelia.contact.application.AppController;

/**
 * Stand-in for the phone, not part of the app: it plays the phone's (and its user's) part under
 * Robolectric. The start (main) starts the directory server stand-in, registers the contacts
 * provider stand-in, sets a device id that the directory authorises, launches the app as the
 * launcher would and prints what the screen shows. Given a NIF (property nif), it enters it,
 * grants the contacts permissions, runs the services that the app starts and prints the screen,
 * the phone's contacts and what the server recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    public static final String DEVICE_ID = System.getProperty("device.id", "a1b2c3d4e5f60718");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        DirectoryServer server = DirectoryServer.start(System.getProperty("directory", DirectoryServer.DEFAULT_FILE));
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        setDeviceId(DEVICE_ID);
        MainActivity activity = launch();
        System.out.println(screen(activity));

        String nif = System.getProperty("nif", "");
        if (!nif.isEmpty()) {
            if (enterNif(activity, nif)) {
                answerPermissions(activity, true);
                runServices();
                if (AppController.getmInstance().getMyPreferences().getPersonalInfo() != null) {
                    until(() -> server.finishedIds.containsKey(DEVICE_ID));
                }
            }
            System.out.println(screen(activity));
            System.out.println("== phone's contacts\n" + contacts());
            System.out.println("== server\npost_sync: " + server.postedIds + "\nfinish_sync: " + server.finishedIds);
        }
    }

    /** The launcher starts the app's main screen. */
    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The phone's ANDROID_ID, which the app sends as its api_key. */
    public static void setDeviceId(String id) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** The user types the NIF into the NIF dialog, opened from the NIF box if closed. */
    public static AlertDialog typeNif(Activity activity, String nif) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            activity.findViewById(R.id.nifBox).performClick();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        ((EditText) shadowOf(dialog).getView()).setText(nif);
        return dialog;
    }

    /**
     * The user types the NIF and confirms, as a finger would: only when the app shows the confirm
     * button and it is enabled. Returns whether it was pressed.
     */
    public static boolean enterNif(Activity activity, String nif) {
        View confirm = typeNif(activity, nif).getButton(AlertDialog.BUTTON_POSITIVE);
        boolean pressed = confirm.isShown() && confirm.isEnabled() && confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return pressed;
    }

    /** The user answers the activity's last permission request. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Runs the services that the app started, as Android would: a start for a running service
     * goes to that instance. Returns once each has stopped itself.
     */
    public static void runServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        int startId = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null || !running.isEmpty()) {
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                if (!running.containsKey(name)) {
                    Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                    running.put(name, Robolectric.buildService(type, intent).create());
                }
                running.get(name).withIntent(intent).startCommand(0, ++startId);
                continue;
            }
            until(() -> running.values().stream().anyMatch(service -> shadowOf(service.get()).isStoppedBySelf()));
            running.values().removeIf(service -> {
                boolean stopped = shadowOf(service.get()).isStoppedBySelf();
                if (stopped) {
                    service.destroy();
                }
                return stopped;
            });
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as the phone does, until done holds; background work goes on meanwhile. */
    public static void until(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < deadline);
        throw new IllegalStateException("Timed out waiting for the app");
    }

    /** Every raw contact on the phone, one line each: its account name, then its data rows. */
    public static String contacts() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        StringBuilder out = new StringBuilder();
        try (Cursor raw = resolver.query(RawContacts.CONTENT_URI, null, null, null, RawContacts._ID)) {
            while (raw.moveToNext()) {
                out.append(raw.getString(raw.getColumnIndexOrThrow(RawContacts.ACCOUNT_NAME)));
                try (Cursor row = resolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + " = ?",
                        new String[]{raw.getString(raw.getColumnIndexOrThrow(RawContacts._ID))}, Data._ID)) {
                    while (row.moveToNext()) {
                        out.append(" | ").append(describe(resolver, row));
                    }
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    private static String describe(ContentResolver resolver, Cursor row) {
        String[] data = new String[6];
        for (int i = 1; i <= 5; i++) {
            data[i] = row.getString(row.getColumnIndexOrThrow("data" + i));
        }
        switch (row.getString(row.getColumnIndexOrThrow(Data.MIMETYPE))) {
            case StructuredName.CONTENT_ITEM_TYPE: return "name: " + data[2] + " " + data[3];
            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE: return "phone: " + data[1] + " (" + data[3] + ")";
            case Email.CONTENT_ITEM_TYPE: return "email: " + data[1] + " (" + data[3] + ")";
            case Organization.CONTENT_ITEM_TYPE: return "org: " + data[1] + " / " + data[5] + " / " + data[4];
            case Website.CONTENT_ITEM_TYPE: return "web: " + data[1];
            case GroupMembership.CONTENT_ITEM_TYPE:
                try (Cursor group = resolver.query(Groups.CONTENT_URI, null, Groups._ID + " = ?", new String[]{data[1]}, null)) {
                    return "group: " + (group.moveToFirst() ? group.getString(group.getColumnIndexOrThrow(Groups.TITLE)) : data[1]);
                }
            default: return row.getString(row.getColumnIndexOrThrow(Data.MIMETYPE));
        }
    }

    /** Every text on the activity's screen, then on the dialog open over it, one per line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("== screen\n");
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("== dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            out.append(name).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
