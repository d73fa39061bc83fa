/*
 * Runs one Google Play Billing operation for the caller and reports it through setResult before
 * finishing: buying an item, checking that an item is owned, or consuming an owned item. onCreate
 * checks the intent and builds the client, then a background thread checks the device clock
 * against a server. Only after that check passes does the main thread connect the client. From
 * there each listener starts the next asynchronous call: setup, then SKU details, then either the
 * purchase flow or the purchase history, then consumption. Every listener catches any Throwable,
 * sets result 3 and finishes, so a failure anywhere ends the activity.
 */
package app.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class IabActivity extends Activity {

  /**
   * Used as the log tag and as the prefix of every action and extra key, so a caller must build
   * its intents with these exact strings.
   */
  private static final String D_IAB = "d:iab:0.5.0";

  // intent actions
  private static final String IAB_PURCHASE_ITEM = D_IAB + ":IabActivity.PURCHASE_ITEM";
  private static final String IAB_VERIFY_PURCHASE = D_IAB + ":IabActivity.VERIFY_PURCHASE";
  private static final String IAB_CONSUME_PURCHASE = D_IAB + ":IabActivity.CONSUME_PURCHASE";

  // intent extras
  private static final String IAB_SKU = D_IAB + ":IabActivity.SKU";
  /**
   * Optional extra naming the server whose Date header the clock check reads; when it is absent,
   * the check uses the Wikipedia address below.
   */
  private static final String IAB_TIME_VERIFICATION_SERVER = D_IAB + ":IabActivity.TIME_VERIFICATION_SERVER";
  /**
   * A long extra that the consume path compares against each matching purchase; it reads as 0 when
   * missing.
   */
  private static final String IAB_OLD_PURCHASE_TIME = D_IAB + ":IabActivity.OLD_PURCHASE_TIME";

  /**
   * Built in onCreate and shared by every listener below; the listeners run only after
   * startConnection, so they never see it unassigned.
   */
  private BillingClient billingClient;

  /**
   * Receives the outcome of launchBillingFlow for the purchase action and turns the billing value
   * into this activity's result code.
   */
  private final PurchasesUpdatedListener purchasesUpdatedListener = (response, purchases) -> {
    logResponse("onPurchasesUpdated", response);
    final int rc = response.b();
    Log.i(D_IAB, D_IAB + ":IabActivity::onPurchasesUpdated() -> response-code=" + rc + ", count=" + (purchases != null ? purchases.size() : -1));
    try {
      switch (rc) {
        case 0: { // OK
          Purchase purchase = null;
          // Zero purchases or more than one leaves purchase null, which the else branch reports as
          // result 3.
          if (purchases != null && purchases.size() == 1) {
            purchase = purchases.get(0);
          }
          if (purchase != null) {
            // The acknowledge call is asynchronous and its reply is only logged, because finish()
            // below runs without waiting for it.
            if (!purchase.g()) {
              final AcknowledgePurchaseParams.Builder b = AcknowledgePurchaseParams.b();
              b.a(purchase.d());
              billingClient.acknowledgePurchase(
                  b.a(),
                  response1 -> logResponse("onAcknowledgePurchaseResponse", response1)
              );
            }

            // 1 = purchased, 2 = pending
            final int pstate = purchase.b();
            if (pstate == 1 || pstate == 2) {
              setResult(android.app.Activity.RESULT_OK);
            } else {
              setResult(3);
            }
          } else {
            setResult(3);
          }
          finish();

          break;
        }

        case 1: { // user canceled
          setResult(android.app.Activity.RESULT_CANCELED);
          finish();

          break;
        }

        case 4: { // item unavailable
          setResult(9);
          finish();

          break;
        }

        case 7: { // item already owned
          setResult(2);
          finish();

          break;
        }

        case -3:
        case -2:
        case -1:
        case 2:
        case 3:
        case 5:
        case 6:
        case 8: {
          setResult(3);
          finish();

          break;
        }

        // Any other value leaves the activity open, with the RESULT_CANCELED set in onCreate still
        // in place.
        default: {
          // do nothing
          break;
        }
      }
    } catch (final Throwable t) {
      Log.e(D_IAB, t.getMessage(), t);
      setResult(3);
      finish();
    }
  };

  /**
   * Runs on a background thread because it opens a network connection. A HEAD request fetches only
   * the headers, and the task compares the server's Date header with the local clock.
   */
  private final Runnable verifyServerTimeTask = () -> {
    try {
      final String server =
          getIntent().hasExtra(IAB_TIME_VERIFICATION_SERVER) ?
              getIntent().getStringExtra(IAB_TIME_VERIFICATION_SERVER) :
              "https://wikipedia.org";
      final HttpURLConnection urlConnection = (HttpURLConnection) new URL(server).openConnection();
      urlConnection.setConnectTimeout(30000);
      urlConnection.setReadTimeout(30000);
      urlConnection.setRequestMethod("HEAD");
      try {
        urlConnection.connect();
        final long serverDate = urlConnection.getDate();
        final long localDate = System.currentTimeMillis();
        Log.i(D_IAB, D_IAB + ":IabActivity >> server date: " + new Date(serverDate) + " | local date: " + new Date(localDate));
        // A gap of more than one day fails the check: for example, a local clock 25 hours ahead
        // differs by 90,000,000 ms, which exceeds 86,400,000 ms, so the result becomes 5.
        if (Math.abs(localDate - serverDate) > TimeUnit.DAYS.toMillis(1)) {
          throw new RuntimeException("Failed verifying server time");
        }
        // This line runs only after the check passes, and startConnection is posted back to the
        // main thread.
        runOnUiThread(() -> billingClient.startConnection(this.billingSetupListener));
      } finally {
        urlConnection.disconnect();
      }
    } catch (final Throwable t) {
      Log.e(D_IAB, t.getMessage(), t);
      setResult(5);
      finish();
    }
  };

  /**
   * On a successful setup, asks for the details of the single SKU from the intent; any other setup
   * value, or a later disconnect, ends with result 3.
   */
  private final BillingClientStateListener billingSetupListener = new BillingClientStateListener() {
    @Override
    public void onBillingSetupFinished(final BillingResult response) {
      logResponse("onBillingSetupFinished", response);
      try {
        if (response.b() == 0) {
          final SkuDetailsParams params = buildSkuDetailsParams();
          if (params != null) {
            billingClient.querySkuDetailsAsync(params, skuDetailsListener);
          }
        } else {
          throw new RuntimeException("Failed to setup");
        }
      } catch (final Throwable t) {
        Log.e(D_IAB, t.getMessage(), t);
        setResult(3);
        finish();
      }
    }

    @Override
    public void onBillingServiceDisconnected() {
      Log.i(D_IAB, D_IAB + ":IabActivity::onBillingServiceDisconnected()");
      setResult(3);
      finish();
    }
  };

  /**
   * Dispatches on the intent action: a purchase starts the billing flow with the returned details,
   * while verify and consume go on to the purchase history.
   */
  private final SkuDetailsResponseListener skuDetailsListener = (response, skuDetails) -> {
    logResponse("onSkuDetailsResponse", response);
    try {
      if (response.b() == 0) {
        switch (getIntent().getAction()) {
          case IAB_PURCHASE_ITEM: {
            final BillingFlowParams.Builder extraParams = BillingFlowParams.i();
            // Only one SKU was requested in buildSkuDetailsParams, so the first entry is the one
            // the caller asked for.
            extraParams.setSkuDetails(skuDetails.get(0));
            final BillingFlowParams params = extraParams.a();
            final BillingResult result = billingClient.launchBillingFlow(this, params);
            logResponse("launchBillingFlow", result);
            switch (result.b()) {
              // The flow is now in progress; the final result comes later through
              // purchasesUpdatedListener.
              case 0: { // OK
                // do nothing
                break;
              }
              case 7: { // item already owned
                setResult(2);
                finish();
                break;
              }
              case 4: { // item unavailable
                setResult(9);
                finish();
                break;
              }
              case 1: { // user canceled
                setResult(android.app.Activity.RESULT_CANCELED);
                finish();
                break;
              }
              default: {
                // Thrown into the catch below, so any other launch value ends with result 3.
                throw new RuntimeException("Unknown response: " + result);
              }
            }

            break;
          }

          case IAB_VERIFY_PURCHASE:
          case IAB_CONSUME_PURCHASE: {
            final SkuDetails skuDetail = skuDetails.get(0);
            // The detail's c() value is passed as the first argument of the history query, whose
            // reply goes to purchaseHistoryListener.
            billingClient.queryPurchaseHistoryAsync(
                skuDetail.c(),
                this.purchaseHistoryListener
            );

            break;
          }

          default: {
            setResult(6);
            finish();
            break;
          }
        }
      } else {
        throw new RuntimeException("Failed querying SKU list");
      }
    } catch (final Throwable t) {
      Log.e(D_IAB, t.getMessage(), t);
      setResult(3);
      finish();
    }
  };

  /**
   * Checks the history first and then the current purchases for the SKU from the intent, and
   * finishes with a result that depends on the action.
   */
  private final PurchaseHistoryResponseListener purchaseHistoryListener = (response, purchaseHistoryRecordList) -> {
    logResponse("onPurchaseHistoryResponse", response);
    try {
      final String action = getIntent().getAction();

      if (response.b() == 0) {
        final SkuInfo skuInfo = getSku();

        // The history must hold exactly one record, and its d() value must equal the requested
        // SKU. When it doesn't, verify fails with result 3 and consume counts as done, since there
        // is nothing to consume.
        if (purchaseHistoryRecordList == null
            || purchaseHistoryRecordList.size() != 1
            || !TextUtils.equals(purchaseHistoryRecordList.get(0).d(), skuInfo.sku)) {

          switch (action) {
            case IAB_VERIFY_PURCHASE: {
              throw new RuntimeException("SKU not found");
            }

            case IAB_CONSUME_PURCHASE: {
              setResult(android.app.Activity.RESULT_OK);
              finish();

              break;
            }

            default: {
              throw new RuntimeException("Internal error");
            }
          }

        } else {
          // A synchronous query of current purchases for the SKU's billing type; its list is
          // searched for the SKU in both branches below.
          final Purchase.PurchasesResult prch = billingClient
              .a(skuInfo.skuType.getBillingType());
          switch (action) {
            case IAB_CONSUME_PURCHASE: {
              // The do/while(false) acts as a block that each break can leave, so every "nothing
              // to consume" case falls through to RESULT_OK below.
              do {
                if (prch == null || prch.c() != 0) {
                  // nothing to consume
                  break;
                }
                final List<Purchase> purchases = prch.b();
                if (purchases == null) {
                  // no purchases
                  break;
                }
                for (final Purchase purchase : purchases) {
                  if (TextUtils.equals(purchase.f(), skuInfo.sku)) {
                    final long oldPurchaseTime = getIntent().getLongExtra(IAB_OLD_PURCHASE_TIME, 0);
                    // For example, with the extra set to 1000, a c() of 900 starts consumption,
                    // while a c() of 1000 or more finishes with result 10 instead.
                    if (purchase.c() < oldPurchaseTime) {
                      final ConsumeParams.Builder b = ConsumeParams.b();
                      b.a(purchase.d());
                      billingClient.consumeAsync(b.a(), this.consumeListener);
                    } else {
                      setResult(10);
                      finish();
                    }
                    // The return skips the RESULT_OK below; when consumption starts,
                    // consumeListener sets the final result.
                    return;
                  }
                }
                // no matching purchase has been found
              } while (false);

              setResult(android.app.Activity.RESULT_OK);
              finish();

              break;
            }

            case IAB_VERIFY_PURCHASE: {
              do {
                if (prch == null || prch.c() != 0) {
                  // nothing to verify
                  break;
                }
                final List<Purchase> purchases = prch.b();
                if (purchases == null) {
                  // no purchases
                  break;
                }
                for (final Purchase purchase : purchases) {
                  if (TextUtils.equals(purchase.f(), skuInfo.sku)) {
                    // found a matching purchase
                    setResult(android.app.Activity.RESULT_OK);
                    finish();
                    return;
                  }
                }
                // no matching purchase has been found
              } while (false);

              // Reached on every break and when no purchase matches, so an unowned SKU is reported
              // as result 3 through the catch.
              throw new RuntimeException("SKU not found");
            }

            default: {
              throw new RuntimeException("Internal error");
            }
          }
        }

      } else {
        throw new RuntimeException("Unknown response: " + response);
      }
    } catch (final Throwable t) {
      Log.e(D_IAB, t.getMessage(), t);
      setResult(3);
      finish();
    }
  };

  /**
   * Ends the consume path; value 8 is treated the same as 0, so an item that is already not owned
   * still counts as success.
   */
  private final ConsumeResponseListener consumeListener = (response, purchaseToken) -> {
    logResponse("onConsumeResponse", response);
    try {
      switch (response.b()) {
        case 0: // OK
        case 8: { // item not owned
          setResult(android.app.Activity.RESULT_OK);
          finish();
          break;
        }
        default: {
          throw new RuntimeException("Unknown response: " + response);
        }
      }
    } catch (final Throwable t) {
      Log.e(D_IAB, t.getMessage(), t);
      setResult(3);
      finish();
    }
  };

  /**
   * Builds a query for exactly one SKU, using the type string from the SkuInfo extra; onCreate has
   * already checked that extra.
   */
  private SkuDetailsParams buildSkuDetailsParams() {
    final SkuInfo skuInfo = getSku();
    final List<String> skuList = new ArrayList<>(1);
    skuList.add(skuInfo.sku);
    final SkuDetailsParams.Builder params = SkuDetailsParams.c();
    params.setSkusList(skuList);
    params.a(skuInfo.skuType.getBillingType());
    return params.a();
  }

  @Override
  protected void onActivityResult(
      final int requestCode,
      final int rc,
      final Intent data) {
    super.onActivityResult(requestCode, rc, data);
  }

  /**
   * Checks the intent in a fixed order before doing any work: a missing action gives 7, an unknown
   * action gives 6, and a missing or mistyped SKU extra gives 8.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final String action = getIntent().getAction();
    if (TextUtils.isEmpty(action)) {
      setResult(7);
      finish();
      return;
    }

    switch (action) {
      case IAB_PURCHASE_ITEM:
      case IAB_VERIFY_PURCHASE:
      case IAB_CONSUME_PURCHASE: {
        // supported actions
        break;
      }

      default: {
        setResult(6);
        finish();
        return;
      }
    }

    if (!(getIntent().getSerializableExtra(IAB_SKU) instanceof SkuInfo)) {
      setResult(8);
      finish();
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // Keeps a touch outside the window from closing the activity; this is set only on API levels
      // that offer it.
      setFinishOnTouchOutside(false);
    }

    setContentView(IabLayout.iab_ca6d0d5f__activity__iab);

    // This is the default result if the activity ends before any listener sets one, for example
    // when the user presses back.
    setResult(android.app.Activity.RESULT_CANCELED);

    try {
      BillingClient.Builder builder = BillingClient.newBuilder(this);
      builder.b();
      builder.setListener(purchasesUpdatedListener);
      billingClient = builder.a();
    } catch (final Throwable t) {
      Log.e(D_IAB, t.getMessage(), t);
      setResult(3);
      finish();
    }

    // Started last, so that its result (5 on a failed check) is not overwritten by the ones above.
    new Thread(verifyServerTimeTask).start();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private static void logResponse(final String tag, final BillingResult response) {
    Log.i(D_IAB, D_IAB + ":IabActivity::" + tag + "() -> response_code=" + response.b() + ", debug-msg=" + response.a());
  }

  /**
   * The cast cannot fail here, because onCreate already checked this extra with instanceof.
   */
  private SkuInfo getSku() {
    return (SkuInfo) getIntent().getSerializableExtra(IAB_SKU);
  }

}
