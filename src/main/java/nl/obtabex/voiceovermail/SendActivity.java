/*
 * Plays back a recorded audio file, lets the user pick receivers from favorite, recent or all
 * contacts (with a search box on the All tab), and sends the recording in two network steps. The
 * send button starts SendHandler, which uploads the file; a "file uploaded" reply builds
 * handleParameters and starts SaveHandler, which posts them and closes the screen on "success".
 * The tab flags, searching and adapter decide which list a tapped row's position is read from, and
 * listWithSelected is shared by the row views, the row click handler and the send button.
 * stringFilePath must be set from the intent before startUpPlayer runs, and onDestroy stops the
 * timers, releases the player and cancels any pending handlers.
 */
package nl.obtabex.voiceovermail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import nl.obtabex.voiceovermail.RecordActivity.Person;

import static nl.obtabex.voiceovermail.RecordActivity.addToRecent;
import static nl.obtabex.voiceovermail.RecordActivity.isSent;
import static nl.obtabex.voiceovermail.RecordActivity.listWithFavorites;
import static nl.obtabex.voiceovermail.RecordActivity.listWithPeople;
import static nl.obtabex.voiceovermail.RecordActivity.listWithRecent;
import static nl.obtabex.voiceovermail.RecordActivity.stringName;
import static nl.obtabex.voiceovermail.RecordActivity.stringUserID;

public class SendActivity extends Activity {

    /**
     * Holds the activity itself, so anonymous listeners and inner classes can pass it to dialogs
     * and adapters without qualifying this.
     */
    final Context context = this;
    AppDelegate appDelegate;
    JSONObject handleParameters;

    Typeface titleFont;
    Typeface buttonFont;

    /**
     * Tab flags: the tab buttons and the startup choice set exactly one to true. refreshContacts
     * tests boolAll first, then boolFavorites, and otherwise shows Recent.
     */
    boolean boolAll = false;
    boolean boolFavorites = false;
    boolean boolRecent = false;

    /**
     * Receivers picked so far, stored as new Person copies and matched to list entries by phone,
     * not by object identity.
     */
    ArrayList<Person> listWithSelected;
    ArrayList<Person> listWithSearchResults;
    EditText editTextSearch;

    PersonAdapter adapter;

    ListView listViewCall;
    /**
     * Switches the play button between its start and stop branches. It is cleared on stop and on
     * playback completion.
     */
    boolean boolIsPlaying;
    ImageView buttonPlay;
    MediaPlayer mediaPlayer;
    TextView textViewTimer;
    ProgressBar progressBar, progressBarBig;
    /**
     * Both timers are first created on the first play, so they stay null until then. timer drives
     * the seconds label and timerProgress drives the bar.
     */
    Timer timer, timerProgress;
    int intSeconds;
    /**
     * stringReceivers is the comma-joined phone list built by the send button and read when
     * SendHandler finishes.
     */
    String stringFilePath, stringNewFile, stringReceivers;
    TextView buttonRecent, buttonFavorites, buttonAll, buttonCancel, buttonSend;
    /**
     * True while the search box holds text. Together with boolAll it makes the row click read
     * listWithSearchResults instead of another list.
     */
    boolean searching;

