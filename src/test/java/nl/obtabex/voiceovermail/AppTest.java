/*
 * Base for the Robolectric tests of the app's screens. Before each test it starts an ApiServer on
 * a port the system picks and points the apiServer property at it, registers ContactsProvider
 * under the contacts authority, gives every played medium a length of 1500 ms, and empties the
 * lists and sent flag that RecordActivity keeps in static fields; after each test it stops the
 * server and clears the property. Subclasses fill the address book with addContact, seed
 * preferences, start screens through launch, openSend and next, and read lists back as "name
 * address" strings. waitUntil drives the main looper while background requests finish.
 */
package nl.obtabex.voiceovermail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.ApiServer;
import stubs.ContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host does, with the stand-ins from stubs/ in place: the server on a
 * free port (AppDelegate reaches it through the apiServer property) and the contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Application app;
    ApiServer server;

    @Before
    public void startStandIns() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, so port() is read back to build the property.
        // Each test gets a new server with no users, so the first registration gets id "1".
        server = new ApiServer(0);
        System.setProperty("apiServer", "http://127.0.0.1:" + server.port());
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // The first argument is the duration in ms and the second the preparation delay, so
        // playback in SendTest reaches 50 % progress after 750 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // These are static and outlive each activity, so one test's contacts or sent state would
        // otherwise leak into the next.
        RecordActivity.listWithPeople.clear();
        RecordActivity.listWithFavorites.clear();
        RecordActivity.listWithRecent.clear();
        RecordActivity.isSent = false;
    }

    @After
    public void stopStandIns() {
        server.stop();
        // AppDelegate.post reads the property on every request, so leaving it set would keep
        // sending requests to this stopped server's port.
        System.clearProperty("apiServer");
    }

    /**
     * Inserts one contact row, takes its new id from the returned URI and adds one email row per
     * address, linked by CONTACT_ID. With no addresses the contact gets no email row.
     */
    void addContact(String name, String... emails) {
        ContentResolver resolver = app.getContentResolver();
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact));
        for (String email : emails) {
            ContentValues row = new ContentValues();
            row.put(Email.CONTACT_ID, id);
            row.put(Email.DATA1, email);
            resolver.insert(Email.CONTENT_URI, row);
        }
    }

    /**
     * The tests seed and read the keys name, email, userid, favorites and recent in this file.
     */
    SharedPreferences preferences() {
        return app.getSharedPreferences("VoiceOverMail", Context.MODE_PRIVATE);
    }

    Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the manifest's launcher and waits until it has read the address book. */
    RecordActivity launch() {
        // setup runs create, start and resume; the loading label turning GONE marks the end of the
        // address book load.
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, launcher()).setup().get();
        waitUntil(() -> activity.textViewLoading.getVisibility() == View.GONE);
        return activity;
    }

    /** Starts the launcher for a user who registered before (id 1 on a fresh server). */
    RecordActivity launchRegistered() {
        // commit writes synchronously, so the values are in place before the activity starts and
        // reads them.
        preferences().edit().putString("name", "Ann Lee").putString("email", "ann@home.example").putString("userid", "1").commit();
        return launch();
    }

    /** Records on the main screen and opens the send screen with the file the recorder wrote. */
    ActivityController<SendActivity> openSend(RecordActivity record) throws IOException {
        // The first click starts the recording and the second stops it, which starts SendActivity
        // with the file path in "stringFilePath".
        record.findViewById(R.id.buttonRecord).performClick();
        record.findViewById(R.id.buttonRecord).performClick();
        Intent intent = shadowOf(record).getNextStartedActivity();
        // Writes five known bytes, which SendTest later finds as "(5 bytes)" in the mail.
        try (FileOutputStream out = new FileOutputStream(intent.getStringExtra("stringFilePath"))) {
            out.write("voice".getBytes());
        }
        return Robolectric.buildActivity(SendActivity.class, intent).setup();
    }

    /** Builds the screen that the given activity started last, checking that it is of the given type. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded intent, so each started screen can be
        // fetched once; a second call for the same start finds nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static List<String> rows(List<RecordActivity.Person> people) {
        List<String> rows = new ArrayList<String>();
        for (RecordActivity.Person person : people) {
            rows.add(person.phone == null ? person.name : person.name + " " + person.phone);
        }
        return rows;
    }

    static List<String> rows(ListView list) {
        List<RecordActivity.Person> people = new ArrayList<RecordActivity.Person>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            people.add((RecordActivity.Person) list.getAdapter().getItem(i));
        }
        return rows(people);
    }

    /**
     * A null convertView makes the adapter build a fresh row, so the row reflects the adapter's
     * current state.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
    }

    static void longPressRow(ListView list, int position) {
        // Calls the registered long-click listener directly with a freshly built row; this throws
        // if the list has no such listener.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
    }

    /** The drawable an image view shows, or 0 when it is hidden. */
    static int shown(View view) {
        ImageView image = (ImageView) view;
        // getCreatedFromResId gives the resource id the drawable was loaded from, so tests compare
        // against R.drawable values.
        return image.getVisibility() == View.VISIBLE ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static void waitUntil(BooleanSupplier done) {
        // Allows ten seconds. Each round runs the tasks posted to the main looper and then checks,
        // sleeping 10 ms so background threads can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when the condition never held before the deadline.
        fail("timed out");
    }
}
