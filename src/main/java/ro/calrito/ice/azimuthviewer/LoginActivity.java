/*
 * Sign-in entry screen. It reads the shared-map parameter "s" and the login extras from the
 * launching intent, builds a Google Sign-In client that requests the email scope, and tries a
 * silent sign-in at start. A success, whether silent or returned under request code 201 from the
 * interactive sign-in activity, goes through handleSignInResult to onSignedIn, which stores the
 * account and normally calls openHome to start HomeActivity. loggedIn, email and userName are
 * saved to the instance bundle under the same keys used for intent extras, so every path reads
 * them the same way.
 */
package ro.calrito.ice.azimuthviewer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {
	
    SignInButton signInButton;
    ImageButton signOutButton;
    Button continueButton;
    
    /**
     * Built in onCreate with enableAutoManage, so it connects and disconnects with this activity's
     * lifecycle; startSignIn and signOut dereference it and rely on onCreate having run first.
     */
    GoogleApiClient googleApiClient = null;
    
    TextView emailView = null;

    /**
     * Filled from intent extras, the saved bundle or a sign-in result, and forwarded as extras by
     * openHome; the empty starting email fails isValidEmail, so openHome refuses to continue until
     * a real address arrives.
     */
    boolean loggedIn = false;
    String email = "";
    String userName = "";
    
	/**
	 * Static, so it outlives this activity: MapViewActivity.loadSharedMap reads it and then
	 * empties it. It is only overwritten when a data URI carries "s", so an intent without that
	 * parameter keeps the earlier value.
	 */
	public static String sharedMapQuery = "";

    /**
     * One-shot switch: when true, the next onSignedIn resets it to false instead of calling
     * openHome, so exactly one redirect is skipped.
     */
    static boolean suppressHomeRedirect = false;
  
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Parse the intent data.
        try {
    	Intent intent = getIntent();
    	Uri data = intent.getData();    	
    	if (data != null){
    		String queryParam = data.getQueryParameter("s");
    		if(queryParam != null) {
    			sharedMapQuery = queryParam;
    		}
    	}
    	
        // Extras are read only when "user_logged_in" is present; a missing "user_email" or
        // "user_name" then becomes null, which openHome's isValidEmail rejects.
        if(intent.hasExtra("user_logged_in")) {
        	loggedIn = intent.getBooleanExtra("user_logged_in", false);
        	email = intent.getStringExtra("user_email");
        	userName = intent.getStringExtra("user_name");
        } 

        // Check if we were restored
        if (savedInstanceState != null) {
          // Runs after the intent extras are read, so on recreation the saved bundle values
          // overwrite them.
          restoreState(savedInstanceState);
        }   
        
        } catch (Exception e) {
			// Any failure while parsing, such as getQueryParameter throwing
			// UnsupportedOperationException on an opaque URI like "mailto:x", is only logged;
			// setup continues with the fields assigned so far.
			e.printStackTrace();
		}
       
        // The views below can only be found once this layout is set, so every findViewById follows
        // it.
        setContentView(R.layout.activity_login);
        
        emailView = (TextView) findViewById(R.id.textviewEmail);
        
        continueButton = (Button) findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(
          new Button.OnClickListener(){
          	@Override
          	public void onClick(View v) {
          		openHome();
          	}
          }
        );
        
       
        TextView tv = (TextView) this.findViewById(R.id.tvAppVersion);
        tv.setText("V1.26");

        TextView privacyTextView= (TextView) this.findViewById(R.id.tvPrivacyPolicyLink);
        privacyTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // show a dialog window with the privacy policy web page
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setTitle("Privacy policy");

                        final WebView wv = new WebView(v.getContext());
                        // Loading each followed link in the same WebView and returning true keeps
                        // navigation inside the dialog instead of handing the link to another app.
                        wv.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return true;
                            }
                        });

                        wv.loadUrl("https://www.vendor.example/azimuth/privacy_policy.php");
                        builder.setView(wv);
                        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    }
                }
        );

        // Initialize Google API client
        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Without the email scope GoogleSignInAccount.getEmail returns null, and openHome would
        // then reject the user.
        gsoBuilder.requestEmail();
        GoogleSignInOptions gso = gsoBuilder.build();

        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);
        // Passing this as the failure listener routes unresolved connection failures to
        // onConnectionFailed.
        apiClientBuilder.enableAutoManage(this, this);
        apiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
        googleApiClient = apiClientBuilder.build();
        
        // Initialize sign in button
        signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setColorScheme(SignInButton.COLOR_DARK);
        signInButton.setScopes(gso.getScopeArray());
        
        signInButton.setOnClickListener(this);
        
        // initialize sign out button
        signOutButton = (ImageButton) findViewById(R.id.button_sign_out);
        signOutButton.setOnClickListener(this);
        
        // Check whether the user is signed in
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        // isDone() means cached credentials produced an immediate result, success or failure,
        // which takes the same path as the interactive flow; a result that is not done is left
        // pending without a callback.
        if (opr.isDone()) {
          // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
          // and the GoogleSignInResult will be available instantly.
          GoogleSignInResult result = opr.get();
          handleSignInResult(result);
        } else {
          // Not signed in yet: offer the sign in button only.
          updateButtons(true, false);
          continueButton.setVisibility(View.GONE);
        }
    }

	/**
	 * Handles an intent delivered to an already running instance. It reparses the same fields as
	 * onCreate but restores no state and starts no sign-in, then rebinds the continue button and
	 * the privacy link on the existing layout.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Without this, later getIntent calls would keep returning the original launch intent.
		setIntent(intent);
		
		try {
	    	Uri data = intent.getData();    	
	    	if (data != null){
	    		String queryParam = data.getQueryParameter("s");
	    		if(queryParam != null) {
	    			sharedMapQuery = queryParam;
	    		}
	    	}
        	
	        if(intent.hasExtra("user_logged_in")) {
	        	loggedIn = intent.getBooleanExtra("user_logged_in", false);
	        	email = intent.getStringExtra("user_email");
	        	userName = intent.getStringExtra("user_name");
	        } 
		} catch (Exception e) {
			e.printStackTrace();
		}	

        emailView = (TextView) findViewById(R.id.textviewEmail);
        continueButton = (Button) findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(
          new Button.OnClickListener(){
          	@Override
          	public void onClick(View v) {
          		openHome();
          	}
          }
        );
        
        TextView tv = (TextView) this.findViewById(R.id.tvAppVersion);
        tv.setText("V1.26");

        TextView privacyTextView= (TextView) this.findViewById(R.id.tvPrivacyPolicyLink);
        privacyTextView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // show a dialog window with the privacy policy web page
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setTitle("Privacy policy");

                        final WebView wv = new WebView(v.getContext());
                        wv.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return true;
                            }
                        });

                        wv.loadUrl("https://www.vendor.example/azimuth/privacy_policy.php");
                        builder.setView(wv);
                        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    }
                }
        );
	}


    /**
     * On success onSignedIn runs before the buttons change, so HomeActivity may already be
     * starting. On failure the continue button is hidden and loggedIn cleared, while email and
     * userName keep their old values.
     */
    private void handleSignInResult(GoogleSignInResult result) {
      if (result.isSuccess()) {
        // Signed in successfully, show authenticated UI.
        GoogleSignInAccount acct = result.getSignInAccount();
        this.onSignedIn("GOOGLE", acct.getEmail(), acct.getDisplayName());
        updateButtons(false, true);
        
    	continueButton.setVisibility(View.VISIBLE);
      } else {
    	  updateButtons(true, false);
          continueButton.setVisibility(View.GONE);

    	  loggedIn = false;
      }
    }

    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    
    /**
     * getString returns null for a missing key, so a bundle without these entries sets email and
     * userName to null.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
        	loggedIn = savedInstanceState.getBoolean("user_logged_in");
        	email = savedInstanceState.getString("user_email");
        	userName = savedInstanceState.getString("user_name");
        }
      }
      
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      // 201 is the request code used by startSignIn; results for any other code go only to the
      // superclass.
      if (requestCode == 201) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        handleSignInResult(result);
      }
    }
    
    private void startSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 201);
    }
    
    private void signOut() {
        // The buttons and flag change in the callback once sign-out completes, not at call time;
        // email and userName are left as they were.
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                updateButtons(true, false);
          	  	continueButton.setVisibility(View.GONE);

                loggedIn = false;
            }
        });   
    }
    
    public void onSignedIn(String provider, String email, String name) 
    {
    	this.userName = name;
    	this.email = email;
        emailView.setText(provider + ": " + email);
        loggedIn = true;
        if(suppressHomeRedirect) {
        	suppressHomeRedirect = false;
        } else {
        	openHome();
        }
    }
    
    /**
     * Only an email that passes isValidEmail starts HomeActivity, with the three extras this class
     * itself reads from intents; otherwise a toast shows the rejected value, which may be empty or
     * "null".
     */
    public void openHome() {
        if(isValidEmail(this.email)) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("user_logged_in", loggedIn);
            intent.putExtra("user_email", email);
            intent.putExtra("user_name", userName);
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), "The logged user [" + this.email + "] does not appear to be a valid email."
            , Toast.LENGTH_LONG).show();
        }
    }

	@Override
    public void onConnectionFailed(ConnectionResult connectionResult) 
    {
		// Only reports the failure; the client is neither rebuilt nor retried here.
		Toast.makeText(getApplicationContext(), "onConnectionFailed(Google)", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        // Only the sign-in and sign-out buttons use this activity as their listener; the continue
        // button has its own listener, so other ids fall through to the default case.
        switch (v.getId()) {
            case R.id.sign_in_button:
            	startSignIn();
                break;
            case R.id.button_sign_out:
               signOut();
                break;
            default:
                break;
        }
    }
  
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Same keys as the intent extras, so restoreState and the intent parsing look up identical
		// names.
		savedInstanceState.putBoolean("user_logged_in", loggedIn);
		savedInstanceState.putString("user_email", email);
		savedInstanceState.putString("user_name", userName);
	}

    public void updateButtons(boolean showSignIn, boolean showSignOut) {
        // GONE rather than INVISIBLE, so a hidden button takes no layout space.
        if(showSignIn)
        	signInButton.setVisibility(View.VISIBLE);
        else
    		signInButton.setVisibility(View.GONE);
        
        if(showSignOut)
        	signOutButton.setVisibility(View.VISIBLE);
        else
        	signOutButton.setVisibility(View.GONE);
    }

    /**
     * Empty override: results of any permission request made from this screen are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

}
