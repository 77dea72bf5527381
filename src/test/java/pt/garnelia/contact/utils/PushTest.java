/*
 * Checks the messaging service's two entry points against DirectoryServer. A new push token is
 * sent to the server and kept in the stored personal info. A data message schedules a job whose
 * work starts a sync of the stored NIF. setUp stores the NIF before any test and listens on the
 * app's Volley queue, recording each request event, so a test can tell whether a request was
 * queued and whether it finished.
 */
package pt.garnelia.contact.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.garnelia.contact.stubs.Phone.DEVICE_ID;
import static pt.garnelia.contact.stubs.Phone.contacts;
import static pt.garnelia.contact.stubs.Phone.runServices;
import static pt.garnelia.contact.stubs.Phone.setDeviceId;
import static pt.garnelia.contact.stubs.Phone.until;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.provider.ContactsContract;

import com.android.volley.RequestQueue;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import pt.garnelia.contact.application.AppController;
import pt.garnelia.contact.model.PersonalInfo;
import pt.garnelia.contact.stubs.DirectoryServer;
import pt.garnelia.contact.stubs.PhoneContactsProvider;

/** Firebase's part is played by calling the app's messaging service as Firebase would. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String NIF = "500100200";
    private DirectoryServer server;
    private MyPreferences prefs;
    /**
     * Event codes from the queue listener, in arrival order; an empty list means no request was
     * queued.
     */
    private final List<Integer> requestEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = DirectoryServer.start(DirectoryServer.DEFAULT_FILE);
        Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        setDeviceId(DEVICE_ID);
        prefs = AppController.getmInstance().getMyPreferences();
        prefs.setCompanyNif(NIF);
        AppController.getmInstance().getRequestQueue().addRequestEventListener((request, event) -> requestEvents.add(event));
    }

    private void newToken(String token) {
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onNewToken(token);
        // Returns at the first idle if onNewToken queued nothing. Otherwise it returns once a
        // request has finished, whatever its HTTP status.
        until(() -> requestEvents.isEmpty() || requestEvents.contains(RequestQueue.RequestEvent.REQUEST_FINISHED));
    }

    private void storePersonalInfo() {
        // Employee number 1001 is the owner the directory gives this device. The last field, the
        // notification token, starts empty.
        prefs.setPersonalInfo(new PersonalInfo("", "1001", "Ana Silva", "Garnelia Demo, Lda", "TI", "Analista", ""));
    }

    @Test
    public void newTokenIsSentAndKeptOnceTheServerAccepts() {
        storePersonalInfo();
        newToken("token-1");

        // The server stores a token only when the company of the sent NIF authorises the device,
        // and the app keeps the token only after that answer.
        assertEquals("token-1", server.tokens.get(DEVICE_ID));
        assertEquals("token-1", prefs.getPersonalInfo().getNotificationToken());
    }

    @Test
    public void newTokenWithoutPersonalInfoIsNotSent() {
        // Without stored personal info the app sends nothing, so no request event is recorded.
        newToken("token-1");

        assertTrue(requestEvents.isEmpty());
        assertNull(server.tokens.get(DEVICE_ID));
    }

    @Test
    public void newTokenRefusedByTheServerIsNotKept() {
        storePersonalInfo();
        // With every answer HTTP 500 the request still finishes, but the stored token stays empty.
        server.failing = true;
        newToken("token-1");

        assertTrue(requestEvents.contains(RequestQueue.RequestEvent.REQUEST_FINISHED));
        assertEquals("", prefs.getPersonalInfo().getNotificationToken());
    }

    @Test
    public void pushMessageSyncsWithTheStoredNif() throws Exception {
        // A data message with sync set to 1 must leave a pending job under
        // PushReceiverIntentService.JOB_ID.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("directory@fcm.example").addData("sync", "1").build());
        JobScheduler jobs = AppController.getmInstance().getSystemService(JobScheduler.class);
        assertEquals(PushReceiverIntentService.JOB_ID, jobs.getAllPendingJobs().get(0).getId());

        // The phone runs the job's work.
        Robolectric.buildService(PushReceiverIntentService.class).create().get()
                .onHandleWork(new Intent(AppController.getmInstance(), PushReceiverIntentService.class));
        // The job's work starts exactly one service, which runServices then runs until it stops
        // itself.
        assertEquals(1, shadowOf(AppController.getmInstance()).getAllStartedServices().size());
        runServices();
        until(() -> server.finishedIds.containsKey(DEVICE_ID));

        // The message carries no NIF, so the sync has to use the one stored in preferences.
        assertEquals(NIF, server.finishedNif.get(DEVICE_ID));
        assertEquals("1;2;4", server.finishedIds.get(DEVICE_ID));
        assertTrue(contacts().startsWith("IT Manager | name: Ana Silva | phone: +351 212 345 678 (Telefone)"));
    }
}
