/*
 * Tests RegisterActivity reached from a first launch with empty preferences. A valid save stores
 * name, address and the id the server returns and closes the screen; the checks run in order name,
 * then terms, then a confirmation when the address is empty. It also covers the terms link and an
 * unreachable server, after which the screen stays open with nothing stored.
 */
package nl.obtabex.voiceovermail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RegisterTest extends AppTest {

    RegisterActivity open() {
        return next(launch(), RegisterActivity.class);
    }

    @Test
    public void registerStoresTheUserTheServerReturnsAndCloses() {
        RegisterActivity activity = open();
        activity.editTextName.setText("Ann Lee");
        activity.editTextEmail.setText("ann@home.example");
        ImageView checkbox = activity.findViewById(R.id.checkboxRegister);
        // The checkbox is an image that swaps drawables when clicked; checked means the terms are
        // accepted.
        checkbox.performClick();
        assertEquals(R.drawable.checkbox_checked, shown(checkbox));

        activity.findViewById(R.id.buttonSave).performClick();
        // The request runs in the background, so the test waits for the screen to finish.
        waitUntil(activity::isFinishing);

        assertEquals("Ann Lee", preferences().getString("name", null));
        assertEquals("ann@home.example", preferences().getString("email", null));
        // "1" is the first id a new ApiServer hands out.
        assertEquals("1", preferences().getString("userid", null));
    }

    @Test
    public void termsTextOpensTheTermsPage() {
        RegisterActivity activity = open();
        activity.findViewById(R.id.textViewTerms).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://app.example/terms.php", intent.getDataString());
    }

    @Test
    public void checksNameThenTermsThenAsksToContinueWithoutEmail() {
        RegisterActivity activity = open();
        View save = activity.findViewById(R.id.buttonSave);

        save.performClick();
        // An empty name is checked first, through the dialog's message.
        assertEquals(activity.getString(R.string.label_enter_name), String.valueOf(shadowOf(latestDialog()).getMessage()));

        activity.editTextName.setText("Ann Lee");
        save.performClick();
        // With a name but unchecked terms the register-failed dialog explains the terms.
        assertEquals(activity.getString(R.string.title_register_failed), title(latestDialog()));
        assertEquals(activity.getString(R.string.label_terms_not_accepted), String.valueOf(shadowOf(latestDialog()).getMessage()));

        activity.findViewById(R.id.checkboxRegister).performClick();
        save.performClick();
        AlertDialog confirm = latestDialog();
        assertEquals(activity.getString(R.string.title_no_email), title(confirm));
        // Nothing is saved while the no-address confirmation is open.
        assertNull(preferences().getString("name", null));

        // Confirming registers with the address stored as an empty string.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
        assertEquals("", preferences().getString("email", null));
    }

    @Test
    public void unreachableServerShowsNoInternetAndStays() {
        RegisterActivity activity = open();
        // With the server stopped, the connection fails and executeRequest returns "error".
        server.stop();
        activity.editTextName.setText("Ann Lee");
        activity.editTextEmail.setText("ann@home.example");
        activity.findViewById(R.id.checkboxRegister).performClick();
        activity.findViewById(R.id.buttonSave).performClick();

        waitUntil(() -> latestDialog() != null);
        assertEquals(activity.getString(R.string.title_no_internet), title(latestDialog()));
        // The handler list empties once the request has ended, after which the progress bar is
        // hidden, the screen stays open and no id is stored.
        waitUntil(activity.listWithSendHandlers::isEmpty);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertFalse(activity.isFinishing());
        assertNull(preferences().getString("userid", null));
    }
}
