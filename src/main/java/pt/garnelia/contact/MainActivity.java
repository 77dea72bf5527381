/*
 * Shows the device ID, the stored company NIF and the personal info kept in preferences. It lets
 * the user enter a nine-digit NIF, switch duplicate-contact deletion on or off, and start a
 * contact sync. A sync starts MyForeGroundService with the NIF as an extra, but only once the
 * contacts read and write permissions are held; otherwise it requests them and tries again from
 * the permission callback. The service reports back through broadcasts carrying a SyncProgress,
 * which the receiver turns into progress bar, label and enabled-state changes. AppController's
 * preferences are the shared state: dialogs and callbacks write to them, and loadInfo and the
 * receiver read them back.
 */
package pt.garnelia.contact;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.Serializable;

import pt.garnelia.contact.application.AppController;
import pt.garnelia.contact.listener.QuestionDialogListener;
import pt.garnelia.contact.model.PersonalInfo;
import pt.garnelia.contact.model.SyncProgress;
import pt.garnelia.contact.utils.MyForeGroundService;
import pt.garnelia.contact.utils.Utils;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code checked in onRequestPermissionsResult so that results of other requests go to
     * the superclass.
     */
    private final int PERMISSION_CONTACTS = 1101;
    /**
     * Set in onCreate and used by blockAll and the OPERATION_ENDED branch to toggle enabled state
     * and alpha, so it must be assigned before any broadcast arrives.
     */
    private AppCompatCheckBox checkBoxDelete = null;
    /**
     * Shared listener that loadCheckBoxDeleteDuplicates detaches while it sets the box from
     * preferences and then reattaches, so restoring the saved state does not open the confirmation
     * dialog.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        checkBoxDelete = findViewById(R.id.emptyCheckBox);

        // A notification token is requested only when personal info exists and its token is null
        // or empty; with no personal info nothing is requested.
        PersonalInfo pi = AppController.getmInstance().getMyPreferences().getPersonalInfo();
        if (pi != null && (pi.getNotificationToken() == null
                || pi.getNotificationToken().isEmpty())) {
            Utils.getNotificationToken(this);
        }

        findViewById(R.id.nifBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askNifDialog();
            }
        });

        findViewById(R.id.syncBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no NIF stored the button opens the NIF dialog instead; otherwise the sync
                // starts only if Utils.isOnline returns true.
                if (AppController.getmInstance().getMyPreferences().getCompanyNif().isEmpty()) {
                    askNifDialog();
                } else {
                    if (Utils.isOnline(MainActivity.this, true, getSupportFragmentManager())) {
                        performSync();
                    }
                }
            }
        });

        // Ticking the box saves nothing until the user answers the dialog. OK stores true, while
        // cancel unticks the box, which calls this listener again with false and stores false.
        // Unticking saves false directly.
        onCheckedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    QuestionDialogListener listener = new QuestionDialogListener() {
                        @Override
                        public void okClick() {
                            AppController.getmInstance().getMyPreferences().setDeleteDuplicatedContacts(true);
                        }

                        @Override
                        public void cancelClick() {
                            ((AppCompatCheckBox) findViewById(R.id.emptyCheckBox)).setChecked(false);
                        }
                    };
                    Utils.showQuestionInfoAlertDialog(MainActivity.this, R.string.question_confirm_activation_delete_duplicate, listener);
                } else {
                    AppController.getmInstance().getMyPreferences().setDeleteDuplicatedContacts(false);
                }
            }
        };

        // Must run after onCheckedListener is assigned, because loadCheckBoxDeleteDuplicates
        // attaches that field and would otherwise attach null.
        loadInfo(AppController.getmInstance().getMyPreferences().getPersonalInfo());
        // With no NIF stored, for example on first launch, the dialog opens as soon as the screen
        // is created.
        if (AppController.getmInstance().getMyPreferences().getCompanyNif().isEmpty()) {
            askNifDialog();
        }
    }


    /**
     * Both permissions must be held. If either is missing, both are requested, and
     * onRequestPermissionsResult calls this method again once every one is granted.
     */
    private void performSync() {
        String perms[] = {
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
        };
        if (!Utils.hasPermissions(this, perms)) {
            ActivityCompat.requestPermissions(this, perms, PERMISSION_CONTACTS);
        } else {
            performSyncAux(AppController.getmInstance().getMyPreferences().getCompanyNif());
        }
    }

    private void performSyncAux(String companyNIF) {
        // The NIF travels as an intent extra, and the service's progress comes back through the
        // broadcast receiver below.
        Intent myService = new Intent(this, MyForeGroundService.class);
        myService.putExtra(MyForeGroundService.EXTRA_NIF, companyNIF);
        startService(myService);
    }

    /**
     * Builds the NIF prompt: a numeric field capped at nine characters, a confirm button shown
     * only for a full nine characters, and no dismissal by back or outside touch, so only the
     * buttons close it.
     */
    private void askNifDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_dialog);
        builder.setMessage(R.string.msg_dialog);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.getBackground().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        builder.setView(input);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Utils.isOnline(MainActivity.this, true, getSupportFragmentManager())) {
                    // The NIF is saved only when online; if offline, the typed value is dropped
                    // when the dialog closes.
                    AppController.getmInstance().getMyPreferences().setCompanyNif(input.getText().toString());
                    // Passing null blanks the personal-info fields and hides the progress box
                    // until the sync reloads info for the new NIF.
                    loadInfo(null);
                    performSync();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // The dialog's buttons are fetched after show, so the confirm button starts hidden and
        // disabled until the watcher below sees enough digits.
        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setVisibility(View.INVISIBLE);
        positiveButton.setEnabled(false);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The LengthFilter keeps the length between 0 and 9, so only exactly nine digits
                // enable the button. Typing 123456789 shows it, and deleting one digit hides it
                // again.
                if (s.length() < 9) {
                    positiveButton.setEnabled(false);
                    positiveButton.setVisibility(View.INVISIBLE);
                } else {
                    positiveButton.setEnabled(true);
                    positiveButton.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * The device ID, NIF and checkbox are refreshed on every call. A non-null info fills the
     * personal fields and colours the last update as valid, while null clears them and uses the
     * invalid colour.
     */
    private void loadInfo(PersonalInfo info) {

        // DeviceId
        ((TextView) findViewById(R.id.deviceIDTextView)).setText(AppController.getmInstance().getAndroidId());
        // NIF
        ((TextView) findViewById(R.id.nifNumberTextView)).setText(AppController.getmInstance().getMyPreferences().getCompanyNif());
        // Re-syncs the checkbox with preferences without triggering its confirmation dialog.
        loadCheckBoxDeleteDuplicates();


        if (info != null) {
            ((TextView) findViewById(R.id.lastUpdateTextView)).setTextColor(getResources().getColor(R.color.color_valid));
            ((TextView) findViewById(R.id.lastUpdateTextView)).setText(info.getLastUpdate());
            // The progress box becomes visible with an empty percentage until a progress broadcast
            // fills it.
            findViewById(R.id.progressBox).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textPercentage)).setText("");
            ((TextView) findViewById(R.id.numberNameTextView)).setText(info.getEmployeeNumber() +
                    " " + info.getEmployeeName());
            ((TextView) findViewById(R.id.companyTextView)).setText(info.getCompanyName());
            ((TextView) findViewById(R.id.departmentTextView)).setText(info.getDepartment());
            ((TextView) findViewById(R.id.functionTextView)).setText(info.getFunction());
        } else {
            ((TextView) findViewById(R.id.lastUpdateTextView)).setTextColor(getResources().getColor(R.color.color_invalid));
            ((TextView) findViewById(R.id.lastUpdateTextView)).setText("");
            findViewById(R.id.progressBox).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.numberNameTextView)).setText("");
            ((TextView) findViewById(R.id.companyTextView)).setText("");
            ((TextView) findViewById(R.id.departmentTextView)).setText("");
            ((TextView) findViewById(R.id.functionTextView)).setText("");
        }
    }

    /**
     * The order matters: remove the listener, set the saved value, then reattach. Setting the
     * value with the listener attached would open the dialog or write the preference again.
     */
    private void loadCheckBoxDeleteDuplicates() {
        AppCompatCheckBox box = findViewById(R.id.emptyCheckBox);
        box.setOnCheckedChangeListener(null);
        box.setChecked(AppController.getmInstance().getMyPreferences().isDeleteDuplicatedContacts());
        box.setOnCheckedChangeListener(onCheckedListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_CONTACTS) {
            // Only retry the sync when every requested permission was granted
            boolean granted = grantResults.length > 0;
            // An empty result array, as when the request is interrupted, leaves granted false, and
            // any single denial also sets it false, so the sync is retried only when all
            // permissions are granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                performSync();
            }
        } else {
            // Request codes other than PERMISSION_CONTACTS are left to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Handles progress broadcasts from MyForeGroundService. Intents with no extras, or whose
     * RESULT extra is missing or not a SyncProgress, are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle b = intent.getExtras();

            if (b != null) {
                Serializable obj = b.getSerializable(MyForeGroundService.RESULT);
                if (obj != null && obj instanceof SyncProgress) {
                    SyncProgress sp = (SyncProgress) obj;
                    // Every progress message first disables the sync button, the checkbox and the
                    // NIF box. Only OPERATION_ENDED enables them again.
                    blockAll();
                    switch (sp.getOperation()) {
                        // A company change resets the bar to 0, hides the progress box and marks
                        // the last update as not authorized in the invalid colour.
                        case SyncProgress.OPERATION_COMPANY_CHANGE:
                            ((ProgressBar) findViewById(R.id.syncProgressBar)).setProgress(0);
                            ((TextView) findViewById(R.id.textPercentage)).setText("");
                            findViewById(R.id.progressBox).setVisibility(View.INVISIBLE);

                            ((TextView) findViewById(R.id.lastUpdateTextView)).setTextColor(getResources().getColor(R.color.color_invalid));
                            ((TextView) findViewById(R.id.lastUpdateTextView)).setText(R.string.not_autorized);
                            break;
                        // The active flag picks the label, the bar's visibility and its colour.
                        // For example, active with progress 40 shows the bar in the valid colour
                        // and "40%", while inactive hides the bar and shows not authorized.
                        case SyncProgress.OPERATION_PROGRESS_UPDATE:
                            boolean autorizated = sp.isActive();
                            int p = sp.getProgress();
                            ((TextView) findViewById(R.id.lastUpdateTextView)).setText(autorizated ? R.string.autorized : R.string.not_autorized);
                            findViewById(R.id.syncProgressBar).setVisibility(autorizated ? View.VISIBLE : View.INVISIBLE);
                            ((ProgressBar) findViewById(R.id.syncProgressBar)).setProgress(p);
                            ((ProgressBar) findViewById(R.id.syncProgressBar)).getProgressDrawable().setColorFilter(getResources().getColor(autorizated ? R.color.color_valid : R.color.color_invalid), PorterDuff.Mode.SRC_IN);
                            ((TextView) findViewById(R.id.textPercentage)).setText(p + "%");
                            break;
                        // The controls stay disabled while the sync runs.
                        case SyncProgress.OPERATION_STARTED:
                            blockAll();
                            break;
                        // Personal info is reread from preferences, not taken from the broadcast.
                        case SyncProgress.OPERATION_LOAD_PERSONAL_INFO:
                            loadInfo(AppController.getmInstance().getMyPreferences().getPersonalInfo());
                            break;
                        // Only this case turns the controls back on. The bar resets to 0, and the
                        // percentage text becomes device updated or invalid NIF depending on the
                        // active flag.
                        case SyncProgress.OPERATION_ENDED:
                            autorizated = sp.isActive();
                            findViewById(R.id.syncBtn).setEnabled(true);
                            checkBoxDelete.setEnabled(true);
                            checkBoxDelete.setAlpha(1f);
                            findViewById(R.id.nifBox).setEnabled(true);
                            findViewById(R.id.nifImg).setAlpha(1f);
                            ((ProgressBar) findViewById(R.id.syncProgressBar)).setProgress(0);
                            ((TextView) findViewById(R.id.textPercentage)).setText(autorizated ? R.string.device_updated : R.string.invalid_nif);

                            ((TextView) findViewById(R.id.lastUpdateTextView)).setText(autorizated ? R.string.autorized : R.string.not_autorized);

                            // Repeats the token check from onCreate, so info that arrives during a
                            // sync without a token still triggers a token request.
                            PersonalInfo personalInfo = AppController.getmInstance().getMyPreferences().getPersonalInfo();

                            if (personalInfo != null && (personalInfo.getNotificationToken() == null
                                    || personalInfo.getNotificationToken().isEmpty())) {
                                Utils.getNotificationToken(MainActivity.this);
                            }
                            break;
                    }
                }
            }

        }
    };

    /**
     * Disables the sync button, checkbox and NIF box and dims them to half opacity so a running
     * sync cannot be changed or restarted from this screen.
     */
    private void blockAll() {
        findViewById(R.id.syncBtn).setEnabled(false);
        checkBoxDelete.setEnabled(false);
        checkBoxDelete.setAlpha(0.5f);
        findViewById(R.id.nifBox).setEnabled(false);
        findViewById(R.id.nifImg).setAlpha(0.5f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver.
        ContextCompat.registerReceiver(this, receiver,
                new IntentFilter(MyForeGroundService.INTENT_ACTION_NAME),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onResume.
        unregisterReceiver(receiver);
    }

}
