/*
 * Runs a launch gate that signs the user in with Google, registers them with a remote endpoint,
 * checks the app version and then checks for a required companion package. A delayed start reads a
 * saved email; without one the sign-in layout appears, otherwise server() runs a "check". A "new"
 * or "old" reply saves the email and calls loadn(), which fetches a messaging token and sends a
 * "version" request. A matching version leads to main(), which opens processing or shows the
 * install prompt. The shared field op decides both what server() sends and how its reply is read.
 */
package com.obvovio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    TextView number;
    int count =0;
    /**
     * All three start hidden; each is shown for one outcome: the update prompt, the sign-in
     * screen, or the screen asking for the companion package.
     */
    ConstraintLayout updatelayout,signinlayout,anslayout;
    ImageView flashgif;
    private GoogleApiClient googleApiClient;
    /**
     * The mail value "0" means no saved account. Version is the local value compared with the
     * server's reply.
     */
    String name = "", imgurl = "", mail = "", op = "",version = "v9";
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Matched in onActivityResult so only the sign-in result reaches handleSignInResult.
     */
    final int RC_SIGN_IN = 1;
    String url ="https://api.example/obvovio/v6/index.php";
    /**
     * Filled by loadn() before the "version" request. It becomes "nil" if the token lookup fails.
     */
    String token ="";
    /**
     * Created on the first server() call and reused for every later request.
     */
    RequestQueue requestQueue;


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        number = findViewById(R.id.numbers);
        updatelayout = findViewById(R.id.updatelayout);
        // The views are hidden until next() or a server reply picks which layout to show.
        updatelayout.setVisibility(View.GONE);
        signinlayout = findViewById(R.id.signuplayout);
        signinlayout.setVisibility(View.GONE);
        anslayout = findViewById(R.id.asnlayout);
        anslayout.setVisibility(View.GONE);

        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                requestEmail().
                build();

        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);

        // Waits 3000 ms before next() runs, so the start screen stays visible first.
        new Handler().postDelayed(new Runnable() {


            @Override
            public void run() {
                next();
            }
        }, 3000);

    }

    /**
     * Chooses between showing sign-in and re-checking a saved account. It is also used as the
     * retry path after a failed sign-in.
     */
    public void next() {

        SharedPreferences sharedPreferences = getSharedPreferences(Config.SHARED_PREF_NAMELOG, MODE_PRIVATE);
        // The key is Config.ID, whose value is "0". The default "0" covers a first launch or an
        // unsaved account.
        mail = sharedPreferences.getString(Config.ID, "0");

        if (mail.compareTo("0") == 0) {

            signinlayout.setVisibility(View.VISIBLE);

        } else {
            op = "check";
            server();
        }

    }

    @Override
    public void onActivityResult(int requestcode, int resultCode, Intent data) {
        super.onActivityResult(requestcode, resultCode, data);

        if (requestcode == RC_SIGN_IN) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));


        }

    }

    /**
     * Reads the account from the finished sign-in task and starts the "check" request with its
     * name, email and photo link.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);


            if (account != null) {

                name = account.getDisplayName();
                mail = account.getEmail();
                Uri uri = account.getPhotoUrl();
                // String concatenation turns a missing photo link into the text "null" instead of
                // throwing.
                imgurl = "" + uri;

                op = "check";
                server();

            } else {
                // Without an account, only an email already held in the field (length 2 or more)
                // leads back to next(); the initial "" does not.
                if(mail.length() >= 2){

                    next();
                }

            }

        } catch (ApiException e) {


            // Shown on a sign-in failure, and then next() restores the sign-in layout or re-checks
            // a saved email.
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "PLEASE CHECK YOUR CONNECTIVITY AND TRAY AGAIN LATER", Snackbar.LENGTH_LONG);
            snackbar.setDuration(5100);

            snackbar.show();
            next();

        }

    }

    /**
     * Sends one form-encoded POST whose fields depend on op, then branches on the reply for that
     * same op. op should stay the same while a request is in flight, because it is read both when
     * the parameters are built and when the reply arrives.
     */
    public void server() {
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Any reply hides sign-in, whatever op or result it carries.
                            signinlayout.setVisibility(View.GONE);

                            if (op.compareTo("check") == 0) {

                                if (response.compareTo("fail") == 0) {

                                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Some thing went wrong plz try again later", Snackbar.LENGTH_LONG);
                                    snackbar.setDuration(5100);

                                    snackbar.show();

                                } else if (response.compareTo("new") == 0) {


                                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "WELCOME TO TOUCH SPOT  ✓", Snackbar.LENGTH_LONG);
                                    snackbar.setDuration(5100);

                                    snackbar.show();


                                    // Saving the email makes the next launch skip sign-in and go
                                    // straight to "check". commit() writes synchronously before
                                    // loadn() starts.
                                    SharedPreferences sharedPreferencess = getSharedPreferences(Config.SHARED_PREF_NAMELOG, MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferencess.edit();
                                    editor.putString(Config.ID, mail);
                                    editor.commit();

                                    loadn();

                                } else if (response.compareTo("old") == 0) {

                                    try {

                                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "WELCOME BACK TO TOUCH SPOT ✓", Snackbar.LENGTH_LONG);
                                        snackbar.setDuration(5100);

                                        snackbar.show();

                                        SharedPreferences sharedPreferencess = getSharedPreferences(Config.SHARED_PREF_NAMELOG, MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPreferencess.edit();
                                        editor.putString(Config.ID, mail);
                                        editor.commit();

                                        loadn();

                                    } catch (Exception r) {

                                    }
                                }


                            }else{
                                //ask for update
                                if (op.compareTo("version") == 0) {

                                    if (response.compareTo("fail") == 0) {

                                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "SERVER BUSY PLEASE TRY AGAIN LATER", Snackbar.LENGTH_LONG);
                                        snackbar.setDuration(5100);

                                        snackbar.show();

                                    } else {


                                      try {

                                          // Expects an array whose first object has a "version"
                                          // string. For example, a reply with version "v9" equals
                                          // the field and leads to main().
                                          JSONArray json = new JSONArray(response);
                                          JSONObject ja = json.getJSONObject(0);
                                          if (ja.getString("version").compareTo(version) == 0) {
                                             main();
                                          }else{
                                              // Any other value, such as "v10", shows the update
                                              // layout and stops the flow there.
                                              updatelayout.setVisibility(View.VISIBLE);
                                          }


                                      }catch (Exception r){
                                          // A reply that is neither "fail" nor a parsable array
                                          // with that field ends here.
                                          Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "SERVER BUSY PLEASE TRY AGAIN LATER", Snackbar.LENGTH_LONG);
                                          snackbar.setDuration(5100);

                                          snackbar.show();
                                      }

                                    }
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Reached on network errors or a timeout after retries. No layout
                            // changes, so the current screen stays.
                            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "SERVER BUSY PLEASE TRY AGAIN LATER", Snackbar.LENGTH_LONG);
                            snackbar.setDuration(5100);

                            snackbar.show();
                        }
                    }) {
                // Volley calls this when it sends the request, so op is read at that time. An op
                // other than "check" or "version" sends an empty form.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    Map<String, String> params = new HashMap<>();

                    if (op.compareTo("check") == 0) {
                        params.put("op", op);
                        params.put("mail", mail);
                        params.put("name", name);
                        params.put("img", imgurl);
                    }
                    if (op.compareTo("version") == 0) {
                        params.put("op", op);
                        params.put("mail", mail);
                        params.put("version", version);
                        params.put("token", token);
                    }

                    return params;
                }


            };
            // Each attempt gets 30000 ms, with Volley's default retry count and backoff
            // multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(MainActivity.this);
            requestQueue.add(stringRequest);
        }catch (Exception g){}

    }

    /**
     * Turns on automatic messaging registration and then asks for the instance token. Either way
     * it moves on to the "version" request.
     */
    public void loadn(){

        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);

            // Get token
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // A failed lookup does not stop the flow; "nil" is sent as the token.
                            if (!task.isSuccessful()) {

                                token = "nil";
                                op = "version";server();
                                return;
                            }

                            // Get new Instance ID token
                             token = task.getResult().getToken();
                            op = "version";server();
                        }
                    });

        }catch (Exception f){}
    }
    /**
     * Last step after a matching version: it opens processing only when app() finds the required
     * package.
     */
    public void main(){

        if(app()){

                Intent in = new Intent(MainActivity.this,processing.class);
                startActivity(in);

        }else{

            anslayout.setVisibility(View.VISIBLE);

        }

    }
    /**
     * Scans every installed application and returns true if any package name equals the one
     * checked. The loop does not stop early, so every name is logged.
     */
    public boolean app(){

             boolean re = false;

            final PackageManager pm = getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                Log.d("inst", packageInfo.packageName);
                if("com.alphasky".compareTo( packageInfo.packageName) == 0){

                    re = true;
                }
            }

            return re;

    }


    /**
     * Click handler that launches the Google account picker. Its result comes back through
     * onActivityResult with RC_SIGN_IN.
     */
    public void signup(View v){

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
           startActivityForResult(signInIntent, RC_SIGN_IN);

    }
    /**
     * Click handler on the update layout that opens this app's store listing in whatever app
     * handles the link.
     */
    public void updateapp(View v){

        Intent playstore = new Intent(Intent.ACTION_VIEW);
        playstore.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvovio"));
        startActivity(playstore);

    }
    /**
     * Click handler that opens the store listing for the package app() looks for.
     */
    public void installserver(View v){

        Intent playstore = new Intent(Intent.ACTION_VIEW);
        playstore.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.alphasky"));
        startActivity(playstore);

    }

}
