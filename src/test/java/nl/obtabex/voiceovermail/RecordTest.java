/*
 * Tests the main screen: a first start without a saved user opens RegisterActivity while the
 * address book, favorites and recent are loaded into RecordActivity's static lists. It also covers
 * the logo and contacts buttons, the recording timer and the handoff to SendActivity, a contacts
 * load that finishes during a recording, and the sent dialog shown on resume.
 */
package nl.obtabex.voiceovermail;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordTest extends AppTest {

    @Test
    public void firstStartOpensRegistrationAndLoadsTheAddressBook() {
        addContact("Bob", "bob@mail.example");
        // Carl has no address and is absent from the expected list.
        addContact("Carl");
        addContact("Anna", "anna@home.example", "anna@work.example");
        addContact("Alex", "alex@mail.example");
        // Recent is expected back in stored order, Anna before Alex, not sorted.
        preferences().edit().putString("favorites", "Bob,bob@mail.example").putString("recent", "Anna,anna@home.example;Alex,alex@mail.example").commit();

        RecordActivity activity = launch();

        // Checks the manifest makes AppDelegate the application class.
        assertTrue(app instanceof AppDelegate);
        // No name is saved, so the launch starts RegisterActivity.
        next(activity, RegisterActivity.class);
        assertEquals(List.of("A", "Alex alex@mail.example", "Anna anna@home.example", "Anna anna@work.example", "B", "Bob bob@mail.example"),
                rows(RecordActivity.listWithPeople));
        assertEquals(List.of("Bob bob@mail.example"), rows(RecordActivity.listWithFavorites));
        assertEquals(List.of("Anna anna@home.example", "Alex alex@mail.example"), rows(RecordActivity.listWithRecent));
        assertEquals(activity.getString(R.string.button_record), activity.recordStatus.getText().toString());

        // A second launch in the same test must not add to the static lists: favorites still has
        // one row and recent two.
        launch();
        assertEquals(List.of("Bob bob@mail.example"), rows(RecordActivity.listWithFavorites));
        assertEquals(2, RecordActivity.listWithRecent.size());
    }

    @Test
    public void logoOpensTheWebPageAndContactsButtonTheContactsScreen() {
        RecordActivity activity = launchRegistered();

        activity.findViewById(R.id.logoObtabex).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://appmaker.example", web.getDataString());

        activity.findViewById(R.id.buttonContacts).performClick();
        next(activity, ContactsActivity.class);
    }

    @Test
    public void recordCountsMinutesAndSecondsThenOpensSendWithTheFile() {
        RecordActivity activity = launchRegistered();
        ImageView button = activity.findViewById(R.id.buttonRecord);

        button.performClick();
        assertEquals(R.drawable.record_running, shown(button));
        assertEquals(activity.getString(R.string.button_stop_recording), activity.recordStatus.getText().toString());
        // The timer shows minutes and seconds. Setting 74 seconds makes the next tick 75, that is
        // 1 minute 15 seconds, shown as "01:15".
        waitUntil(() -> activity.textViewTimer.getText().toString().equals("00:01"));
        activity.intSeconds = 74;
        waitUntil(() -> activity.textViewTimer.getText().toString().equals("01:15"));

        button.performClick();
        // Stopping also drops the recorder reference.
        assertNull(activity.mediaRecorder);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "recording.m4a").getAbsolutePath(),
                intent.getStringExtra("stringFilePath"));
    }

    @Test
    public void contactsLoadedDuringARecordingLeaveItRunning() {
        List<Runnable> loads = new ArrayList<Runnable>();
        // Queued AsyncTask work is collected instead of run, so the contacts load can be finished
        // at a chosen moment after recording has started.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class, launcher()).setup().get();
        activity.buttonRecord.performClick();
        MediaRecorder recording = activity.mediaRecorder;

        // Runs the first queued task on the test thread, and idling then delivers its results on
        // the main looper.
        loads.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The same recorder object and the stop label show the load did not reset the recording.
        assertSame(recording, activity.mediaRecorder);
        assertEquals(activity.getString(R.string.button_stop_recording), activity.recordStatus.getText().toString());
    }

    @Test
    public void sentDialogShowsOnceBackOnTheMainScreen() {
        // A registered user with an empty address, so no register screen opens and no dialog shows
        // at start.
        preferences().edit().putString("name", "Ann Lee").putString("email", "").putString("userid", "1").commit();
        ActivityController<RecordActivity> controller = Robolectric.buildActivity(RecordActivity.class, launcher()).setup();
        assertNull(latestDialog());
        MediaRecorder prepared = controller.get().mediaRecorder;

        // Set as SendActivity sets it after a successful send, which SendTest checks.
        RecordActivity.isSent = true;
        controller.pause().resume();
        // The pause released the recorder prepared at start.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(prepared).getState());
        AlertDialog sent = latestDialog();
        assertEquals(controller.get().getString(R.string.title_sent), title(sent));

        controller.pause().resume();
        // The same dialog object means the second resume showed none, so the flag is used once.
        assertSame(sent, latestDialog());
    }
}
