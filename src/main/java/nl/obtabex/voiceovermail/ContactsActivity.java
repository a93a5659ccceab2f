/*
 * Lets the user browse the contacts, favorites and recent lists kept as static fields of
 * RecordActivity, pick favorites from the full list and remove entries from the other two. Three
 * tab-like buttons each set exactly one of boolAll, boolFavorites and boolRecent and then call
 * refreshContacts, which recolours the buttons and puts a new PersonAdapter over the matching
 * list. In the All view a search box filters the contacts into listWithSearchResults. A tap in the
 * All view adds the entry to favorites. A long press in the Favorites or Recent view removes the
 * entry at that position through RecordActivity, which also saves the change.
 */
package nl.obtabex.voiceovermail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import nl.obtabex.voiceovermail.RecordActivity.Person;

public class ContactsActivity extends Activity {

    final Context context = this;
    PersonAdapter adapter;
    /**
     * True while the search box holds text. The item click handler and the All view then read from
     * listWithSearchResults instead of the full contact list, so a position always refers to the
     * list the adapter shows.
     */
    boolean searching;
    EditText editTextSearch;
    TextView textViewContactsHelp, buttonAll, buttonFavorites, buttonRecent;
    Typeface titleFont, buttonFont;
    ListView listViewCall;
    /**
     * Rebuilt on each edit of the search box. It holds only entries with both a name and a phone,
     * so letter headers, which have a null phone, never appear in search results.
     */
    ArrayList<Person> listWithSearchResults;
    /**
     * Mode flags: the button handlers and the startup choice set just one of them to true. The
     * click and long-click handlers read them to decide whether a gesture adds or removes.
     */
    boolean boolAll = false;
    boolean boolFavorites = false;
    boolean boolRecent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_contacts);

        // PersonAdapter also applies both typefaces to every row, so they must be loaded before
        // the first refreshContacts call.
        titleFont = Typeface.createFromAsset(getAssets(), "Fonts/Roboto-Thin.ttf");
        buttonFont = Typeface.createFromAsset(getAssets(), "Fonts/Roboto-Regular.ttf");

        editTextSearch = (EditText) findViewById(R.id.contactsEditText);
        editTextSearch.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs on every edit of the search box, which is only visible in the All view.
            // Matching is a case-insensitive substring test on name or phone. For example, typing
            // "an" keeps "Ann" and "Dan" but no header rows.
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() > 0) {
                    searching = true;
                    listWithSearchResults = new ArrayList<Person>();

                    ArrayList<Person> tempListWithContacts = new ArrayList<Person>(RecordActivity.listWithPeople);
                    for (Person person : tempListWithContacts) {
                        if (person.name != null && person.phone != null) {
                            if (person.name.toLowerCase().contains(s.toString().toLowerCase()) || person.phone.toLowerCase().contains(s.toString().toLowerCase()))
                                listWithSearchResults.add(person);
                        }
                    }
                    adapter = new PersonAdapter(context, R.layout.list_item_contacts, listWithSearchResults);
                } else {
                    // Empty text returns to the full list, headers included.
                    searching = false;
                    adapter = new PersonAdapter(context, R.layout.list_item_contacts, RecordActivity.listWithPeople);
                }
                // A new adapter is set instead of notifying the old one because the backing list
                // itself has changed.
                listViewCall.setAdapter(adapter);
            }
        });

        TextView buttonClose = (TextView) findViewById(R.id.buttonContactsClose);
        buttonClose.setTypeface(buttonFont);
        buttonClose.setText(getString(R.string.button_close));
        buttonClose.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        textViewContactsHelp = (TextView) findViewById(R.id.textViewContactsHelp);
        textViewContactsHelp.setTypeface(titleFont);
        textViewContactsHelp.setText(getString(R.string.label_help_favorites));

        buttonAll = (TextView) findViewById(R.id.buttonAll);
        buttonAll.setTypeface(buttonFont);
        buttonAll.setText(getString(R.string.button_all));
        buttonAll.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                boolAll = true;
                boolFavorites = false;
                boolRecent = false;
                refreshContacts();
            }
        });

        buttonFavorites = (TextView) findViewById(R.id.buttonFavorites);
        buttonFavorites.setTypeface(buttonFont);
        buttonFavorites.setText(getString(R.string.button_favorites));
        buttonFavorites.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                boolAll = false;
                boolFavorites = true;
                boolRecent = false;
                refreshContacts();
            }
        });

        buttonRecent = (TextView) findViewById(R.id.buttonRecent);
        buttonRecent.setTypeface(buttonFont);
        buttonRecent.setText(getString(R.string.button_recent));
        buttonRecent.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                boolAll = false;
                boolFavorites = false;
                boolRecent = true;
                refreshContacts();
            }
        });

        // Starts in Favorites if any exist, else in Recent if any exist, else in All. Only the
        // flags are set here; the list is filled by the refreshContacts call at the end, after
        // listViewCall has been found.
        if (RecordActivity.listWithFavorites.size() > 0) {
            boolFavorites = true;
        } else if (RecordActivity.listWithRecent.size() > 0) {
            boolRecent = true;
        } else {
            boolAll = true;
        }

        listViewCall = (ListView) findViewById(R.id.listViewContacts);
        listViewCall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adding only happens in the All view; in Favorites or Recent a tap does nothing.
                if (!(boolFavorites || boolRecent)) {
                    Person person;

                    // The position must be read from the same list the current adapter shows, and
                    // searching says which list that is.
                    if (searching) {
                        person = listWithSearchResults.get(position);
                    } else {
                        person = RecordActivity.listWithPeople.get(position);
                    }

                    // Header rows have a null phone and cannot become favorites. addToFavorites
                    // returns false for a phone that is already present, so the list is redrawn
                    // only when a star is actually added.
                    if (person.name != null && person.phone != null) {
                        if (RecordActivity.addToFavorites(person.name, person.phone)) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });

        listViewCall.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as an index into the static list. This works
                // because in these views the adapter shows that same list in the same order.
                // RecordActivity also saves the changed list.
                if (boolFavorites || boolRecent) {
                    if (boolFavorites) {
                        RecordActivity.removeFromFavorites(position);
                    } else {
                        RecordActivity.removeFromRecent(position);
                    }
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        refreshContacts();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Gives the active mode's button white text on blue and gives the other two buttons the
     * inverse, then sets a new adapter over that mode's list. In All mode, a search in progress
     * keeps its filtered results. The search box is hidden in the other two modes, so typing
     * cannot replace their adapters.
     */
    public void refreshContacts() {
        if (boolAll) {
            buttonAll.setTextColor(Color.WHITE);
            buttonAll.setBackgroundColor(Color.rgb(68, 155, 199));
            buttonFavorites.setTextColor(Color.rgb(68, 155, 199));
            buttonFavorites.setBackgroundColor(Color.WHITE);
            buttonRecent.setTextColor(Color.rgb(68, 155, 199));
            buttonRecent.setBackgroundColor(Color.WHITE);
            adapter = new PersonAdapter(context, R.layout.list_item_contacts, searching ? listWithSearchResults : RecordActivity.listWithPeople);
            editTextSearch.setVisibility(View.VISIBLE);
        } else if (boolFavorites) {
            buttonAll.setTextColor(Color.rgb(68, 155, 199));
            buttonAll.setBackgroundColor(Color.WHITE);
            buttonFavorites.setTextColor(Color.WHITE);
            buttonFavorites.setBackgroundColor(Color.rgb(68, 155, 199));
            buttonRecent.setTextColor(Color.rgb(68, 155, 199));
            buttonRecent.setBackgroundColor(Color.WHITE);
            adapter = new PersonAdapter(context, R.layout.list_item_contacts, RecordActivity.listWithFavorites);
            editTextSearch.setVisibility(View.GONE);
        } else {
            buttonAll.setTextColor(Color.rgb(68, 155, 199));
            buttonAll.setBackgroundColor(Color.WHITE);
            buttonFavorites.setTextColor(Color.rgb(68, 155, 199));
            buttonFavorites.setBackgroundColor(Color.WHITE);
            buttonRecent.setTextColor(Color.WHITE);
            buttonRecent.setBackgroundColor(Color.rgb(68, 155, 199));
            adapter = new PersonAdapter(context, R.layout.list_item_contacts, RecordActivity.listWithRecent);
            editTextSearch.setVisibility(View.GONE);
        }
        listViewCall.setAdapter(adapter);
    }

    /**
     * Builds every row itself from the list it was given. That list is either a live static list
     * from RecordActivity or the search copy, so notifyDataSetChanged shows changes made to it.
     */
    public class PersonAdapter extends ArrayAdapter<Person> {

        int layoutResourceId;
        Context context;
        /**
         * The same list passed to the superclass; getView reads entries from it by position.
         */
        ArrayList<Person> data = null;

        public PersonAdapter(Context context, int layoutResourceId, ArrayList<Person> data) {
            super(context, layoutResourceId, data);

            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PersonHolder holder;
            View row;

            // A fresh row is inflated on every call and convertView is not used. No hidden view or
            // star from an earlier row carries over, and the star starts in whatever state the
            // layout gives it.
            LayoutInflater inflater = getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new PersonHolder();
            holder.textViewChar = (TextView) row.findViewById(R.id.textViewChar_contacts);
            holder.textViewChar.setTypeface(buttonFont);
            holder.textViewName = (TextView) row.findViewById(R.id.textViewName_contacts);
            holder.textViewName.setTypeface(titleFont);
            holder.textViewPhone = (TextView) row.findViewById(R.id.textViewPhone_contacts);
            holder.textViewPhone.setTypeface(buttonFont);
            holder.checkedContacts = (ImageView) row.findViewById(R.id.checkedContacts);
            row.setTag(holder);

            Person person = data.get(position);

            // A null phone marks a letter header, so only the letter view shows. Otherwise the
            // name and phone show and the letter view is hidden.
            if (person.phone != null) {
                holder.textViewName.setText(person.name);
                holder.textViewPhone.setText(person.phone);
                holder.textViewChar.setVisibility(View.GONE);
            } else {
                holder.textViewChar.setText(person.name);
                holder.textViewName.setVisibility(View.GONE);
                holder.textViewPhone.setVisibility(View.GONE);
            }

            // The star is drawn only in the All view, for a non-header entry whose phone equals
            // the phone of some favorite. Favorites are matched by phone, not by name.
            if (person.name != null && person.phone != null && !boolFavorites && !boolRecent) {
                for (Person currentPerson : RecordActivity.listWithFavorites) {
                    if (currentPerson.phone.equals(person.phone)) {
                        holder.checkedContacts.setImageResource(R.drawable.check_star_favorites);
                        holder.checkedContacts.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            return row;
        }
    }

    /**
     * Holds a row's views. It is stored as the row tag, but getView looks the views up again for
     * every row it inflates.
     */
    public class PersonHolder {
        ImageView checkedContacts;
        TextView textViewName, textViewPhone, textViewChar;
    }
}
