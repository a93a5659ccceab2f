/*
 * Tests SendActivity opened with a five-byte recording and playback lengths of 1500 ms. It covers
 * the playback timer and progress bar, selecting receivers across the Favorites, Recent and All
 * tabs, and a full send through upload.php and save_audio, with the mails read from the server's
 * outbox. It also checks sending without receivers, against a server that doesn't know the user or
 * is down, and cancelling and back.
 */
package nl.obtabex.voiceovermail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SendTest extends AppTest {

    @Before
    public void addContacts() {
        // In All the rows are A, Alex, Anna home and Anna work, at positions 0 to 3.
        addContact("Anna", "anna@home.example", "anna@work.example");
        addContact("Alex", "alex@mail.example");
    }

    static List<String> selected(SendActivity activity) {
        // Selected receivers in the order they were tapped.
        return rows(activity.listWithSelected);
    }

    @Test
    public void playsTheRecordingAndPreparesItAnewAtTheEnd() throws Exception {
        SendActivity activity = openSend(launchRegistered()).get();
        MediaPlayer first = activity.mediaPlayer;

        activity.buttonPlay.performClick();
        assertEquals(R.drawable.stop_button, shown(activity.buttonPlay));
        // 750 ms of a 1500 ms recording is 50 % progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        waitUntil(() -> activity.progressBar.getProgress() == 50);
        // The next tick makes 6000 seconds, 100 minutes, so minutes are not limited to two digits.
        activity.intSeconds = 5999;
        waitUntil(() -> activity.textViewTimer.getText().toString().equals("100:00"));

        // Stopping resets timer and progress and prepares a new player.
        activity.buttonPlay.performClick();
        assertEquals("00:00", activity.textViewTimer.getText().toString());
        assertEquals(0, activity.progressBar.getProgress());
        assertNotSame(first, activity.mediaPlayer);

        MediaPlayer second = activity.mediaPlayer;
        activity.buttonPlay.performClick();
        // Idling the full 1500 ms plays to the end, which restores the play icon, fills the bar
        // and prepares yet another player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(100, activity.progressBar.getProgress());
        assertEquals(R.drawable.play_button, shown(activity.buttonPlay));
        assertNotSame(second, activity.mediaPlayer);
    }

    @Test
    public void tapTogglesReceiversInEveryTab() throws Exception {
        preferences().edit().putString("favorites", "Alex,alex@mail.example").putString("recent", "Anna,anna@home.example").commit();
        SendActivity activity = openSend(launchRegistered()).get();

        // Favorites are set, so the Favorites tab shows first and row 0 is Alex.
        tapRow(activity.listViewCall, 0);
        assertEquals(R.drawable.check_favorites, shown(row(activity.listViewCall, 0).findViewById(R.id.checkedContacts)));
        activity.buttonRecent.performClick();
        tapRow(activity.listViewCall, 0);
        activity.buttonAll.performClick();
        // Row 1 in All is Alex, already selected, so this tap removes him and leaves only Anna's
        // home address.
        tapRow(activity.listViewCall, 1);
        assertEquals(List.of("Anna anna@home.example"), selected(activity));
        assertEquals(0, shown(row(activity.listViewCall, 1).findViewById(R.id.checkedContacts)));

        activity.editTextSearch.setText("work");
        // Under the search "work" row 0 is Anna's work address.
        tapRow(activity.listViewCall, 0);
        assertEquals(List.of("Anna anna@home.example", "Anna anna@work.example"), selected(activity));
        activity.buttonFavorites.performClick();
        tapRow(activity.listViewCall, 0);
        assertEquals(List.of("Anna anna@home.example", "Anna anna@work.example", "Alex alex@mail.example"), selected(activity));
    }

    @Test
    public void sendsTheRecordingByMailToEachReceiver() throws Exception {
        // Registers through the screens so the new server knows user 1 and save_audio accepts it.
        RecordActivity record = launch();
        RegisterActivity register = next(record, RegisterActivity.class);
        register.editTextName.setText("Ann Lee");
        register.editTextEmail.setText("ann@home.example");
        register.findViewById(R.id.checkboxRegister).performClick();
        register.findViewById(R.id.buttonSave).performClick();
        waitUntil(register::isFinishing);

        SendActivity activity = openSend(record).get();
        // Rows 1 and 3 are Alex and Anna's work address.
        tapRow(activity.listViewCall, 1);
        tapRow(activity.listViewCall, 3);
        activity.buttonSend.performClick();
        waitUntil(activity::isFinishing);

        // The server writes one mail per comma-separated receiver.
        assertEquals(2, server.outbox.size());
        assertTrue(server.outbox.get(0).startsWith("To: alex@mail.example\nFrom: Ann Lee <ann@home.example>\n"));
        assertTrue(server.outbox.get(1).startsWith("To: anna@work.example\n"));
        // The attachment name is twelve digits followed by the lower-cased name without its space;
        // 5 bytes is the "voice" written by openSend.
        assertTrue(server.outbox.get(1).matches("(?s).*Attachment: \\d{12}annlee\\.m4a \\(5 bytes\\).*"));
        // Recent becomes the receivers in the order they were tapped.
        assertEquals("Alex,alex@mail.example;Anna,anna@work.example", preferences().getString("recent", null));
        // A successful send deletes the recording and sets the flag for the main screen's dialog.
        assertFalse(new File(activity.stringFilePath).exists());
        assertTrue(RecordActivity.isSent);
    }

    @Test
    public void keepsTheRecordingWithoutReceiversOrSuccess() throws Exception {
        SendActivity activity = openSend(launchRegistered()).get();
        // With no receivers the send fails at once with a dialog.
        activity.buttonSend.performClick();
        assertEquals(activity.getString(R.string.title_send_failed), title(latestDialog()));

        // launchRegistered only writes preferences, so the server knows no user 1, answers
        // save_audio with "unknown user" and writes no mail; the test then waits for recent to
        // fill and the save handlers to end.
        tapRow(activity.listViewCall, 1);
        activity.buttonSend.performClick();
        waitUntil(() -> !RecordActivity.listWithRecent.isEmpty() && activity.listWithSaveHandlers.isEmpty());
        assertTrue(server.outbox.isEmpty());

        // With the server down the no-internet dialog shows, the large progress bar is hidden and
        // the screen and file stay.
        server.stop();
        activity.buttonSend.performClick();
        waitUntil(() -> title(latestDialog()).equals(activity.getString(R.string.title_no_internet)));
        assertEquals(View.GONE, activity.progressBarBig.getVisibility());
        assertFalse(activity.isFinishing());
        assertTrue(new File(activity.stringFilePath).exists());
    }

    @Test
    public void cancelDeletesTheRecordingAndBackDoesNothing() throws Exception {
        ActivityController<SendActivity> controller = openSend(launchRegistered());
        SendActivity activity = controller.get();
        // Back does not leave the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Playback is running when cancel is confirmed.
        activity.buttonPlay.performClick();

        activity.buttonCancel.performClick();
        AlertDialog confirm = latestDialog();
        assertEquals(activity.getString(R.string.title_dont_send), title(confirm));
        // Confirming deletes the recording and finishes the screen.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
        assertFalse(new File(activity.stringFilePath).exists());
        // Destroying, waiting and idling let work still posted after destruction run inside this
        // test.
        controller.pause().stop().destroy();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
