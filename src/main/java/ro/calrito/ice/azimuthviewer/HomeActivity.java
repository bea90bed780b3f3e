/*
 * Start screen that, once a valid logged-in email is known, derives a device id, connects to the
 * in-app billing service and asks a web service whether the account holds a PRO license. Billing
 * setup handles any owned purchases first and then starts the license check. A purchase is
 * consumed and then reported to the server through a second request, whose reply goes through the
 * same status handler. Both replies are pipe-separated strings passed to applyLicenseStatus, which
 * sets the status text, buttons, title and the static proVersion flag, then may open the map
 * screen or a promo alert. The static fields outlive this instance, and progressDialog is static
 * so whichever path ends a flow can dismiss it.
 */
package ro.calrito.ice.azimuthviewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own PurchasesUpdatedListener, so billing-flow results come back through
 * onPurchasesUpdated.
 */
public class HomeActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Set by applyLicenseStatus, showLicenseError and the continue buttons; openMainActivity reads
     * it to choose the next screen.
     */
    public static boolean proVersion = false;
    public static String deviceId = "";
    public static String licenseLabel = "Azimuth";
    /**
     * When true, onCreate opens the purchase dialog at once, and applyLicenseStatus skips the
     * automatic jump to the map screen one time, resetting the flag.
     */
    public static boolean upgradeOnStart = false;
    /**
     * Taken from the seventh field of a license-check reply; 0 means showPromoAlert does nothing.
     */
    public static int promoId = 0;
    public static boolean skipPromo;
    private BillingClient billingClient;
    CheckLicenseTask checkLicenseTask = null;
    ExtendLicenseTask extendLicenseTask = null;
    public TextView statusText = null;
    public Button proContinueButton = null;
    public Button freeContinueButton = null;
    public Button upgradeButton = null;
    public Button freeContinueButton2 = null;
    boolean userLoggedIn = false;
    String userEmail = "";
    String userName = "";
    /**
     * Shown by onCreate and startPurchase; every path that dismisses it also sets it to null, so
     * the null checks keep a second dismiss from running.
     */
    static ProgressDialog progressDialog;

    /**
     * doInBackground only builds and enqueues a Volley request and returns true at once. The reply
     * arrives later through the Volley listeners, so onPostExecute runs before the response is
     * known.
     */
    public class CheckLicenseTask extends AsyncTask<Void, Void, Boolean> {

        private final String extraQuery;
        private String lastResponse;

        CheckLicenseTask(String eq) {
            extraQuery = eq;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // A new request queue is created for every task run.
            RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
            // The email and device id are URL-encoded here, but extraQuery is appended as is, so
            // callers must pass ready-encoded "&name=value" pairs; the plain check passes an empty
            // string.
            String api_url = "https://www.app-service.example/azimuth/azimuth.webservice.php?user=" + URLEncoder.encode(userEmail) +
                    "&device_id=" + URLEncoder.encode(deviceId) +
                    "&action=check_pro_license" + extraQuery;
            // 0 is the GET method
            StringRequest req = new StringRequest(0, api_url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        lastResponse = response;
                        String[] splitResp = response.split("\\|");
                        // Parsed before the status test, so a failure reply that has seven fields
                        // still updates promoId; a reply with fewer fields, or a non-numeric id,
                        // throws into the catch below.
                        promoId = Integer.parseInt(splitResp[6]);
                        // The echoed email must match userEmail exactly, including case.
                        if (splitResp[0].equals("OK") && splitResp[1].equals(userEmail)) {
                            applyLicenseStatus(splitResp[2], splitResp[3], splitResp[4], splitResp[5]);
                        } else {
                            showToast("Error: license check failed, try again" + response);
                            showLicenseError();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showLicenseError();
                        showToast(ex.toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showToast("Error checking license");
                    lastResponse = "error";
                    showLicenseError();
                }
            });

            queue.add(req);

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            checkLicenseTask = null;
            if (success) {

            } else {

            }
        }

        @Override
        protected void onCancelled() {
            checkLicenseTask = null;
            showLicenseError();
        }
    }

    /**
     * Same request-and-callback shape as CheckLicenseTask, but with the extend action. Its reply
     * does not read field 6, so promoId is left unchanged, yet it still needs at least six fields.
     */
    public class ExtendLicenseTask extends AsyncTask<Void, Void, Boolean> {

        private final String extraQuery;
        private String lastResponse;

        ExtendLicenseTask(String eq) {
            extraQuery = eq;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
            // extraQuery carries the purchased product id and purchase JSON built in
            // handlePurchases.
            String api_url = "https://www.app-service.example/azimuth/azimuth.webservice.php?user=" + URLEncoder.encode(userEmail) +
                    "&device_id=" + URLEncoder.encode(deviceId) +
                    "&action=extend_pro_license" + extraQuery;
            // 0 is the GET method
            StringRequest req = new StringRequest(0, api_url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        lastResponse = response;
                        String[] splitResp = response.split("\\|");
                        if (splitResp[0].equals("OK") && splitResp[1].equals(userEmail)) {
                            applyLicenseStatus(splitResp[2], splitResp[3], splitResp[4], splitResp[5]);
                        } else {
                            showToast("Error: license extension failed, try again" + response);
                            showLicenseError();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showLicenseError();
                        showToast(ex.toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showToast("Error extending license");
                    lastResponse = "error";
                    showLicenseError();
                }
            });

            queue.add(req);

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            extendLicenseTask = null;
            if (success) {
            } else {
            }
        }

        @Override
        protected void onCancelled() {
            extendLicenseTask = null;
            showLicenseError();
        }
    }

    /**
     * Builds "35" followed by seven digits, each the length of a Build field mod 10; a
     * 12-character BOARD, for example, adds '2'. That string's hashCode and the serial's hashCode
     * become the two halves of a UUID, so one device gives the same id on every launch.
     */
    public static String generateDeviceId() {
        String m_szDevIDShort = "35" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10;

        String serial = "";
        try {
            // If the SERIAL field cannot be read, or is null so toString throws, the catch
            // substitutes a fixed string and the id gets the "azimuth-" prefix instead of
            // "android-".
            serial = Build.class.getField("SERIAL").get(null).toString();
            return "android-" + new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial"; //some value
        }
        //Another serial workaround  for devices which do no have a serial
        return "azimuth-" + new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    /**
     * Asks the billing service for one in-app product and launches the purchase flow with the
     * first match. The purchase outcome arrives later in onPurchasesUpdated, not here.
     */
    private void querySkuAndLaunchPurchase(String sku) {
    	List skuList = new ArrayList();
		skuList.add(sku);
		SkuDetailsParams.Builder params =
				SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType("inapp");
		billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
						// Response code 0 is the billing library's OK code.
						if (billingResult.getResponseCode() == 0) {
							if ((skuDetailsList != null) && (skuDetailsList.size() > 0)) {
								BillingFlowParams.Builder purchaseParams =
										BillingFlowParams.newBuilder();
								purchaseParams.setSkuDetails(skuDetailsList.get(0));
								BillingFlowParams pp = purchaseParams.build();
								billingClient.launchBillingFlow(HomeActivity.this, pp);
							} else {
								showToast("Error: Purchase item " + sku + " not found.");
							}
						} else {
							showToast(" Error: " + billingResult.getDebugMessage());
						}
					}
				});
	}

    /**
     * Bundle.getString returns null for an absent key, so the email and name can become null here.
     */
    private void restoreUserState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            userLoggedIn = savedInstanceState.getBoolean("user_logged_in");
            userEmail = savedInstanceState.getString("user_email");
            userName = savedInstanceState.getString("user_name");
        }
    }

    void showAlert(String alert) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(alert);
        bld.setNeutralButton("OK", null);
        Log.d("Azimuth", "Alert: " + alert);
        bld.create().show();
    }

    /**
     * Needs a valid email because the purchase is credited to that account. Each of the five
     * buttons maps to one product id and dismisses the dialog after startPurchase has put up its
     * progress dialog.
     */
    public void showPromoDialog() {
        if (!LoginActivity.isValidEmail(userEmail)) {
            showToast("The logged user [" + userEmail + "] does not appear to be a valid email.");
        } else {

            androidx.appcompat.app.AlertDialog.Builder dlgAlert = new androidx.appcompat.app.AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.pro_version_buy, null);
            dlgAlert.setView(dialogView);

            TextView buyText = (TextView) dialogView.findViewById(R.id.textBuy1);
            dlgAlert.setTitle("Upgrade to Azimuth PRO");

            buyText.setText(Html.fromHtml("Choose one of the following upgrade options (ONE-TIME, NO SUBSCRIPTION):"));
            buyText.setTextAppearance(getApplicationContext(), R.style.ProVersionTxtStyle);

            // show() comes before the buttons are wired because each listener captures the shown
            // dialog in order to dismiss it.
            final androidx.appcompat.app.AlertDialog dialog = dlgAlert.show();

            Button b1 = (Button) dialogView.findViewById(R.id.buy_2days_btn);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchase("azimuth_2days_license", 10001, "2 DAYS");
                    dialog.dismiss();
                }
            });

            b1 = (Button) dialogView.findViewById(R.id.buy_week_btn);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchase("azimuth_1week_license", 10002, "1 WEEK");
                    dialog.dismiss();
                }
            });

            b1 = (Button) dialogView.findViewById(R.id.buy_month_btn);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchase("azimuth_1month_license", 10003, "1 MONTH");
                    dialog.dismiss();
                }
            });

            b1 = (Button) dialogView.findViewById(R.id.buy_year_btn);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchase("azimuth_1year_license", 10004, "1 YEAR");
                    dialog.dismiss();
                }
            });

            b1 = (Button) dialogView.findViewById(R.id.buy_5years_btn);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPurchase("azimuth_5years_license", 10005, "5 YEARS");
                    dialog.dismiss();
                }
            });

        }
    }

    /**
     * Stored preferences hold a comma-separated list of promo ids the user chose to hide. An empty
     * stored string splits to a single empty entry, which never matches an id.
     */
    public void showPromoAlert() {
        if (promoId == 0) return;
        try {
            Context ctx = getApplicationContext();
            boolean showAlert = true;
            SharedPreferences sp = ctx.getSharedPreferences("ro.calrito.ice.azimuthviewer.SETTINGS_FILE", MODE_MULTI_PROCESS);
            String promoIds = sp.getString("ro.calrito.ice.azimuthviewer.NEVER_SHOW_AGAIN_PROMO_IDS", "");
            String[] strPromoIds = promoIds.split(",");
            List<String> promoIdsList = Arrays.asList(strPromoIds);
            if (promoIdsList.contains(Integer.toString(promoId))) showAlert = false;
            if (showAlert) {

                String promoIdsX = promoIds;
                // Adds a comma only after existing entries: stored "2,5" with promoId 7 gives
                // "2,5,7", while stored "" gives "7".
                if (promoIdsX.length() > 0) promoIdsX += ",";
                promoIdsX += Integer.toString(promoId);

                final String apIds = promoIdsX;

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View promoAlertView = inflater.inflate(R.layout.promo_alert, null);

                final CheckBox chkPromoNeverShowAgain = (CheckBox) promoAlertView.findViewById(R.id.chkPromoNeverShowAgain);
                WebView wv = (WebView) promoAlertView.findViewById(R.id.wvPromoText);
                wv.setBackgroundColor(Color.rgb(240, 240, 240));

                // Links clicked inside the promo page load in the same WebView and do not leave
                // the app.
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                wv.loadUrl("https://www.app-service.example/azimuth/azimuth_promo.webservice.php?id=" + promoId);

                androidx.appcompat.app.AlertDialog.Builder dlgAlert = new
                        androidx.appcompat.app.AlertDialog.Builder
                        (this);
                dlgAlert.setTitle("PROMO");
                dlgAlert.setView(promoAlertView);
                dlgAlert.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (chkPromoNeverShowAgain.isChecked()) {
                            // The extended list is saved only when the box is ticked; commit
                            // writes it before the dialog closes.
                            SharedPreferences.Editor spEditor = ctx.getSharedPreferences("ro.calrito.ice.azimuthviewer.SETTINGS_FILE", MODE_MULTI_PROCESS).edit();
                            // apIds already contains the current promo id
                            spEditor.putString("ro.calrito.ice.azimuthviewer.NEVER_SHOW_AGAIN_PROMO_IDS", apIds);
                            spEditor.commit();
                        }
                        dialog.dismiss();
                    }
                })
                        .setNeutralButton("Buy Azimuth PRO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (chkPromoNeverShowAgain.isChecked()) {
                                    SharedPreferences.Editor spEditor = ctx.getSharedPreferences("ro.calrito.ice.azimuthviewer.SETTINGS_FILE", MODE_MULTI_PROCESS).edit();
                                    // apIds already contains the current promo id
                                    spEditor.putString("ro.calrito.ice.azimuthviewer.NEVER_SHOW_AGAIN_PROMO_IDS", apIds);
                                    spEditor.commit();
                                }
                                dialog.dismiss();
                                // The buy button reuses the normal purchase dialog, which checks
                                // the email again.
                                showPromoDialog();
                            }
                        });

                androidx.appcompat.app.AlertDialog newAlert = dlgAlert.create();
                newAlert.show();

            }

        } catch (Exception ex) {
            // Any failure while building the alert is only logged, and no promo is shown.
            ex.printStackTrace();
        }
    }

    /**
     * Only purchased items (state 1) that are not yet acknowledged are consumed, so acknowledged
     * ones are skipped. State 2 is pending and 0 is unspecified, and both only show an alert.
     * Consuming lets the same product be bought again for a later extension.
     */
    void handlePurchases(List<Purchase> purchases) {
    	for (final Purchase purchase : purchases) {
			int purchaseState = purchase.getPurchaseState();
			final String sku = purchase.getSku();
			// The full purchase JSON is sent to the server as purchase_info so it can credit the
			// license.
			final String pi = purchase.getOriginalJson().toString();
			if (purchaseState == 1) {
				// consume the purchase, then extend the license on the server
				if (!purchase.isAcknowledged()) {
					ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
					billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
								@Override
								public void onConsumeResponse(BillingResult billingResult,
														String purchaseToken) {
									if (billingResult.getResponseCode() == 0) {
										// Handle the success of the consume operation.
										Log.d("Azimuth", "Consumption finished. Purchase token: " + purchaseToken + ", result: " + billingResult.toString());
										showToast("Purchase successful. Extending license...");
										//store purchase after consumption

										String reqPars = "&purchase_sku=" + URLEncoder.encode(sku);
										reqPars += "&purchase_info=" + URLEncoder.encode(pi);
										// Started only after a successful consume; its reply
										// updates the screen through applyLicenseStatus, like a
										// license check.
										extendLicenseTask = new ExtendLicenseTask(reqPars);
										extendLicenseTask.execute((Void) null);

										Log.d("Azimuth", "End consumption flow.");
									} else {
										// Handle error responses.
										showToast("Error while consuming purchase: " + billingResult.toString());
									}
								}
							});
				}
			} else if (purchaseState == 2) {
				showAlert(sku + " purchase is pending. Please complete the transaction or, if you did, wait for the transaction to be propagated by Google and check back again in a few minutes.");
			} else if (purchaseState == 0) {
				// Purchase state is unspecified
				showAlert(sku + " purchase status unknown");
			}
		}
    }

    /**
     * Pending purchases are enabled and this activity is the purchase listener. Owned purchases
     * and the license check are handled only after setup succeeds, so no license check is started
     * when setup fails.
     */
    public void startBillingClient() {
		try {
			BillingClient.Builder builder =
					BillingClient.newBuilder(this);
			builder.enablePendingPurchases();
			builder.setListener(this);
			billingClient = builder.build();

				billingClient.startConnection(new BillingClientStateListener() {
					@Override
					public void onBillingServiceDisconnected() {
						showToast("Billing service disconnected. Please go back and try again.");
					}

					@Override
					public void onBillingSetupFinished(BillingResult billingResult) {
						if (billingResult.getResponseCode() == 0) {
							// Owned purchases are handled before the check, so an unconsumed
							// earlier purchase is sent for extension.
							List<Purchase> purchases = billingClient.queryPurchases("inapp").getPurchasesList();
							if ((purchases != null) && (purchases.size() > 0)) {
								handlePurchases(purchases);
							}
							// The check may run alongside an extension request started above, and
							// whichever reply arrives last sets the final screen state.
							checkProLicense();
							// Handle the success of the setup process.
						} else {
							showToast("Billing setup error: " + billingResult.toString());
						}
					}
				});

		} catch (Exception ex) {
			ex.printStackTrace();
			showToast(ex.getMessage());
		}
	}

    /**
     * The progress dialog is shown first and is later dismissed by applyLicenseStatus,
     * showLicenseError, a user cancel in onPurchasesUpdated, or the catch below.
     */
    public void startPurchase(String productId, int requestCode, String productLabel) {
        progressDialog = ProgressDialog.show(this, "",
                "Purchasing Azimuth PRO " + productLabel + " license", true);
        Log.d("Azimuth", "Launching purchase flow for " + productLabel + " license.");
        try {
        	// isReady is false until the connection set up in startBillingClient has completed.
        	if (billingClient.isReady()) {
		        querySkuAndLaunchPurchase(productId);
			} else {
				showToast("Billing service disconnected. Please go back and try again.");
			}

        } catch (Exception ex) {
            showToast("Error: " + ex.getMessage() );
            progressDialog.dismiss();
        }
    }

    /**
     * Passes the current user fields so the login screen starts from the same account.
     */
    public void openLoginActivity() {
        Intent appMainIntent = new Intent(this, LoginActivity.class);
        appMainIntent.putExtra("user_logged_in", userLoggedIn);
        appMainIntent.putExtra("user_email", userEmail);
        appMainIntent.putExtra("user_name", userName);
        startActivity(appMainIntent);
    }

    /**
     * Without PRO and with a non-empty LoginActivity.sharedMapQuery, MapViewActivity opens; in
     * every other case MapsActivity opens. For example, a free user with an empty query gets
     * MapsActivity.
     */
    public void openMainActivity() {
        if (LoginActivity.isValidEmail(userEmail)) {
            Intent appMainIntent = null;
            if ((LoginActivity.sharedMapQuery.length() > 0) && (!HomeActivity.proVersion))
                appMainIntent = new Intent(this, MapViewActivity.class);
            else
                appMainIntent = new Intent(this, MapsActivity.class);
            appMainIntent.putExtra("user_logged_in", userLoggedIn);
            appMainIntent.putExtra("user_email", userEmail);
            appMainIntent.putExtra("user_name", userName);
            startActivity(appMainIntent);
        } else {
            showToast("The logged user [" + userEmail + "] does not appear to be a valid email.");
        }
    }

    /**
     * Forces FREE mode and clears any pending progress dialog, so a failed check never leaves the
     * user stuck on the wait screen.
     */
    public void showLicenseError() {
        String text1 = "There was an error checking Azimuth PRO license for account [" +
                userEmail + "]. Please try again.<br/><br/>";
        text1 += "Until the license check succeeds, you are using Azimuth FREE ";
        statusText.setText(Html.fromHtml(text1));
        setTitle("Azimuth FREE ");
        proVersion = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Maps the server fields to text, buttons and flags. "trial" or "paid" with isValid "1" shows
     * the expired FREE text and only the second free button. "paid" with "0" and auto-renew "0"
     * shows the PRO text and opens the map screen. "paid" with auto-renew set shows the
     * expiring-soon text with both continue buttons. A trial with any other isValid shows the
     * trial buttons. Other types change only the header text.
     */
    public void applyLicenseStatus(String licenseType, String isValid, String isAutoRenewing, String validUntil) {
        boolean openMainAct = false;
        String text1 = "You are logged in as [" + userEmail + "].<br/><br/>";
        if ((licenseType.equals("trial")) && (isValid.equals("1"))) {
            licenseLabel = "Azimuth FREE";
            text1 += "You are using Azimuth FREE (your trial version expired on " + validUntil +
                    "). This version of our application is operational but provides only limited functionalities.<br/><br/>If you want to take full benefit of our tool, including the web version, please consider buying a Pro license.";
            proContinueButton.setVisibility(View.GONE);
            freeContinueButton.setVisibility(View.GONE);
            freeContinueButton2.setVisibility(View.VISIBLE);
        } else if  (licenseType.equals("trial")) {
            licenseLabel = "Azimuth PRO Trial";
            text1 += "Your Azimuth PRO Trial license is valid through to " + validUntil + ".";
            proContinueButton.setText("Continue with Azimuth PRO Trial");
            proContinueButton.setVisibility(View.VISIBLE);
            freeContinueButton.setVisibility(View.VISIBLE);
            freeContinueButton2.setVisibility(View.GONE);
        } else if ((licenseType.equals("paid")) && (isValid.equals("1"))) {
            licenseLabel = "Azimuth FREE";
            text1 += "You are using Azimuth FREE (your PRO version expired on " + validUntil +
                    "). This version of our application is operational but provides only limited functionalities.<br/><br/>If you want to take full benefit of our tool, including the web version, please consider buying a Pro license.";
            proContinueButton.setVisibility(View.GONE);
            freeContinueButton.setVisibility(View.GONE);
            freeContinueButton2.setVisibility(View.VISIBLE);
        } else if (licenseType.equals("paid")) {
            licenseLabel = "Azimuth PRO";
            if (isAutoRenewing.equals("0")) {
                text1 += "Your Azimuth PRO license is valid through to " + validUntil + ".";
                freeContinueButton.setVisibility(View.GONE);
                freeContinueButton2.setVisibility(View.GONE);
                openMainAct = true;
            }
            else {
                text1 += "Thank you for using Azimuth PRO, we hope you enjoyed the experience. Your license will expire soon, on " + validUntil + ". <br/><br/>Please consider extending your PRO license by purchasing any of our plans here below. <br/><br/>Alternatively, you can try Azimuth FREE and see if you can live with the limitations. You will be able to switch back to PRO until your license is still valid.";
                freeContinueButton.setVisibility(View.VISIBLE);
                freeContinueButton2.setVisibility(View.GONE);
            }
            proContinueButton.setText("Continue with Azimuth PRO");
            proContinueButton.setVisibility(View.VISIBLE);
        }
        statusText.setText(Html.fromHtml(text1));
        setTitle(licenseLabel);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // proVersion depends only on isValid: "1" gives false and any other value gives true,
        // whatever the license type.
        if (isValid.equals("1")) proVersion = false;
        else proVersion = true;
        // Only the "paid" case whose auto-renew flag is "0" skips the promo alert; that case opens
        // the map screen unless upgradeOnStart asked for the purchase dialog, and that request is
        // cleared after one use.
        if (openMainAct) {
            if (upgradeOnStart) {
                upgradeOnStart = false;
            } else openMainActivity();
        } else showPromoAlert();
    }

    /**
     * The empty extra query sends only the user, device id and check action.
     */
    public void checkProLicense() {
        checkLicenseTask = new CheckLicenseTask("");
        checkLicenseTask.execute((Void) null);
    }

    /**
     * Logs as well as toasting, and uses the application context so it can be called from the
     * billing and Volley callbacks.
     */
    void showToast(String msg) {
        Log.d("Azimuth", msg);
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry data are logged and passed to the superclass; others
        // are dropped.
        if ((resultCode == RESULT_OK) && ( data != null )) {
            Log.d("Azimuth", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Intent extras are read first, and saved state then overrides them. An invalid email sends
     * the user to login and returns before views are bound or billing starts, so the view fields
     * stay null on that path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        try {
            Intent intent = getIntent();
            if (intent.hasExtra("user_logged_in")) {
                userLoggedIn = intent.getBooleanExtra("user_logged_in", false);
                userEmail = intent.getStringExtra("user_email");
                userName = intent.getStringExtra("user_name");
            }
            // restore state
            if (savedInstanceState != null) {
                restoreUserState(savedInstanceState);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!LoginActivity.isValidEmail(userEmail)) {
            openLoginActivity();
            return;
        }

        // Set before billing starts because both license requests include the device id.
        deviceId = generateDeviceId();

        if (upgradeOnStart) {
            showPromoDialog();
        }

        statusText = (TextView) findViewById(R.id.textHome1);
        statusText.setText(Html.fromHtml("License check, please wait"));
        statusText.setTextAppearance(getApplicationContext(), R.style.ProVersionTxtStyle);

        proContinueButton = (Button) findViewById(R.id.home_continue_pro_btn);
        proContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.proVersion = true;
                openMainActivity();
            }
        });
        proContinueButton.setVisibility(View.GONE);

        freeContinueButton = (Button) findViewById(R.id.home_continue_free_btn);
        freeContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.proVersion = false;
                openMainActivity();
            }
        });
        freeContinueButton.setVisibility(View.GONE);

        upgradeButton = (Button) findViewById(R.id.home_upgrade_pro_version_btn);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPromoDialog();
            }
        });

        freeContinueButton2 = (Button) findViewById(R.id.home_continue_free2_btn);
        freeContinueButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.proVersion = false;
                openMainActivity();
            }
        });

        // Stays up until a license reply or error arrives through applyLicenseStatus or
        // showLicenseError.
        progressDialog = ProgressDialog.show(this, "",
                "Checking license, please wait", true);

        Log.d("Azimuth", "Creating billing client...");
        // Started last so every view field that the billing callbacks update already exists.
        startBillingClient();

    }

    @Override
    public void onDestroy() {
    	// billingClient stays null when onCreate returned early for login, so the connection is
    	// ended only if it was built.
    	if (billingClient != null) {
    		billingClient.endConnection();
    	}
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys match those read in restoreUserState and the intent extras in onCreate.
        savedInstanceState.putBoolean("user_logged_in", userLoggedIn);
        savedInstanceState.putString("user_email", userEmail);
        savedInstanceState.putString("user_name", userName);
    }

	/**
	 * Code 0 is OK, 7 is item-already-owned and 1 is user-canceled in the billing library.
	 * Already-owned re-reads the owned purchases so an earlier unconsumed purchase is consumed and
	 * credited. Cancel also clears the progress dialog that startPurchase opened.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		if (billingResult.getResponseCode() == 0 && list != null) {
			handlePurchases(list);
		} else if (billingResult.getResponseCode() == 7) {
			// Item already owned: process the existing purchases.
			List<Purchase> purchases = billingClient.queryPurchases("inapp").getPurchasesList();
			if (purchases != null) {
				handlePurchases(purchases);
			}
		} else if (billingResult.getResponseCode() == 1) {
			showAlert("Purchase canceled by user");
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} else {
			// Handle any other error codes.
			showToast("Error: " + billingResult.getDebugMessage());
		}
	}

}
