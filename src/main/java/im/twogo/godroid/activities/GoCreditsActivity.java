/*
 * Shows the ways to buy credits and routes a tap on each one: store purchase options go to the
 * billing manager, SMS codes go to an SMS request, and a manual entry opens an instructions
 * dialog. The activity listens to the SMS code manager and billing manager singletons from
 * onPostResume until onStop. Every callback moves to the UI thread, does nothing unless the
 * activity is resumed, and then rebuilds the adapter from the current state of both managers.
 * populateAdapterWithCreditOptions decides whether the list is ready, and the show methods pick
 * which one of four views is visible: list, progress bar, empty placeholder or error. The adapter
 * hands row drawing to three item classes, and each reports its own view type so recycled rows
 * keep matching view holders.
 */
package im.twogo.godroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bb.SmsCode;
import W8.SmsCodeManager;

import billing.BillingManager;
import app.billing2.PurchaseResult;

import eb.PlayStorePurchaseOption;
import eb.PurchaseOption;

import f9.ListItem;

import im.twogo.godroid.R;

import java.util.ArrayList;
import java.util.List;

import app.db.DrawableUtils;
import pb.ErrorDialogInfo;
import pb.ProductIcons;
import app.db.ViewUtils;
import account.AccountManager;
import app.db.ThemeUtils;

import im.twogo.godroid.GoApp;

import views.ExceptionCatchingListView;

import a9.SmsRequester;

/**
 * Implements both listener interfaces itself, so registering this instance with the two managers
 * is what connects every callback below.
 */
