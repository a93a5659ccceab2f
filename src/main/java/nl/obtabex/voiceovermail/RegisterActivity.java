/*
 * Registration screen that collects a name and an optional email, requires the terms checkbox, and
 * sends a register_user request through the application object on a background task. The save
 * button's handler validates in a fixed order and then calls sendRegistration, either directly or
 * after the user agrees to continue without an email. sendRegistration fills the shared
 * handleParameters object and starts a SendHandler. That handler runs the request off the UI
 * thread and, on a success reply, stores the user in shared preferences and in static
 * RecordActivity fields before closing the screen. Started handlers are kept in a list so
 * onDestroy can cancel any still running.
 */
package nl.obtabex.voiceovermail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class RegisterActivity extends Activity
{
    final Context context = this;
    /**
     * The application context cast to AppDelegate; it runs the network request and shows the
     * no-internet dialog.
     */
    AppDelegate appDelegate;
    ProgressBar progressBar;
    /**
     * Holds each SendHandler started by sendRegistration until its onPostExecute removes it.
     * Repeated taps on save add one handler per tap.
     */
    ArrayList<SendHandler> listWithSendHandlers = new ArrayList<SendHandler>();
    /**
     * Written by sendRegistration and read by SendHandler, both in the background and in
     * onPostExecute. Each call replaces the object, so a handler reads whatever the latest call
     * stored.
     */
    JSONObject handleParameters;

    EditText editTextName;
    TextView textViewName;
    EditText editTextEmail;
    TextView textViewEmail;
    /**
     * Starts false on every creation and only the checkbox image click changes it, so the terms
     * must be ticked again each time this screen is built.
     */
    boolean agreeWithTerms;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        appDelegate = (AppDelegate) getApplicationContext();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_register);

        Typeface roboto_thin = Typeface.createFromAsset(getAssets(), "Fonts/Roboto-Thin.ttf");
        Typeface roboto_regular = Typeface.createFromAsset(getAssets(), "Fonts/Roboto-Regular.ttf");

        TextView textViewRegisterHelp = (TextView) findViewById(R.id.textViewRegisterHelp);
        textViewRegisterHelp.setTypeface(roboto_thin);
        textViewRegisterHelp.setText(getString(R.string.label_help_register));

        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextName.setTypeface(roboto_regular);
        textViewName = (TextView) findViewById(R.id.textViewNameRegister);
        textViewName.setTypeface(roboto_thin);
        textViewName.setText(getString(R.string.label_name));

        textViewEmail = (TextView) findViewById(R.id.textViewEmailRegister);
        textViewEmail.setTypeface(roboto_thin);
        textViewEmail.setText(getString(R.string.label_email));
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextEmail.setTypeface(roboto_regular);

        final TextView textViewTerms = (TextView) findViewById(R.id.textViewTerms);
        textViewTerms.setTypeface(roboto_thin);
        // The terms string is rendered as HTML. A tap anywhere on the text view opens the terms
        // page in a browser, not just on a link span.
        textViewTerms.setText(Html.fromHtml(getString(R.string.label_agree_terms)), TextView.BufferType.SPANNABLE);
        textViewTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms.php"));
                startActivity(intent);
            }
        });

        final ImageView checkboxRegister = (ImageView) findViewById(R.id.checkboxRegister);
        checkboxRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Flips the flag and swaps the drawable together, so the picture always matches
                // agreeWithTerms.
                if (agreeWithTerms)
                {
                    agreeWithTerms = false;
                    checkboxRegister.setImageResource(R.drawable.checkbox);
                } else
                {
                    agreeWithTerms = true;
                    checkboxRegister.setImageResource(R.drawable.checkbox_checked);
                }
            }
        });

        final TextView textViewSave = (TextView) findViewById(R.id.buttonSave);
        textViewSave.setTypeface(roboto_regular);
        textViewSave.setText(getString(R.string.button_save));
        textViewSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View arg0) {
                // Checks run in the order name, terms, email, and each failure shows a dialog and
                // returns, so only the first failing check is reported. For example, an empty name
                // with the terms unticked shows only the enter-name dialog.
                if (editTextName.getText().length() == 0)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.dialog_theme);
                    alertDialogBuilder.setTitle(getString(R.string.title_register_failed));
                    alertDialogBuilder.setMessage(getString(R.string.label_enter_name));
                    alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    return;
                }

                if (!agreeWithTerms)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.dialog_theme);
                    alertDialogBuilder.setTitle(getString(R.string.title_register_failed));
                    alertDialogBuilder.setMessage(getString(R.string.label_terms_not_accepted));
                    alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    return;
                }

                // A missing email does not block registration. Continue calls sendRegistration
                // with an empty email string, and Cancel only closes the dialog.
                if (editTextEmail.getText().length() == 0)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.dialog_theme);
                    alertDialogBuilder.setTitle(getString(R.string.title_no_email));
                    alertDialogBuilder.setMessage(getString(R.string.label_no_email));
                    alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialogBuilder.setPositiveButton(getString(R.string.button_continue), new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendRegistration();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    return;
                }

                sendRegistration();
            }
        });


        progressBar = (ProgressBar) findViewById(R.id.progressBarRegisterBig);
        // Stays hidden until sendRegistration shows it for a request.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only handlers not yet removed by onPostExecute remain here. cancel(true) interrupts a
        // running request, and an AsyncTask cancelled this way does not reach onPostExecute, so it
        // neither saves preferences nor calls finish.
        for (SendHandler sHandler: listWithSendHandlers)
        {
            if (sHandler != null)
            {
                sHandler.cancel(true);
            }
        }
    }

    public void sendRegistration()
    {
        // Shown before the request starts and hidden again in onPostExecute whatever the reply.
        progressBar.setVisibility(View.VISIBLE);

        SendHandler sendHandler = new SendHandler();
        listWithSendHandlers.add(sendHandler);

        // If building the parameters throws, the exception is only printed and the task still
        // executes with whatever keys were already set.
        try {

            handleParameters = new JSONObject();
            handleParameters.put("action", "register_user");
            // The endpoint travels inside the parameter object, because executeRequest is given
            // only this object.
            handleParameters.put("url", "https://app.example/api.php");

            handleParameters.put("name", editTextName.getText().toString());
            handleParameters.put("email", editTextEmail.getText().toString());
        } catch (Exception ex) {
            System.out.println(ex);
        }
        // Started with no arguments; doInBackground ignores its params and reads handleParameters
        // instead.
        sendHandler.execute();
    }



    private class SendHandler extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // A literal "error" reply becomes the no-internet dialog and then null. The dialog is
            // posted with runOnUiThread because this method runs on a background thread. Returning
            // null makes onPostExecute skip parsing, the same as a null reply from executeRequest.
            String result = appDelegate.executeRequest(handleParameters);
            if ((result != null) && (result.equals("error")))
            {
                runOnUiThread(new Runnable() {

                    public void run() {
                        appDelegate.showNoInternetDialog(context);

                    }
                });
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            try {
                if (result != null)
                {
                    // The reply must be a JSON object. A parse failure jumps to the catch below,
                    // which logs it and leaves the screen open.
                    JSONObject resultObject = new JSONObject(result);
                    // Only a "success" message stores the user and closes the screen. Any other
                    // message, or a missing key (which throws and is logged), leaves the activity
                    // open.
                    if (resultObject.getString("message").equals("success"))
                    {
                        SharedPreferences sharedPreferences = getSharedPreferences("VoiceOverMail", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

                        // Name and email are the values that were sent, even if the fields
                        // changed while the request was out.
                        sharedPreferencesEditor.putString("name", handleParameters.getString("name"));
                        sharedPreferencesEditor.putString("email", handleParameters.getString("email"));
                        // If the reply lacks user_id, getString throws here before commit, so
                        // nothing is saved even though name and email were already put on the
                        // editor.
                        sharedPreferencesEditor.putString("userid", resultObject.getString("user_id"));
                        sharedPreferencesEditor.commit();
                        // RecordActivity read these when it started, before the user registered.
                        RecordActivity.stringName = handleParameters.getString("name");
                        RecordActivity.stringEmail = handleParameters.getString("email");
                        RecordActivity.stringUserID = resultObject.getString("user_id");

                        // Runs only after the preferences are committed and RecordActivity is
                        // updated, so the screen it returns to can use the new user.
                        finish();

                    }
                }

            } catch (Exception exPost) { System.out.println(exPost); }
            // Whatever the reply, the request is over, so its progress bar goes.
            progressBar.setVisibility(View.GONE);

            this.cancel(true);
            // Dropping the finished handler keeps the list to running tasks only, so onDestroy has
            // nothing to cancel for completed requests.
            listWithSendHandlers.remove(this);
        }
    }
}
