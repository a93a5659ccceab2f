/*
 * Tests ContactsActivity, opened from a registered user's main screen, with three contacts that
 * give four address rows. It checks which tab opens first depending on stored favorites and
 * recent, the search that matches name or address, taps in All that add favorites, and long
 * presses that remove entries. Favorites and recent are stored as "name,address" pairs joined by
 * ";".
 */
package nl.obtabex.voiceovermail;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ContactsTest extends AppTest {

    /**
     * Sorted by name with a letter header before each group; Anna's two addresses each get a row.
     */
    static final List<String> ALL = List.of("A", "Alex alex@mail.example", "Anna anna@home.example", "Anna anna@work.example",
            "B", "Bob bob@mail.example");

    /**
     * Kept so a second open in the same test reuses this main screen instead of launching another.
     */
    RecordActivity record;

    @Before
    public void addContacts() {
        // Added out of alphabetical order, so ALL also checks the sorting.
        addContact("Bob", "bob@mail.example");
        addContact("Anna", "anna@home.example", "anna@work.example");
        addContact("Alex", "alex@mail.example");
    }

    ContactsActivity open() {
        if (record == null) {
            record = launchRegistered();
        }
        // Each call clicks the button again and builds a new ContactsActivity from the newest
        // started intent.
        record.findViewById(R.id.buttonContacts).performClick();
        return next(record, ContactsActivity.class);
    }

    static void assertSelected(TextView tab) {
        assertEquals(Color.WHITE, tab.getCurrentTextColor());
        // A selected tab has white text on this blue; an unselected one has a white background.
        assertEquals(Color.rgb(68, 155, 199), ((ColorDrawable) tab.getBackground()).getColor());
    }

    @Test
    public void opensOnFavoritesAndSwitchesTabs() {
        preferences().edit().putString("favorites", "Bob,bob@mail.example").putString("recent", "Anna,anna@home.example").commit();
        ContactsActivity activity = open();
        assertSelected(activity.buttonFavorites);
        assertEquals(List.of("Bob bob@mail.example"), rows(activity.listViewCall));
        assertEquals(View.GONE, activity.editTextSearch.getVisibility());

        activity.buttonRecent.performClick();
        assertSelected(activity.buttonRecent);
        assertEquals(List.of("Anna anna@home.example"), rows(activity.listViewCall));

        activity.buttonAll.performClick();
        assertSelected(activity.buttonAll);
        assertEquals(Color.WHITE, ((ColorDrawable) activity.buttonFavorites.getBackground()).getColor());
        assertEquals(ALL, rows(activity.listViewCall));
        assertEquals(View.VISIBLE, activity.editTextSearch.getVisibility());

        activity.findViewById(R.id.buttonContactsClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensOnRecentWithoutFavoritesAndOnAllWithNeither() {
        preferences().edit().putString("recent", "Anna,anna@home.example").commit();
        // Opens on Recent because there are no favorites.
        assertSelected(open().buttonRecent);
        // The second open reuses the same main screen, so it is the in-memory recent list, not the
        // preferences, that must be emptied for All to be chosen.
        RecordActivity.listWithRecent.clear();
        assertSelected(open().buttonAll);
    }

    @Test
    public void searchMatchesNameOrAddressIgnoringCase() {
        ContactsActivity activity = open();
        // "ANN" matches both Anna rows regardless of case, and the letter header is dropped from
        // the results.
        activity.editTextSearch.setText("ANN");
        assertEquals(List.of("Anna anna@home.example", "Anna anna@work.example"), rows(activity.listViewCall));
        activity.editTextSearch.setText("bob@");
        // Switching tabs and back keeps the search text, so All still shows only Bob.
        activity.buttonFavorites.performClick();
        activity.buttonAll.performClick();
        assertEquals(List.of("Bob bob@mail.example"), rows(activity.listViewCall));
        activity.editTextSearch.setText("");
        assertEquals(ALL, rows(activity.listViewCall));
    }

    @Test
    public void tapInAllAddsAFavoriteOnce() {
        // A comma in the name tests that the "name,address" format survives the round trip checked
        // at the end.
        addContact("Lee, Ann", "lee@mail.example");
        ContactsActivity activity = open();
        // Row 0 is the "A" header and adds nothing; row 3 is Anna's work address, and tapping it
        // twice still stores it once.
        tapRow(activity.listViewCall, 0);
        tapRow(activity.listViewCall, 3);
        tapRow(activity.listViewCall, 3);
        activity.editTextSearch.setText("bob");
        // Under the search "bob" the list holds only Bob's row, so row 0 is Bob.
        tapRow(activity.listViewCall, 0);

        assertEquals("Anna,anna@work.example;Bob,bob@mail.example", preferences().getString("favorites", null));
        assertEquals(R.drawable.check_star_favorites, shown(row(activity.listViewCall, 0).findViewById(R.id.checkedContacts)));
        activity.editTextSearch.setText("");
        // Row 2, Anna's home address, is no favorite, so its star is hidden.
        assertEquals(0, shown(row(activity.listViewCall, 2).findViewById(R.id.checkedContacts)));

        // Rows are now A, Alex, Anna home, Anna work, B, Bob, L, "Lee, Ann", so row 7 is the new
        // contact.
        tapRow(activity.listViewCall, 7);
        // Launching again reloads the favorites list from preferences.
        launch();
        assertEquals(List.of("Anna anna@work.example", "Bob bob@mail.example", "Lee, Ann lee@mail.example"),
                rows(RecordActivity.listWithFavorites));
    }

    @Test
    public void longPressRemovesFromFavoritesAndRecent() {
        preferences().edit().putString("favorites", "Bob,bob@mail.example;Alex,alex@mail.example")
                .putString("recent", "Anna,anna@home.example").commit();
        ContactsActivity activity = open();
        // Row 0 of Favorites is Bob, stored first.
        longPressRow(activity.listViewCall, 0);
        assertEquals(List.of("Alex alex@mail.example"), rows(activity.listViewCall));
        assertEquals("Alex,alex@mail.example", preferences().getString("favorites", null));

        activity.buttonRecent.performClick();
        longPressRow(activity.listViewCall, 0);
        // Removing the only recent entry leaves an empty string, not a missing key.
        assertEquals("", preferences().getString("recent", null));

        activity.buttonAll.performClick();
        // Row 1 in All is Alex; the long press there leaves the address book list unchanged.
        longPressRow(activity.listViewCall, 1);
        assertEquals(ALL, rows(RecordActivity.listWithPeople));
    }
}
