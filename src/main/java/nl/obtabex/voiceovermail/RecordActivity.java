/*
 * Main recording screen. It checks that the user's name, email and user id are stored, restores
 * the favorites and recent lists from shared preferences, and loads the device contacts in the
 * background. Once loading ends, and on every resume, startUpRecorder prepares a MediaRecorder
 * that writes an MPEG-4 AAC file to external storage. A tap on the record button starts that
 * recorder and a one-second timer; the next tap stops it and opens SendActivity with the file
 * path. The static lists and helpers are shared with ContactsActivity, and the helpers write
 * changes back through the static sharedPreferences field.
 */
package nl.obtabex.voiceovermail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RecordActivity extends Activity {

    /**
     * Static so that the static favorites and recent helpers can save. It is only set in onCreate,
     * so those helpers need this activity to have been created first.
     */
    static SharedPreferences sharedPreferences;
    /**
     * Checked and cleared in onResume, so the sent dialog shows once per send.
     */
    static boolean isSent;
    public static String stringName, stringEmail, stringUserID;
    /**
     * Entries built from contacts carry an email address in the phone field, along with
     * letter-header entries whose phone is null. refreshContacts replaces this list object, so
     * code holding the old reference keeps the old contents.
     */
    public static ArrayList<Person> listWithPeople = new ArrayList<Person>();
    /**
     * Both are stored as "name,phone" entries joined by ";" under the keys favorites and recent.
     */
    public static ArrayList<Person> listWithFavorites = new ArrayList<Person>();
    public static ArrayList<Person> listWithRecent = new ArrayList<Person>();
    final Context context = this;
    /**
     * True from the tap that starts the recorder until the tap that stops it. startUpRecorder
     * leaves the recorder alone while this is set.
     */
    boolean boolIsRecording;
    TextView recordStatus;
    String stringFilePath;
    MediaRecorder mediaRecorder;
    Timer timer;
    /**
     * Number of one-second ticks since recording started; the timer label is built from it.
     */
    int intSeconds;
    ImageView buttonContacts, buttonRecord;
    TextView textViewLoading, textViewTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_record);

        /* Show register activity when user has not filled in name, email and/or userid */
        sharedPreferences = getSharedPreferences("VoiceOverMail", MODE_PRIVATE);
        // Each value is null if it was never stored, and any null triggers registration below.
        stringName = sharedPreferences.getString("name", null);
        stringEmail = sharedPreferences.getString("email", null);
        stringUserID = sharedPreferences.getString("userid", null);

        // RegisterActivity is opened on top, but the code below still runs, so the lists and the
        // recorder are prepared either way.
        if (stringName == null || stringEmail == null || stringUserID == null) {
            Intent intent = new Intent();
            intent.setClass(context, RegisterActivity.class);
            startActivity(intent);
        }

        // The lists are static and outlive this activity, so a new one (after a rotation, say)
        // loads them afresh instead of adding the stored entries again.
        listWithFavorites.clear();
        listWithRecent.clear();
        // An empty stored string is skipped, because splitting it would give one entry with no
        // second field. Otherwise entries are split on ";" and then on ",". For example, "Ann%2C
        // B,123;Bo,456" gives "Ann, B" with 123 and "Bo" with 456.
        if (sharedPreferences.getString("favorites", null) != null && sharedPreferences.getString("favorites", null).length() > 0) {
            String[] arrayWithFavorites = sharedPreferences.getString("favorites", null).split(";");
            for (String string : arrayWithFavorites) {
                String[] person = string.split(",");
                listWithFavorites.add(new Person(Uri.decode(person[0]), person[1]));
            }
        }

        if (sharedPreferences.getString("recent", null) != null && sharedPreferences.getString("recent", null).length() > 0) {
            String[] arrayWithRecent = sharedPreferences.getString("recent", null).split(";");
            for (String string : arrayWithRecent) {
                String[] person = string.split(",");
                listWithRecent.add(new Person(Uri.decode(person[0]), person[1]));
            }
        }

        textViewLoading = (TextView) findViewById(R.id.textViewLoading);
        textViewLoading.setText(getString(R.string.label_loading_contacts));

        ImageView logoView = (ImageView) findViewById(R.id.logoObtabex);
        logoView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example"));
                startActivity(intent);
            }
        });

        buttonContacts = (ImageView) findViewById(R.id.buttonContacts);
        buttonContacts.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(context, ContactsActivity.class);
                startActivity(intent);
            }
        });

        Typeface labelFont = Typeface.createFromAsset(getAssets(), "Fonts/Roboto-Thin.ttf");
        recordStatus = (TextView) findViewById(R.id.recordStatus);
        recordStatus.setTypeface(labelFont);

        buttonRecord = (ImageView) findViewById(R.id.buttonRecord);
        // Only changes how the button looks. On press it previews the opposite state; on release
        // it restores the current state's image and colour. Returning false lets the view go on
        // with the touch, so the click listener below still fires after release and does the
        // actual toggling.
        buttonRecord.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (boolIsRecording) {
                        buttonRecord.setImageResource(R.drawable.record_deactivate);
                    } else {
                        buttonRecord.setImageResource(R.drawable.record_activate);
                    }

                    recordStatus.setTextColor(Color.WHITE);
                    textViewTimer.setTextColor(Color.WHITE);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (boolIsRecording) {
                        buttonRecord.setImageResource(R.drawable.record_running);
                        recordStatus.setTextColor(Color.rgb(225, 3, 3));
                    } else {
                        buttonRecord.setImageResource(R.drawable.record);
                        recordStatus.setTextColor(Color.rgb(20, 178, 57));
                    }

                    textViewTimer.setTextColor(Color.rgb(68, 155, 199));
                }
                return false;
            }
        });
        buttonRecord.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                if (boolIsRecording) {
                    buttonRecord.clearAnimation();
                    buttonRecord.setImageResource(R.drawable.record);
                    // Cleared before stop so that startUpRecorder, called on the failure path,
                    // does not return early.
                    boolIsRecording = false;

                    try {
                        mediaRecorder.stop();
                    } catch (RuntimeException e) {
                        // stop() throws when no audio was captured yet, e.g. right after start.
                        // The file holds nothing to send, so a new recorder is prepared instead.
                        timer.cancel();
                        startUpRecorder();
                        return;
                    }
                    // After a successful stop the recorder is released and set to null. The next
                    // recorder is built by startUpRecorder when this activity resumes.
                    mediaRecorder.release();
                    mediaRecorder = null;

                    timer.cancel();

                    Intent intent = new Intent();
                    intent.setClass(context, SendActivity.class);
                    intent.putExtra("stringFilePath", stringFilePath);
                    startActivity(intent);
                } else if (mediaRecorder != null) {
                    Animation animationRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_animation);
                    buttonRecord.startAnimation(animationRotate);
                    buttonRecord.setImageResource(R.drawable.record_running);
                    boolIsRecording = true;
                    recordStatus.setText(getString(R.string.button_stop_recording));
                    recordStatus.setTextColor(Color.rgb(225, 3, 3));

                    // The Timer runs on its own thread, so each tick moves to the UI thread before
                    // touching intSeconds and the label. The first tick comes one second after the
                    // start.
                    intSeconds = 0;
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    intSeconds += 1;

                                    // Splits the tick count into minutes and seconds and pads each
                                    // to two digits. For example, 75 ticks give 1 and 15, shown as
                                    // 01:15, and 5 ticks show 00:05. From 100 minutes on, the
                                    // minutes field has three digits.
                                    int minutes = 0;
                                    int seconds = intSeconds;
                                    if (intSeconds >= 60) {
                                        minutes = intSeconds / 60;
                                        seconds = intSeconds - 60 * minutes;
                                    }

                                    String stringSeconds = String.valueOf(seconds);
                                    String stringMinutes = String.valueOf(minutes);

                                    if (seconds < 10) {
                                        stringSeconds = "0" + stringSeconds;
                                    }

                                    if (minutes < 10) {
                                        stringMinutes = "0" + stringMinutes;
                                    }

                                    textViewTimer.setText(stringMinutes + ":" + stringSeconds);
                                }
                            });
                        }
                    }, 1000, 1000);

                    // Relies on startUpRecorder having prepared mediaRecorder, which happens in
                    // onResume and after contacts load; a recorder that failed to prepare is null.
                    mediaRecorder.start();
                }
            }
        });

        textViewTimer = (TextView) findViewById(R.id.textViewTimer);
        textViewTimer.setTypeface(labelFont);

        // Every recorder writes to this one path, and it is also the path passed to SendActivity.
        stringFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/recording.m4a";

        // Contact loading runs off the UI thread; when it completes, it also prepares the
        // recorder.
        new FetchFeed().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Builds a fresh recorder each time the screen comes back, for example after SendActivity,
        // unless a recording is running.
        startUpRecorder();

        // Show that the recording has been sent
        if (isSent) {
            // Cleared before the dialog is built, so the dialog appears only once.
            isSent = false;

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.dialog_theme);
            alertDialogBuilder.setTitle(getString(R.string.title_sent));
            alertDialogBuilder.setMessage(getString(R.string.label_recording_sent));
            alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees a recorder that is prepared or still running when the screen is destroyed.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (timer != null) {
            // Stops the counter if this screen closes while recording.
            timer.cancel();
        }
    }

    // Add person to array with favorites and save it
    public static boolean addToFavorites(String name, String phone) {
        // Duplicates are detected by phone only, so an entry with the same phone but another name
        // is rejected. The result tells the caller whether anything was added and saved.
        Boolean doAdd = true;
        for (Person person : listWithFavorites) {
            if (person.phone.equals(phone)) {
                doAdd = false;
                break;
            }
        }

        if (doAdd) {
            listWithFavorites.add(new Person(name, phone));
            saveFavorites();
            return true;
        }
        return false;
    }

    // Remove person at specified index from array with favorites and save it
    public static void removeFromFavorites(int index) {
        // The index must be a valid position in listWithFavorites. ContactsActivity passes the row
        // position from a view that shows this list directly.
        listWithFavorites.remove(index);
        saveFavorites();
    }

    // Save array with favorites
    public static void saveFavorites() {
        // Rebuilds the whole string from the list each time, so the stored value matches the list.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The name is percent-encoded (spaces aside), so a comma or semicolon in it cannot split
        // the entry; onCreate decodes it.
        String arrayWithFavorites = "";
        for (Person person : listWithFavorites) {
            arrayWithFavorites += Uri.encode(person.name, " ") + "," + person.phone + ";";
        }

        // Drops the trailing ";", so two entries give "Ann,123;Bo,456". An empty list stores the
        // empty string, which onCreate skips.
        if (arrayWithFavorites.length() > 0) {
            arrayWithFavorites = arrayWithFavorites.substring(0, arrayWithFavorites.length() - 1);
        }

        editor.putString("favorites", arrayWithFavorites);
        // commit writes to storage before returning.
        editor.commit();
    }

    // Add person to array with recents and save it
    public static void addToRecent(String name, String phone) {
        // Uses the same phone-based duplicate check as addToFavorites but returns no result.
        Boolean doAdd = true;
        for (Person person : listWithRecent) {
            if (person.phone.equals(phone)) {
                doAdd = false;
                break;
            }
        }

        if (doAdd) {
            listWithRecent.add(new Person(name, phone));
            saveRecent();
        }
    }

    // Remove person at specified index from array with recents and save it
    public static void removeFromRecent(int index) {
        listWithRecent.remove(index);
        saveRecent();
    }

    // Save array with recents
    public static void saveRecent() {
        // Uses the same format and trailing-separator handling as saveFavorites, under the key
        // recent.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String arrayWithRecent = "";
        for (Person person : listWithRecent) {
            arrayWithRecent += Uri.encode(person.name, " ") + "," + person.phone + ";";
        }

        if (arrayWithRecent.length() > 0) {
            arrayWithRecent = arrayWithRecent.substring(0, arrayWithRecent.length() - 1);
        }

        editor.putString("recent", arrayWithRecent);
        editor.commit();
    }

    /**
     * Unless recording, resets the timer label and status text. It then builds a recorder in the
     * order MediaRecorder requires: source, output format, then file and encoder, then prepare.
     */
    private void startUpRecorder() {
        // A recording in progress keeps its recorder, also when contacts finish loading meanwhile.
        if (boolIsRecording) {
            return;
        }
        // Resets the display so a new recording starts from 00:00 and the status shows the ready
        // text in green.
        textViewTimer.setText("00:00");
        recordStatus.setText(getString(R.string.button_record));
        recordStatus.setTextColor(Color.rgb(20, 178, 57));

        if (mediaRecorder != null) {
            // Frees the recorder prepared before (by onResume or after contacts load).
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(stringFilePath);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            // A recorder that failed to prepare cannot start, so it is freed and a tap on record
            // does nothing until the next onResume prepares one.
            System.out.println("MediaRecorder prepare failed");
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /* Get all contacts from array */
    public ArrayList<Person> getAllContacts() {
        // Returns the shared list itself, not a copy.
        return listWithPeople;
    }

    /* Get all contacts from phone */
    public void refreshContacts() {
        // Runs on the FetchFeed background thread. A new list is assigned first and then filled;
        // it is sorted only at the end.
        listWithPeople = new ArrayList<Person>();
        ArrayList<String> arrayChar = new ArrayList<String>();

        ContentResolver cr = getContentResolver();
        // Each contact with a display name is looked up in the email table by its id. A contact
        // with no email rows adds nothing, not even its letter header.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // A contact without a display name has no letter to be listed under.
                if (name == null || name.length() == 0) {
                    continue;
                }
                // The header letter is the first character, upper-cased in the device locale.
                // arrayChar keeps one header per letter, and a header is added only when a contact
                // with that letter has at least one email.
                String stringChar = name.substring(0, 1).toUpperCase(Locale.getDefault());

                Cursor pCur = cr
                        .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);

                while (pCur.moveToNext()) {

                    if (!arrayChar.contains(stringChar)) {
                        arrayChar.add(stringChar);
                        listWithPeople.add(new Person(stringChar, null));
                    }

                    String email = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                    // Adds one entry per email, so a contact with two emails appears twice. The
                    // email goes in the phone field, which ContactsActivity shows and favorites
                    // compare on.
                    listWithPeople.add(new Person(name, email));
                }
                pCur.close();
            }
        }
        cur.close();

        // Sorting by name puts each single-letter header before the names it starts. "A" sorts
        // before "Alice" because a shorter prefix compares lower, and both come before "B" and
        // "bob".
        Collections.sort(listWithPeople, new PersonNameComparator());
    }

    /**
     * A plain pair of name and phone; a null phone marks a letter-header row.
     */
    public static class Person {
        public String name;
        public String phone;

        public Person() {

        }

        public Person(String name, String phone) {
            this.name = name;
            this.phone = phone;
        }
    }

    // Class with comparator to sort array with contacts
    public class PersonNameComparator implements Comparator<Person> {
        public int compare(Person left, Person right) {
            // Ignores case, so a lowercase name sorts under its uppercase letter header.
            return left.name.compareToIgnoreCase(right.name);
        }
    }

    /* AsyncTask to load contacts */
    public class FetchFeed extends AsyncTask<Void, Void, Void> {

        /**
         * Runs refreshContacts off the UI thread.
         */
        protected Void doInBackground(Void... arg0) {
            refreshContacts();

            return null;
        }

        /**
         * Runs on the UI thread after loading. It hides the loading label and prepares the
         * recorder, which startUpRecorder skips if a recording started in the meantime.
         */
        protected void onPostExecute(Void result) {
            textViewLoading.setVisibility(View.GONE);
            startUpRecorder();
        }
    }
}