    /**
     * Pending upload tasks are kept here so onDestroy can cancel them. Each task removes itself in
     * onPostExecute, and both run on the main thread, so the removal cannot clash with the loop in
     * onDestroy.
     */
    ArrayList<SendHandler> listWithSendHandlers = new ArrayList<SendHandler>();
    /**
     * First network step: it uploads the recording under a generated name and, on a "file
     * uploaded" reply, chains into SaveHandler using the returned server file name.
     */
    private class SendHandler extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... args) {
            String returnString = null;
            File fileRecording = new File(stringFilePath);

            Calendar c = Calendar.getInstance();
            // The name is twelve digits of year, month, day, hour and minute, then stringName
            // without spaces and in lower case. For example, "Ann Lee" gives the digits followed
            // by "annlee.m4a".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
            String strDate = sdf.format(c.getTime());
            String filename = strDate + stringName.replace(" ", "").toLowerCase(Locale.getDefault()) + ".m4a";
            returnString = appDelegate.uploadFile(fileRecording, filename);
            // uploadFile reports a network failure as the string "error". It is turned into null
            // so onPostExecute skips parsing. The dialog and progress bar are touched through
            // runOnUiThread because doInBackground runs off the main thread.
            if(returnString != null && returnString.equals("error")) {
                returnString = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarBig.setVisibility(View.GONE);
                        appDelegate.showNoInternetDialog(context);
                    }
                });
            }
            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {
            if(result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getString throws JSONException when "message" is missing; the catch below
                    // then hides the progress bar.
                    String s = jsonObject.getString("message");
                    if(s.equals("file uploaded")) {
                        stringNewFile = jsonObject.getString("file");
                        // Each selected person is added to the recent list as soon as the upload
                        // succeeds, before the save step has answered.
                        for (Person p : listWithSelected) {
                            addToRecent(p.name, p.phone);
                        }
                        // handleParameters is a field, not a task argument, so it must be filled
                        // before execute; SaveHandler reads it in its background method.
                        handleParameters = new JSONObject();
                        handleParameters.put("action", "save_audio");
                        handleParameters.put("url", "https://recordapp.example/api.php");
                        handleParameters.put("file", stringNewFile);
                        handleParameters.put("user_id", stringUserID);
                        handleParameters.put("receivers", stringReceivers);
                        SaveHandler saveHandler = new SaveHandler();
                        listWithSaveHandlers.add(saveHandler);
                        saveHandler.execute();
                    } else {
                        progressBarBig.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    progressBarBig.setVisibility(View.GONE);
                    System.out.println(e);
                }
            }
            // The finished task marks itself cancelled and leaves the tracking list, so onDestroy
            // no longer touches it.
            this.cancel(true);
            listWithSendHandlers.remove(this);
        }
    }

    ArrayList<SaveHandler> listWithSaveHandlers = new ArrayList<SaveHandler>();
    /**
     * Second network step. It posts handleParameters, and only a "success" message deletes the
     * local recording, sets isSent and closes the activity. Any other reply leaves both the file
     * and the screen in place, and hides the progress bar.
     */
    private class SaveHandler extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... args) {
            // A failed request also comes back as "error" and is turned into null here. Unlike the
            // upload step, the progress bar is hidden later by onPostExecute, which hides it in
            // every case.
            String returnString = appDelegate.executeRequest(handleParameters);
            if(returnString != null && returnString.equals("error")) {
                returnString = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appDelegate.showNoInternetDialog(context);
                    }
                });
            }
            return returnString;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if(result != null) {
                    JSONObject jsonObject = new JSONObject(result);
                    String s = jsonObject.getString("message");
                    if (s.equals("success")) {
                        File fileRecording = new File(stringFilePath);
                        // The recording is deleted before finish, so the closed screen leaves no
                        // local copy of a saved message.
                        fileRecording.delete();
                        isSent = true;
                        finish();
                    }
                }
            } catch (JSONException e) {
                System.out.println(e);
            }
            // Runs for every outcome, including null, an unparsable reply and after finish on
            // success.
            progressBarBig.setVisibility(View.GONE);
            this.cancel(true);
            listWithSaveHandlers.remove(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the application object to be an AppDelegate; otherwise it throws
        // ClassCastException.
        appDelegate = (AppDelegate) getApplicationContext();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_send);

        listWithSelected = new ArrayList<Person>();

        // Both typefaces are loaded once here and reused by every row PersonAdapter inflates.
        titleFont = Typeface.createFromAsset(getAssets(), "Fonts/Roboto-Thin.ttf");
        buttonFont = Typeface.createFromAsset(getAssets(), "Fonts/Roboto-Regular.ttf");

        TextView textViewHelp = (TextView) findViewById(R.id.textViewSendHelp);
        textViewHelp.setTypeface(titleFont);
        textViewHelp.setText(getString(R.string.label_email_recording));

        editTextSearch = (EditText) findViewById(R.id.sendEditText);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs whenever the box holds text; an empty box restores the full list.
                if(s.length() > 0) {
                    searching = true;
                    listWithSearchResults = new ArrayList<Person>();
                    // The search works on a copy of listWithPeople. Only entries with both a name
                    // and a phone take part, so letter header rows never match. The match is a
                    // case-insensitive substring of either field; typing "an" matches "Ann" and
                    // "Dana".
                    ArrayList<Person> temp = new ArrayList<Person>(listWithPeople);
                    for(Person p: temp) {
                        if(p.name != null && p.phone != null) {
                            if(p.name.toLowerCase().contains(s.toString().toLowerCase()) || p.phone.toLowerCase().contains(s.toString().toLowerCase())) {
                                listWithSearchResults.add(p);
                            }
                        }
                    }
                    // The new adapter replaces whichever one was shown. The box is only visible on
                    // the All tab, so in practice this runs there.
                    adapter = new PersonAdapter(context, R.layout.list_item_contacts, listWithSearchResults);
                } else {
                    searching = false;
                    adapter = new PersonAdapter(context, R.layout.list_item_contacts, listWithPeople);
                }
                listViewCall.setAdapter(adapter);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        buttonCancel = (TextView) findViewById(R.id.buttonCancel);
        buttonCancel.setTypeface(buttonFont);
        buttonCancel.setText(getString(R.string.button_cancel));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel asks first. OK deletes the recording and closes without sending, while
                // the negative button only dismisses the dialog.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.dialog_theme);
                alertDialogBuilder.setTitle(getString(R.string.title_dont_send));
                alertDialogBuilder.setMessage(getString(R.string.label_confirm_cancel_send));
                alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        File fileRecording = new File(stringFilePath);
                        fileRecording.delete();
                        finish();
                    }
                });
                alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        buttonPlay = (ImageView)findViewById(R.id.buttonPlay);
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop branch: it cancels both timers, resets the label and bar, then stops and
                // resets the player. startUpPlayer then releases it and prepares a fresh one, so
                // the next play starts from the beginning.
                if(boolIsPlaying) {
                    boolIsPlaying = false;
                    timer.cancel();
                    timerProgress.cancel();
                    textViewTimer.setText("00:00");
                    progressBar.setProgress(0);
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    startUpPlayer();
                } else {
                    boolIsPlaying = true;
                    textViewTimer.setText("00:00");
                    mediaPlayer.start();
                    buttonPlay.setImageResource(R.drawable.stop_button);
                    // The seconds counter restarts from zero on each play.
                    intSeconds = 0;

                    //Progress timer
                    timerProgress = new Timer();
                    timerProgress.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A tick queued before onDestroy can run after it released the
                                    // player.
                                    if(mediaPlayer == null) {
                                        return;
                                    }
                                    // Position over duration gives a percentage: 1500 ms played of
                                    // 6000 ms gives 0.25 times 100, which is 25.
                                    int progress = (int)((double)mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration() * 100);
                                    progressBar.setProgress(progress);
                                }
                            });
                        }
                    }, 100, 100);

                    //Counter time
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The label is derived from the tick count. For 75 ticks,
                                    // minute is 1 and second is 15, giving "01:15". Each part is
                                    // padded to two digits only below 10.
                                    intSeconds++;
                                    int second = intSeconds;
                                    int minute = 0;

                                    if(intSeconds >= 60) {
                                        minute = intSeconds / 60;
                                        second = intSeconds - (minute * 60);
                                    }

                                    String stringSecond = String.valueOf(second);
                                    String stringMinute = String.valueOf(minute);

                                    if(second < 10) {
                                        stringSecond = "0" + stringSecond;
                                    }

                                    if(minute < 10) {
                                        stringMinute = "0" + stringMinute;
                                    }

                                    textViewTimer.setText(stringMinute + ":" + stringSecond);
                                }
                            });
                        }
                    }, 1000, 1000);
                }
            }
        });

        progressBarBig = (ProgressBar) findViewById(R.id.progressBarSendBig);
        progressBarBig.setVisibility(View.GONE);

        buttonSend = (TextView) findViewById(R.id.buttonSend);
        buttonSend.setTypeface(buttonFont);
        buttonSend.setText(getString(R.string.button_send));
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With two receivers whose phones are A and B, the loop builds "A,B," and the
                // substring drops the trailing comma, giving "A,B". An empty selection shows a
                // dialog instead of sending.
                if(listWithSelected.size() > 0) {
                    stringReceivers = "";
                    for(Person p: listWithSelected) {
                        stringReceivers += p.phone + ",";
                    }
                    stringReceivers = stringReceivers.substring(0, stringReceivers.length() - 1);
                    // The big progress bar stays visible until one of the handlers hides it.
                    progressBarBig.setVisibility(View.VISIBLE);
                    SendHandler sendHandler = new SendHandler();
                    listWithSendHandlers.add(sendHandler);
                    sendHandler.execute();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.dialog_theme);
                    alertDialogBuilder.setTitle(getString(R.string.title_send_failed));
                    alertDialogBuilder.setMessage(getString(R.string.label_select_receiver));
                    alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });

        textViewTimer = (TextView) findViewById(R.id.textViewTimerSend);
        textViewTimer.setTypeface(buttonFont);
        textViewTimer.setText("00:00");

        progressBar = (ProgressBar) findViewById(R.id.progressBarSend);
        progressBar.setProgress(0);

        buttonAll = (TextView) findViewById(R.id.buttonAllSend);
        buttonAll.setTypeface(buttonFont);
        buttonAll.setText(getString(R.string.button_all));
        buttonAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolAll = true;
                boolFavorites = false;
                boolRecent = false;
                refreshContacts();
            }
        });

        buttonFavorites = (TextView) findViewById(R.id.buttonFavoritesSend);
        buttonFavorites.setTypeface(buttonFont);
        buttonFavorites.setText(getString(R.string.button_favorites));
        buttonFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolAll = false;
                boolFavorites = true;
                boolRecent = false;
                refreshContacts();
            }
        });

        buttonRecent = (TextView) findViewById(R.id.buttonRecentSend);
        buttonRecent.setTypeface(buttonFont);
        buttonRecent.setText(getString(R.string.button_recent));
        buttonRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolAll = false;
                boolFavorites = false;
                boolRecent = true;
                refreshContacts();
            }
        });

        // Initial tab: Favorites if there are any, else Recent if there are any, else All. It must
        // be chosen before refreshContacts runs below.
        if(listWithFavorites.size() > 0) {
            boolFavorites = true;
        } else {
            if(listWithRecent.size() > 0) {
                boolRecent = true;
            } else {
                boolAll = true;
            }
        }

        // listViewCall is assigned before refreshContacts is first called, because that method
        // sets its adapter.
        listViewCall = (ListView) findViewById(R.id.listViewContactsSend);
        listViewCall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is mapped into one list, chosen first by search state on the All tab
                // and then by the active tab. That list must be the one the shown adapter was built
                // from.
                Person currentPerson;
                if(searching && boolAll) {
                    currentPerson = listWithSearchResults.get(position);
                } else {
                    if(boolFavorites) {
                        currentPerson = listWithFavorites.get(position);
                    } else {
                        if(boolRecent) {
                            currentPerson = listWithRecent.get(position);
                        } else {
                            currentPerson = listWithPeople.get(position);
                        }
                    }
                }
                // Rows without a name or phone are letter headers and are ignored. Tapping a
                // selected phone removes it, and tapping any other adds a copy.
                // notifyDataSetChanged redraws the check marks.
                if(currentPerson.name != null && currentPerson.phone != null) {
                    boolean inList = false;
                    for (Person selectedPerson : listWithSelected) {
                        if (currentPerson.phone.equals(selectedPerson.phone)) {
                            // Breaking right after the removal stops the for-each from advancing
                            // over the changed list, which would throw
                            // ConcurrentModificationException.
                            listWithSelected.remove(selectedPerson);
                            inList = true;
                            break;
                        }
                    }
                    if(!inList) {
                        Person person = new Person(currentPerson.name, currentPerson.phone);
                        listWithSelected.add(person);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        refreshContacts();

        // The path must be read before startUpPlayer, which uses it as the data source. The cancel
        // dialog and both handlers read it too.
        stringFilePath = getIntent().getStringExtra("stringFilePath");
        startUpPlayer();

    }

    /**
     * Back is swallowed, so the screen closes only through Cancel or a successful save.
     */
    @Override
    public void onBackPressed() {
        //Nothing
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback timers would otherwise keep ticking and read the released player.
        if(timer != null) {
            // Both timers are created together on the first play, so a non-null timer means
            // timerProgress exists too.
            timer.cancel();
            timerProgress.cancel();
        }
        mediaPlayer.release();
        // Clearing the field makes progress ticks still queued on the main thread return early
        // instead of using the released player.
        mediaPlayer = null;
        // Cancelled AsyncTasks do not run onPostExecute, so no handler touches views or calls
        // finish after the activity is destroyed.
        for(SendHandler sendHandler: listWithSendHandlers) {
            if(sendHandler != null) {
                sendHandler.cancel(true);
            }
        }
        for(SaveHandler saveHandler: listWithSaveHandlers) {
            if(saveHandler != null) {
                saveHandler.cancel(true);
            }
        }
    }

    /**
     * Shows the play icon and replaces any old player with a new one, prepared synchronously from
     * stringFilePath. A failed prepare is only logged, which leaves an unprepared player behind.
     */
    private void startUpPlayer() {
        buttonPlay.setImageResource(R.drawable.play_button);
        if(mediaPlayer != null) {
            // The previous player was reset by a stop or completion and is freed here.
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion can only follow a start, so both timers exist here. The bar is left
                // full, and the player is rebuilt so play can start again from the beginning.
                boolIsPlaying = false;
                mediaPlayer.reset();
                timer.cancel();
                timerProgress.cancel();
                progressBar.setProgress(100);
                startUpPlayer();
            }
        });
        try {
            mediaPlayer.setDataSource(stringFilePath);
            mediaPlayer.prepare();
        } catch (IOException e) {
            System.out.println("MediaPlayer prepare failed");
        }
    }

    /**
     * Marks the active tab white on blue and the other two blue on white, then shows that tab's
     * list. On All it keeps the filtered results while searching, and the search box is shown only
     * there. The buttons, editTextSearch and listViewCall must already be assigned.
     */
    public void refreshContacts() {
        if(boolAll) {
            buttonAll.setTextColor(Color.WHITE);
            buttonAll.setBackgroundColor(Color.rgb(68,155,199));
            buttonFavorites.setTextColor(Color.rgb(68,155,199));
            buttonFavorites.setBackgroundColor(Color.WHITE);
            buttonRecent.setTextColor(Color.rgb(68,155,199));
            buttonRecent.setBackgroundColor(Color.WHITE);
            // load the adapter
            if(searching) {
                adapter = new PersonAdapter(context, R.layout.list_item_contacts, listWithSearchResults);
            } else {
                adapter = new PersonAdapter(context, R.layout.list_item_contacts, listWithPeople);
            }
            editTextSearch.setVisibility(View.VISIBLE);
        } else {
            if(boolFavorites) {
                buttonAll.setTextColor(Color.rgb(68,155,199));
                buttonAll.setBackgroundColor(Color.WHITE);
                buttonFavorites.setTextColor(Color.WHITE);
                buttonFavorites.setBackgroundColor(Color.rgb(68,155,199));
                buttonRecent.setTextColor(Color.rgb(68,155,199));
                buttonRecent.setBackgroundColor(Color.WHITE);
                // load the adapter
                adapter = new PersonAdapter(context, R.layout.list_item_contacts, listWithFavorites);
                editTextSearch.setVisibility(View.GONE);
            } else {
                buttonAll.setTextColor(Color.rgb(68,155,199));
                buttonAll.setBackgroundColor(Color.WHITE);
                buttonFavorites.setTextColor(Color.rgb(68,155,199));
                buttonFavorites.setBackgroundColor(Color.WHITE);
                buttonRecent.setTextColor(Color.WHITE);
                buttonRecent.setBackgroundColor(Color.rgb(68,155,199));
                // load the adapter
                adapter = new PersonAdapter(context, R.layout.list_item_contacts, listWithRecent);
                editTextSearch.setVisibility(View.GONE);
            }
        }
        // set the adapter
        listViewCall.setAdapter(adapter);
    }

    /**
     * Row view references. getView stores one as each row's tag but builds a new holder for every
     * row.
     */
    public class PersonHolder {
        ImageView checkedContacts;
        TextView textViewChar;
        TextView textViewName;
        TextView textViewPhone;
    }

    /**
     * The adapter reads positions from the same list object it was given. The row click handler
     * maps positions into that same list, so the two must stay in step.
     */
    public class PersonAdapter extends ArrayAdapter<Person>
    {
        Context context;
        int layoutResourceId;
        ArrayList<Person> data = null;

        public PersonAdapter(Context context, int resource, ArrayList<Person> data)
        {
            super(context, resource, data);
            this.layoutResourceId = resource;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row;
            PersonHolder holder;

            // convertView is not reused; a new row is inflated for every position.
            LayoutInflater inflater = getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new PersonHolder();
            holder.textViewChar = (TextView)row.findViewById(R.id.textViewChar_contacts);
            holder.textViewChar.setTypeface(buttonFont);
            holder.textViewName = (TextView)row.findViewById(R.id.textViewName_contacts);
            holder.textViewName.setTypeface(titleFont);
            holder.textViewPhone = (TextView)row.findViewById(R.id.textViewPhone_contacts);
            holder.textViewPhone.setTypeface(buttonFont);
            holder.checkedContacts = (ImageView)row.findViewById(R.id.checkedContacts);
            row.setTag(holder);

            Person person = data.get(position);

            // Entries with a phone are contact rows, and the check mark appears when a selected
            // copy has the same phone. Entries without a phone are header rows that show only the
            // name in textViewChar.
            if (person.phone != null) {
                holder.textViewName.setText(person.name);
                holder.textViewPhone.setText(person.phone);
                holder.textViewChar.setVisibility(View.GONE);
                // Every selected copy has a phone, because the click handler only adds people with
                // both a name and a phone.
                for(Person p2: listWithSelected) {
                    if(p2.phone.equals(person.phone)) {
                        holder.checkedContacts.setImageResource(R.drawable.check_favorites);
                        holder.checkedContacts.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            } else {
                holder.textViewChar.setText(person.name);
                holder.textViewName.setVisibility(View.GONE);
                holder.textViewPhone.setVisibility(View.GONE);
            }

            return row;
        }
    }

}