public class GoCreditsActivity extends GoActivity
	implements SmsCodeManager.SmsCodeListener, BillingManager.BillingListener {
  private static final String LOG_TAG = "GoCreditsActivity";

  /**
   * Bundle keys for the pending SMS details; onSaveInstanceState writes all four or none of them.
   */
  private static final String SAVED_STATE_DEST = "dest";
  private static final String SAVED_STATE_MESSAGE = "message";
  private static final String SAVED_STATE_CHOSEN_OPTION = "chosen_option";
  private static final String SAVED_STATE_COST = "cost";

  private ExceptionCatchingListView goCreditsList;
  private ProgressBar progressBar;
  private RelativeLayout placeHolderLayout;
  private RelativeLayout errorHolderLayout;
  private GoCreditsOptionsAdapter adapter;
  private String chosenOption;
  private String cost;
  private String dest;
  private String message;

  // --------------------------------------------------------------------------

  private void launchSmsComposer(String dest, String message, String chosenOption, String cost) {
    // Tries to hand the SMS to the platform and reports the result on success. Otherwise it
    // reports a different result code and shows an alert with the chosen option, cost, message
    // body and destination, so the user can send it by hand. The activity finishes in both cases.
    if (SmsCodeManager.trySendSms(this, dest, message)) {
      SmsRequester.reportSmsResult(10, dest, message);

    } else {
      SmsRequester.reportSmsResult(4, dest, message);

      // Display manual information alert.
      AlertDialog.Builder messageAlert = new AlertDialog.Builder(this);
      messageAlert.setTitle(R.string.sms_codes_title);
      messageAlert.setMessage(ViewUtils.formatText(getString(R.string.sms_manual_buy, chosenOption, cost, message, dest)));
      messageAlert.setPositiveButton(getString(android.R.string.ok), null);
      messageAlert.show();
    }
    finish();
  }

  /**
   * Populates the data adapter with purchase options and SMS options.
   *
   * @return true when the playstore completed the purchase option list, false when no
   * options are ready.
   */
  private boolean populateAdapterWithCreditOptions() {
    // A billing error with no SMS codes is the only case shown as a hard error. The adapter is
    // left unchanged and false is returned, so callers don't call showContent over the error view.
    final List<SmsCode> smsCodes = SmsCodeManager.getInstance().getSmsCodes();
    if (BillingManager.getInstance().hasError() && smsCodes.isEmpty()) {
      showGoCreditsError();
      return false;
    }

    final List<PurchaseOption> options = BillingManager.getInstance().getPurchaseOptions();
    // Rows go in this order: store options, then SMS codes, then one manual entry. For example, 2
    // store options and 3 SMS codes give 6 rows, and 0 store options with 1 code give 2 rows. With
    // no SMS codes there is no manual row at all.
    List<GoCreditsItemViewBase> data = new ArrayList<>();
    if (options != null && options.size() > 0) {
      for (PurchaseOption option : options) {
        data.add(new PlayStoreItemView(option));
      }
    }
    if (smsCodes.size() > 0) {
      for (SmsCode smsCode : smsCodes) {
        data.add(new SmsCodeItemView(smsCode));
      }
      if (data.size() > 0) {
        data.add(new ManualOptionItemView("Get GoCredits Manually"));
      }
    }
    // A null options list means billing has not answered yet, while an empty list or an error both
    // count as answered. With options null, no error and 3 SMS codes, the adapter still gets 4
    // rows, but the method returns false and callers keep the current view, such as the progress
    // bar.
    boolean allOptionsProcessed = (options != null || BillingManager.getInstance().hasError());
    adapter.setData(data);
    return adapter.getCount() > 0 && allOptionsProcessed;
  }

  // --------------------------------------------------------------------------

  private void showContent() {
    // Each show method sets all four views, so exactly one of list, progress bar, placeholder and
    // error is visible, whatever was shown before.
    placeHolderLayout.setVisibility(View.GONE);
    errorHolderLayout.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    goCreditsList.setVisibility(View.VISIBLE);
  }

  // --------------------------------------------------------------------------

  private void showGoCreditsError() {
    // Used when billing reports an error and there are no SMS codes to offer instead.
    placeHolderLayout.setVisibility(View.GONE);
    errorHolderLayout.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
    goCreditsList.setVisibility(View.GONE);
  }

  private void showGoCreditsUnavailable() {
    // Used when SMS codes are not supported and billing answered with an empty option list.
    placeHolderLayout.setVisibility(View.VISIBLE);
    errorHolderLayout.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    goCreditsList.setVisibility(View.GONE);
  }

  // --------------------------------------------------------------------------

  private void showProgressBar() {
    // Used while a purchase is processing, or while SMS codes are pending and billing has no
    // options to show.
    placeHolderLayout.setVisibility(View.GONE);
    errorHolderLayout.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
    goCreditsList.setVisibility(View.GONE);
  }

  // --------------------------------------------------------------------------

  @Deprecated
  private void showSentMessage(String code) {
    setContentView(R.layout.basic_text_view);
    ImageView icon = (ImageView) findViewById(R.id.icon);
    TypedValue typedValue = new TypedValue();
    getTheme().resolveAttribute(R.attr.chatShareCreditsIcon, typedValue, false);
    icon.setImageDrawable(DrawableUtils.getDrawable(this, typedValue.data));

    TextView header = (TextView) findViewById(R.id.header);
    header.setText(code);
    TextView timestamp = (TextView) findViewById(R.id.timestamp);
    timestamp.setVisibility(View.GONE);
    TextView text = (TextView) findViewById(R.id.text);
    text.setText(ViewUtils.formatText(getString(R.string.sms_codes_request_sent_message)));
  }

  // --------------------------------------------------------------------------

  private void showSmsSendAlert(final String dest, String cost,
                                final String message, final String chosenOption) {
    // Asks the user to confirm the cost before anything is sent. Only OK goes on to
    // launchSmsComposer, and Cancel just closes the dialog. launchSmsComposer takes its arguments
    // in a different order, with message before chosenOption and cost.
    AlertDialog.Builder messageAlert = new AlertDialog.Builder(this);
    messageAlert.setTitle(R.string.sms_codes_title);
    messageAlert.setMessage(getString(R.string.sms_codes_message, cost));
    messageAlert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
      // ----------------------------------------------------------------------

      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        launchSmsComposer(dest, message, chosenOption, cost);
      }
    });
    messageAlert.setNegativeButton(getString(android.R.string.cancel), null);
    messageAlert.show();
  }

  // --------------------------------------------------------------------------

  public static void startActivity(Activity activity) {
    // A plain launch with no extras; the screen gets everything from the two manager singletons.
    Intent intent = new Intent(activity, GoCreditsActivity.class);
    activity.startActivity(intent);
  }

  // --------------------------------------------------------------------------

  @Override
  public void onBillingOptionsUpdated(List<PurchaseOption> options) {
    if (options != null) {
      // Diagnostic message is built but not output.
      new StringBuilder().append("onBillingOptionsUpdated - ").append(options.size());
    }
    // Views may only be touched on the UI thread, so the refresh is posted there. If the activity
    // is no longer resumed when it runs, the update is dropped.
    runOnUiThread(() -> {
      if (!isActivityResumed()) {
        return;
      }
      if (populateAdapterWithCreditOptions()) {
        showContent();
      }
    });
  }

  // --------------------------------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate and setContentView, so inflated views and the
    // theme attributes resolved later by the item rows use it.
    ThemeUtils.applyTheme(this);
    super.onCreate(savedInstanceState);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    setContentView(R.layout.go_credits_list_view);
    setTitle(R.string.sms_codes_title);

    goCreditsList = (ExceptionCatchingListView) findViewById(android.R.id.list);
    goCreditsList.setLogTag(LOG_TAG);
    progressBar = (ProgressBar) findViewById(R.id.gocredits_codes_progress);
    placeHolderLayout = (RelativeLayout) findViewById(android.R.id.empty);
    errorHolderLayout = (RelativeLayout) findViewById(R.id.go_credits_error);

    // The list starts empty; rows arrive only through the manager callbacks after the listeners
    // are registered in onPostResume.
    List<GoCreditsItemViewBase> data = new ArrayList<GoCreditsItemViewBase>();

    adapter = new GoCreditsOptionsAdapter(this, data);
    goCreditsList.setAdapter(adapter);
    goCreditsList.setOnItemClickListener((parent, view, position, id) -> {
      // Chooses by the concrete item class: store rows start a purchase, SMS rows request a code,
      // and the manual row shows instructions.
      final GoCreditsItemViewBase item = adapter.getItem(position);
      if (item instanceof PlayStoreItemView) {
        final PurchaseOption purchaseOption = ((PlayStoreItemView) item).purchaseOption;
        BillingManager.getInstance().launchPurchase(this, purchaseOption);
      } else if (item instanceof SmsCodeItemView) {
        final SmsCode smsCode = ((SmsCodeItemView) item).smsCode;
        // The callback given to sendSmsRequest moves to the UI thread before showing the
        // confirmation. The SMS code serves as the destination, the SMS text as the body, and the
        // credits string as the chosen option shown in the manual-fallback alert.
        SmsRequester.sendSmsRequest(smsCode.getCode(), new Runnable() {

          @Override
          public void run() {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                showSmsSendAlert(smsCode.getCode(),
                                 smsCode.getCost(),
                                 smsCode.getSmsText(),
                                 smsCode.getCredits());
              }
            });
          }
        }, null);
      } else if (item instanceof ManualOptionItemView) {
        // Each guard ignores the tap without feedback: SMS codes unavailable, no codes loaded, or
        // no local user id.
        if (!SmsCodeManager.getInstance().isAvailable()) {
          return;
        }
        final List<SmsCode> smsCodes = SmsCodeManager.getInstance().getSmsCodes();
        if (smsCodes.size() == 0) {
          return;
        }
        if (AccountManager.getLocalUserId() == null) {
          return;
        }
        // Builds one instruction string listing every code as four spaces followed by "*CODE* for
        // CREDITS (COST)". For example, code X with credits 50 and cost 1.00 appends "    *X* for
        // 50 (1.00)".
        StringBuilder smsText = new StringBuilder().append(
          "To get more GoCredits SMS the words").append(" \"2go credits\" to:");
        for (SmsCode smsCode : smsCodes) {
          StringBuilder codeText = new StringBuilder().append("*").append(smsCode.getCode()).append(
            "*").append(" for ").append(smsCode.getCredits()).append(
            " (").append(smsCode.getCost()).append(")");
          smsText.append("    ").append(codeText);
        }
        new ErrorDialogInfo("Get GoCredits", smsText.toString()).show(this);
      }
    });
    // Restores the pending SMS details; a key missing from the bundle leaves its field null.
    if (savedInstanceState != null) {
      dest = savedInstanceState.getString(SAVED_STATE_DEST);
      message = savedInstanceState.getString(SAVED_STATE_MESSAGE);
      chosenOption = savedInstanceState.getString(SAVED_STATE_CHOSEN_OPTION);
      cost = savedInstanceState.getString(SAVED_STATE_COST);
    }
  }

  // --------------------------------------------------------------------------

  @Override
  public void onPostResume() {
    super.onPostResume();
    // Listeners are added on every resume and removed in onStop. The isActivityResumed checks
    // inside each callback cover the window where the activity is paused but not yet stopped.
    SmsCodeManager.getInstance().addListener(this);
    BillingManager.getInstance().addListener(this);
  }

  // --------------------------------------------------------------------------

  @Override
  public void onPurchaseProcessed(PurchaseResult result) {
    // Diagnostic message is built but not output.
    new StringBuilder().append("onPurchaseProcessed - ").append(result.toString());
    // Once billing finishes a purchase, the list is rebuilt. It replaces the progress bar shown by
    // onProcessingPurchase only if populateAdapterWithCreditOptions reports the list ready.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!isActivityResumed()) {
          return;
        }
        if (populateAdapterWithCreditOptions()) {
          showContent();
        }
      }
    });
  }

  // --------------------------------------------------------------------------

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // All four values are saved together or not at all, so a restored state never holds part of an
    // SMS request.
    if (ViewUtils.isNotEmpty(dest)
        && ViewUtils.isNotEmpty(message)
        && ViewUtils.isNotEmpty(chosenOption)
        && ViewUtils.isNotEmpty(cost)) {
      outState.putString(SAVED_STATE_DEST, dest);
      outState.putString(SAVED_STATE_MESSAGE, message);
      outState.putString(SAVED_STATE_COST, cost);
      outState.putString(SAVED_STATE_CHOSEN_OPTION, chosenOption);
    }
  }

  // --------------------------------------------------------------------------

  @Override
  public void onStop() {
    super.onStop();
    // Mirrors onPostResume; removing the listeners here stops the singletons from calling back
    // into a stopped activity.
    SmsCodeManager.getInstance().removeListener(this);
    BillingManager.getInstance().removeListener(this);
  }

  // --------------------------------------------------------------------------

  public void closeTextViewer(View v) {
    // Finishes no matter which view was clicked.
    finish();
  }

  // --------------------------------------------------------------------------


  @Override
  public void onProcessingPurchase() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!isActivityResumed()) {
          return;
        }
        // Hides the list while a purchase runs, so no option can be tapped until a later callback
        // shows the list again.
        showProgressBar();
      }
    });
  }

  // --------------------------------------------------------------------------

  @Override
  public void onSmsCodeReceived(SmsCode code) {
    runOnUiThread(() -> {
      if (!isActivityResumed()) {
        return;
      }
      // The received code itself is not used; the list is rebuilt from the manager's full set of
      // codes.
      if (populateAdapterWithCreditOptions()) {
        showContent();
      }
    });
  }

  // --------------------------------------------------------------------------

  @Override
  public void onSmsCodesLoaded() {
    runOnUiThread(() -> {
      if (!isActivityResumed()) {
        return;
      }
      if (populateAdapterWithCreditOptions()) {
        showContent();
      }
    });
  }

  // --------------------------------------------------------------------------

  @Override
  public void onSmsCodesNotSupported() {
    runOnUiThread(() -> {
      if (!isActivityResumed()) {
        return;
      }
      // Without SMS codes the store is the only source. A billing error shows the error view, and
      // options still null leave the screen as it is. An empty option list shows the placeholder,
      // and anything else shows the list.
      if (BillingManager.getInstance().hasError()) {
        showGoCreditsError();
      } else {
        final List<PurchaseOption> options = BillingManager.getInstance().getPurchaseOptions();
        if (options == null) {
          return;
        }
        if (options.isEmpty()) {
          showGoCreditsUnavailable();
        } else {
          if (populateAdapterWithCreditOptions()) {
            showContent();
          }
        }
      }
    });
  }

  // --------------------------------------------------------------------------

  @Override
  public void onWaitingForSmsCodes() {
    runOnUiThread(() -> {
      if (!isActivityResumed()) {
        return;
      }
      // While SMS codes are pending, the progress bar stays up unless billing already has at least
      // one option; a null list and an empty list both mean wait.
      final List<PurchaseOption> options = BillingManager.getInstance().getPurchaseOptions();
      if (options == null) {
        showProgressBar();
      } else {
        if (options.size() == 0) {
          showProgressBar();
        } else {
          if (populateAdapterWithCreditOptions()) {
            showContent();
          }
        }
      }
    });
  }

  //===========================================================================

  /**
   * Adapter for the GoCredits menu list.
   */
  public static final class GoCreditsOptionsAdapter extends BaseAdapter {
    // --------------------------------------------------------------------------

    private final List<GoCreditsItemViewBase> items = new ArrayList<>();
    private final LayoutInflater inflater;

    // --------------------------------------------------------------------------

    public GoCreditsOptionsAdapter(Context context,
                                   List<GoCreditsItemViewBase> data) {
      // Copies the caller's list into its own, so later changes to that list don't reach the
      // adapter; setData copies the same way.
      this.inflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
      items.addAll(data);
    }

    // --------------------------------------------------------------------------

    public void setData(List<GoCreditsItemViewBase> data) {
      // Replaces the whole list and then notifies the list view so it redraws.
      items.clear();
      items.addAll(data);
      notifyDataSetChanged();
    }

    // --------------------------------------------------------------------------

    @Override
    public GoCreditsItemViewBase getItem(int position) {
      return items.get(position);
    }

    // --------------------------------------------------------------------------

    @Override
    public int getCount() {
      return items.size();
    }

    // --------------------------------------------------------------------------

    @Override
    public long getItemId(int position) {
      return position;
    }

    // --------------------------------------------------------------------------

    @Override
    public int getItemViewType(int i) {
      // The item classes return 0, 1 or 2, and the platform requires each type to stay below
      // getViewTypeCount. Matching types are what make the tag casts in each item's getView hold
      // for recycled rows.
      return items.get(i).getViewType();
    }

    // --------------------------------------------------------------------------

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return items.get(position).getView(convertView, inflater, parent);
    }

    // --------------------------------------------------------------------------

    @Override
    public int getViewTypeCount() {
      // Must be one more than the largest view type: 3 for types 0 to 2.
      return GoCreditsItemViewBase.TYPE_MAX_COUNT;
    }

    // --------------------------------------------------------------------------

    @Override
    public boolean isEnabled(int i) {
      // No item class overrides the base default of true, so every row is clickable.
      return items.get(i).isItemEnabled();
    }
  }

  public static final class SmsCodeItemView extends GoCreditsItemViewBase {
    private final SmsCode smsCode;

    public SmsCodeItemView(SmsCode smsCode) {
      // The display text is the localized credits string followed by the cost in brackets, built
      // with "%s (%s)". For example, parts A and 1.00 give "A (1.00)".
      super(String.format("%s (%s)",
                          GoApp.getInstance().getResources().getString(
                            R.string.sms_codes_get_credits, smsCode.getCredits()),
                          smsCode.getCost()));
      this.smsCode = smsCode;
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
      SmsCodeItemView.ViewHolder viewHolder;
      // Uses view-holder recycling: a holder is created and tagged only for a new row, and a
      // recycled row reuses its tagged holder. The adapter's view types ensure a recycled row came
      // from this same class.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.sms_code_item_view, parent, false);
        viewHolder = new SmsCodeItemView.ViewHolder(
          (ImageView) convertView.findViewById(R.id.icon_view),
          (TextView) convertView.findViewById(R.id.title_view));
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (SmsCodeItemView.ViewHolder) convertView.getTag();
      }
      int icon = ThemeUtils.getThemeResourceId(inflater.getContext(), R.attr.goCreditsIcon, false);
      viewHolder.update(icon, getDisplayText());
      return convertView;
    }

    @Override
    public int getViewType() {
      return VIEW_TYPE_SMS_CODE;
    }

    public String getCode() {
      return smsCode.getCode();
    }

    public String getCost() {
      return smsCode.getCost();
    }

    public String getCredits() {
      return smsCode.getCredits();
    }

    @Override
    public long getUniqueId() {
      return 0;
    }

    public String getSmsText() {
      return smsCode.getSmsText();
    }

    public static class ViewHolder {
      public final TextView name;
      public final ImageView icon;

      private ViewHolder(ImageView icon, TextView name) {
        this.icon = icon;
        this.name = name;
      }

      private void update(int iconRes, String displayText) {
        icon.setImageResource(iconRes);
        name.setText(displayText);
      }
    }
  }

  /**
   * Uses the same layout as SMS rows but its own view type (1). That way it never receives a
   * recycled SMS row whose tag holds the other holder class, which would fail the cast.
   */
  public static final class ManualOptionItemView extends GoCreditsItemViewBase {
    public ManualOptionItemView(String displayText) {
      super(displayText);
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
      ManualOptionItemView.ViewHolder viewHolder;
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.sms_code_item_view, parent, false);
        viewHolder = new ManualOptionItemView.ViewHolder(
          (ImageView) convertView.findViewById(R.id.icon_view),
          (TextView) convertView.findViewById(R.id.title_view));
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ManualOptionItemView.ViewHolder) convertView.getTag();
      }
      int icon = ThemeUtils.getThemeResourceId(inflater.getContext(), R.attr.goCreditsIcon, false);
      viewHolder.update(icon, getDisplayText());
      return convertView;
    }

    @Override
    public int getViewType() {
      return VIEW_TYPE_MANUAL;
    }

    @Override
    public long getUniqueId() {
      return 0;
    }

    public static class ViewHolder {
      public final TextView name;
      public final ImageView icon;

      private ViewHolder(ImageView icon, TextView name) {
        this.icon = icon;
        this.name = name;
      }

      private void update(int iconRes, String displayText) {
        icon.setImageResource(iconRes);
        name.setText(displayText);
      }
    }
  }

  public static final class PlayStoreItemView extends GoCreditsItemViewBase {
    private final PurchaseOption purchaseOption;

    public PlayStoreItemView(PurchaseOption purchaseOption) {
      super(purchaseOption.getTitle());
      this.purchaseOption = purchaseOption;
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
      PlayStoreItemView.ViewHolder viewHolder;
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.play_billing_item_view, parent, false);
        viewHolder = new PlayStoreItemView.ViewHolder(
          (ImageView) convertView.findViewById(R.id.icon_view),
          (TextView) convertView.findViewById(R.id.title_view),
          (ImageView) convertView.findViewById(R.id.recommended_view));
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (PlayStoreItemView.ViewHolder) convertView.getTag();
      }
      // The theme icon is the fallback; options backed by the store replace it with a per-product
      // icon looked up by product id.
      int icon = ThemeUtils.getThemeResourceId(inflater.getContext(), R.attr.playBillingIcon, false);
      if (purchaseOption instanceof PlayStorePurchaseOption) {
        PlayStorePurchaseOption playStoreOption =
          (PlayStorePurchaseOption) this.purchaseOption;
        icon = ProductIcons.getIconForProduct(
          playStoreOption.getProductDetails().getProductId());
      }
      // This badge icon is applied only to recommended options.
      int iconId = ThemeUtils.getThemeResourceId(inflater.getContext(), R.attr.playBillingNewIcon, false);
      // The row text is the title followed by the price in brackets, with no space. For example,
      // "100 credits" and "$1.99" give "100 credits($1.99)".
      viewHolder.update(
        icon,
        getDisplayText() + "(" + purchaseOption.getPrice() + ")",
        purchaseOption.isRecommended(),
        iconId);
      return convertView;
    }

    @Override
    public int getViewType() {
      return VIEW_TYPE_PLAY_STORE;
    }

    @Override
    public long getUniqueId() {
      return 0;
    }

    public static class ViewHolder {
      public final TextView name;
      public final ImageView icon;
      public final ImageView recommended;

      private ViewHolder(ImageView icon, TextView name, ImageView recommended) {
        this.icon = icon;
        this.name = name;
        this.recommended = recommended;
      }

      private void update(int iconRes, String displayText,
                          boolean isRecommended, int recommendedIcon) {
        icon.setImageResource(iconRes);
        name.setText(displayText);
        // The badge is cleared when the option is not recommended, so a recycled row that showed
        // one doesn't keep it.
        if (isRecommended) {
          recommended.setImageResource(recommendedIcon);
        } else {
          recommended.setImageDrawable(null);
        }
      }
    }
  }

  /**
   * Holds the row text and the contract the adapter relies on: each subclass returns a fixed view
   * type below TYPE_MAX_COUNT and builds its own row in getView.
   */
  public static abstract class GoCreditsItemViewBase implements ListItem {
    /**
     * One view type per concrete item class; raise this when adding a new view type value.
     */
    public static int TYPE_MAX_COUNT = 3;

    public static int VIEW_TYPE_SMS_CODE = 0;
    public static int VIEW_TYPE_MANUAL = 1;
    public static int VIEW_TYPE_PLAY_STORE = 2;

    private final String displayText;

    // -------------------------------------------------------------------------

    public GoCreditsItemViewBase(String displayText) {
      this.displayText = displayText;
    }

    // -------------------------------------------------------------------------

    public String getDisplayText() {
      return this.displayText;
    }

    public boolean isItemEnabled() {
      return true;
    }

    public abstract long getUniqueId();

    @Override
    public abstract View getView(View convertView, LayoutInflater inflater, ViewGroup parent);

    @Override
    public abstract int getViewType();
  }
}
