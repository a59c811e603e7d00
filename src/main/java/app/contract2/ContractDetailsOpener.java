/*
 * Opens the contract details screen for a conid once the contract's record is ready. Ready means
 * it carries a known sec type, or, when impactTradeEnabled, also an impact-trade eligibility
 * value. The public open methods funnel into openContractInternal or
 * openPortfolioPositionInternal, which pick openContractImpact or openContractNonImpact. When the
 * record is not ready, awaitRecordReply subscribes a RecordHolder for attributeSet and waits up to
 * 2000 ms. Replies arrive in onEligibilityResult, which starts the details activity, runs the
 * caller's runnable, or keeps waiting. pendingListener holds the listener of the latest wait and
 * is shared by the reply and timeout paths.
 */
package app.contract2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.activity.base.ActivityUiHost;
import app.compat.AndroidResources;
import app.config.AppServices;
import app.contract.state.ContractSelectedParcelable;
import app.flags.IntFlags;
import app.flags.MarketDataField;
import app.records.RecordHolder;
import app.shared.activity.base.ActivityStateHost.ProgressRunState;
import app.shared.util.BaseUIUtil;
import app.watchlist.QuotePersistentItem;
import control.AllowedFeatures;
import control.Control;
import control.ControlProvider;
import control.Record;
import portfolio.Position;
import res.StringIds2;
import text.CoreUtils;
import utils.MessageUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class ContractDetailsOpener {
   /**
    * Fixed once at class load; it selects which of the two flows every open call,
    * createAttributeSet and onEligibilityResult take.
    */
   public static final boolean impactTradeEnabled = AllowedFeatures.isInternalBuild();

   /**
    * Market data fields that each RecordHolder created in awaitRecordReply subscribes for, built
    * once per instance by createAttributeSet.
    */
   public final IntFlags attributeSet;
   /**
    * Replaced by every awaitRecordReply call; the reply and timeout paths read this field when
    * they run, so a second wait on the same instance changes which listener an earlier wait
    * unsubscribes.
    */
   public ControlProvider pendingListener;

   /**
    * Always true, so getRecord always requests the record with the "0" suffix.
    */
   public static boolean isEnabled() {
    return true;
  }

   public static ControlProvider getPendingListener(ContractDetailsOpener opener) {
      return opener.pendingListener;
   }

  /**
   * Looks up the record through Control using a new ContractDescriptor built from the conid text.
   */
  public static Record getRecord(String conid) {
      return Control.getInstance()
              .getRecordWithSuffix(new ContractDescriptor(conid), isEnabled() ? "0" : null);
   }

   /**
    * Hosts implementing ActivityUiHost get a snackbar with a hint line; any other activity gets a
    * long toast with only the main message.
    */
   public static void showNotSupportedMessage(Activity ctx) {
      if (ctx instanceof ActivityUiHost host) {
         host.showSnackBar(AndroidResources.getString(StringIds2.DETAILS_NOT_SUPPORTED),
                 AndroidResources.getString(StringIds2.DETAILS_NOT_SUPPORTED_HINT), null);
      } else {
         Toast.makeText(ctx, AndroidResources.getString(StringIds2.DETAILS_NOT_SUPPORTED), Toast.LENGTH_LONG).show();
      }
   }

   public static void startIntent(Context ctx, Intent intent) {
      ctx.startActivity(intent);
   }

   /**
    * Every set starts with fields 14, 18 and 590. The impact flow adds 455 and the details
    * navigator's flags, plus 561 when the monolith webapp is allowed. The other flow adds 230,
    * plus 561 in legacy cache mode. Either flow adds 617 when the chart time zone feature is on.
    */
   public static IntFlags createAttributeSet()
   {
      IntFlags result = new IntFlags(MarketDataField.FIELD_ID_14, MarketDataField.FIELD_ID_18,
              MarketDataField.FIELD_ID_590);
      if (impactTradeEnabled) {
         result.add(MarketDataField.FIELD_ID_455).merge(AppServices.getDetailsNavigator().getFlags());
         if (AllowedFeatures.isMonolithWebappEnabled()) {
            result.add(MarketDataField.FIELD_ID_561);
         }
      } else {
         result.add(MarketDataField.FIELD_ID_230);
         if (Control.getInstance().getCacheManager().isLegacyMode()) {
            result.add(MarketDataField.FIELD_ID_561);
         }

      }
      if (AllowedFeatures.isChartTimeZoneEnabled()) {
         result.add(MarketDataField.FIELD_ID_617);
      }

      return result;
   }

   public ContractDetailsOpener()
   {
      attributeSet = createAttributeSet();
   }

   /**
    * Passes when the given sec type code is a known one and the record has non-empty conid text;
    * both the immediate-open checks and the reply handler use this test.
    */
   public static boolean isEligible(Record rec, String secType) {
      return !SecType.isUnknownCode(secType) && CoreUtils.isNotEmpty(rec.getConidText());
   }

  // --- helpers ---
  public static void showMessageOnUi(Activity activity) {
    BaseUIUtil.runOnUiOrPlatform(() -> showNotSupportedMessage(activity));
  }

  /**
   * The target class comes from the app router, and the contract travels as a
   * ContractSelectedParcelable wrapping a quote item built from the conid and sec type.
   */
  public final Intent createDetailsIntent(Context context, String conidStr,
                                     String sectypeStr) {
    Intent intent = new Intent(context,
            AppServices.getRouter().getDetailsActivityClass());
    intent.putExtra(
            "sab.gt.contractdetails.data",
            new ContractSelectedParcelable(
                    new QuotePersistentItem.QuotePersistentItemBuilder(new ContractDescriptor(conidStr))
                            .withSecType(sectypeStr).build()));
    return intent;
  }

  /**
   * Prefers the caller's sec type when it is a known code, else falls back to the record's own sec
   * type. That fallback may still be unknown, which sends the open flow into awaitRecordReply.
   */
  public final String resolveExchange(Record rec, String secType) {
    if (!SecType.isUnknownCode(secType)) {
      return secType;
    }
    return rec.getSecType();
  }

  public final void openDetails(FragmentActivity activity, String conidStr,
                           String exchangeSym, boolean clearTop, boolean transparent) {
    startDetailsActivity(activity, conidStr, exchangeSym, clearTop, transparent);
  }

  /**
   * Handles each update delivered by the RecordHolder from awaitRecordReply. The opening paths
   * remove the timeout, unsubscribe pendingListener and complete the run state. A path that
   * returns early leaves the subscription and the posted timeout in place, so a later update or
   * the timeout settles the wait.
   */
  public final void onEligibilityResult(WeakReference<FragmentActivity> activityRef,
                                   Record ownedRecord,
                                   ProgressRunState progressRunState,
                                   FragmentActivity activity,
                                   Handler handler,
                                   Runnable timeoutRunnable,
                                   Runnable afterOpenCallback,
                                   boolean clearTopActivity,
                                   boolean transparent,
                                   Record updatedRecord) {
    // If the weakly held activity has been collected, nothing opens and only an error is logged.
    FragmentActivity currentActivity = activityRef.get();
    if (currentActivity != null) {
      // An unsupported contract ends the wait at once with the not-supported message, without
      // removing the posted timeout.
      if (ownedRecord.isUnsupported()) {
        updatedRecord.unsubscribeListener(pendingListener, true);
        progressRunState.complete();
        showMessageOnUi(activity);
        return;
      }
      if (impactTradeEnabled) {
        // A null value means the eligibility attribute has not arrived yet, so returning keeps
        // waiting; note that eligibility of the sec type is tested on the owned record here, not
        // on the update.
        Boolean impactTradeEligible = updatedRecord.isImpactTradeEligible();
        if (impactTradeEligible == null
                || !isEligible(ownedRecord, ownedRecord.getSecType())) {
          return;
        }
        handler.removeCallbacks(timeoutRunnable);
        // Eligible contracts open details, or run afterOpenCallback instead when one was given.
        // openContractImpact passes a lambda for this that opens details with the sec type
        // resolved at call time. Ineligible ones go to the details navigator's own record screen.
        if (impactTradeEligible) {
          if (afterOpenCallback == null) {
            startDetailsActivity(currentActivity, updatedRecord.getConId(),
                    updatedRecord.getSecType(), clearTopActivity, transparent);
          } else {
            afterOpenCallback.run();
          }
        } else {
          AppServices.getDetailsNavigator().openRecord(currentActivity, updatedRecord);
        }
        updatedRecord.unsubscribeListener(pendingListener, true);
        progressRunState.complete();
      } else {
        // Outside the impact flow only the sec type matters: the update must carry a known sec
        // type and a conid, else the wait continues.
        if (isEligible(updatedRecord, updatedRecord.getSecType())) {
          handler.removeCallbacks(timeoutRunnable);
          if (afterOpenCallback == null) {
            startDetailsActivity(currentActivity, updatedRecord.getConId(),
                    updatedRecord.getSecType(), clearTopActivity, transparent);
          } else {
            afterOpenCallback.run();
          }
          updatedRecord.unsubscribeListener(pendingListener, true);
          progressRunState.complete();
        }
      }
    } else {
      MessageUtils.logError(impactTradeEnabled
              ? "Activity is null during getting impact trade eligible attribute, "
                + "cannot open Contract details or not supported dialog."
              : "Activity is null during getting sectype.");
    }
  }

  // --- public API ---

  public void openContract(ProgressRunState runState,
                           FragmentActivity activity, String conidStr,
                           String secType) {
    // Opens details without clearing the task's top and with the transparent extra, since
    // openContractSimple passes isSlide true.
    openContractSimple(runState, activity, conidStr, secType, false);
  }

  /**
   * Same path as openContract, but once the record is ready the runnable runs in place of opening
   * the details screen.
   */
  public void openContractWithCallback(ProgressRunState runState,
                                       FragmentActivity activity,
                                       String conidStr, String secType,
                                       Runnable runnable) {
    openContractInternal(runState, activity, conidStr, secType, runnable, false,
            true);
  }

  public void openContractWithFlag(ProgressRunState runState,
                                   FragmentActivity activity,
                                   String conidStr, String secType,
                                   Runnable runnable,
                                   boolean clearTopActivity) {
    openContractInternal(runState, activity, conidStr, secType, runnable,
            clearTopActivity, true);
  }

  /**
   * Looks up the record first and then dispatches to the flow chosen by impactTradeEnabled;
   * isSlide becomes the transparent extra on the details intent.
   */
  public void openContractInternal(ProgressRunState runState, FragmentActivity activity,
                            String conidStr, String secType,
                            Runnable postEligibilityRunnable,
                            boolean clearTopActivity, boolean isSlide) {
    Record owned = getRecord(conidStr);
    if (impactTradeEnabled) {
      openContractImpact(owned, runState, activity, conidStr, secType,
              null, postEligibilityRunnable, clearTopActivity, isSlide);
    } else {
      openContractNonImpact(owned, runState, activity, conidStr, secType,
              postEligibilityRunnable, clearTopActivity, isSlide);
    }
  }

  public void openContractSimple(ProgressRunState runState, FragmentActivity activity,
                                 String conidStr, String secType,
                                 boolean clearTopActivity) {
    openContractInternal(runState, activity, conidStr, secType, null,
            clearTopActivity, true);
  }

  public void openPortfolioPosition(ProgressRunState runState,
                                    FragmentActivity activity,
                                    Position position, Runnable runnable) {
    openPortfolioPositionInternal(runState, activity, position, runnable, false);
  }

  /**
   * The impact flow receives the position's own eligibility override. In the other flow, the
   * position's tags CSV is split and stored on the record before the sec type check, but only when
   * it is non-empty and yields at least one tag.
   */
  public void openPortfolioPositionInternal(ProgressRunState runState,
                                     FragmentActivity activity, Position position,
                                     Runnable runnable, boolean clearTopActivity) {
    String conidStr = position.getConidEx();
    String secType = position.getSecType();
    Record owned = getRecord(conidStr);
    if (impactTradeEnabled) {
      openContractImpact(owned, runState, activity, conidStr, secType,
              position.getEligibilityOverride(), runnable,
              clearTopActivity, true);
    } else {
      String csv = position.getTagsCsv();
      if (CoreUtils.isNotEmpty(csv)) {
        List<String> tags = Record.splitCsv(csv);
        if (tags.size() > 0) {
          owned.setTags(tags);
        }
      }
      openContractNonImpact(owned, runState, activity, conidStr, secType,
              runnable, clearTopActivity, true);
    }
  }

  /**
   * An already eligible record opens the screen, or runs the runnable, right away with no
   * subscription; otherwise awaitRecordReply waits for a sec type.
   */
  public final void openContractNonImpact(Record owned, ProgressRunState progressRunState,
                                     FragmentActivity activity, String conidStr,
                                     String secType, Runnable runnable,
                                     boolean clearTopActivity, boolean isSlide) {
    if (owned.isUnsupported()) {
      showMessageOnUi(activity);
      return;
    }
    String exchange = resolveExchange(owned, secType);
    if (isEligible(owned, exchange)) {
      if (runnable == null) {
        startDetailsActivity(activity, conidStr, exchange, clearTopActivity, isSlide);
      } else {
        runnable.run();
      }
    } else {
      awaitRecordReply(progressRunState, owned, activity, runnable,
              clearTopActivity, isSlide);
    }
  }

  /**
   * Every outcome goes through awaitRecordReply, so this flow always subscribes before opening;
   * the branches differ only in the callback handed on. A non-null eligOverride replaces the
   * record's own eligibility value.
   */
  public final void openContractImpact(Record owned, ProgressRunState progressRunState,
                                  FragmentActivity activity, String conidStr,
                                  String secType, Boolean eligOverride,
                                  Runnable runnable, boolean clearTopActivity,
                                  boolean isSlide) {
    if (owned.isUnsupported()) {
      showMessageOnUi(activity);
      return;
    }
    Boolean eligible = eligOverride == null
            ? owned.isImpactTradeEligible() : eligOverride;
    String exchange = resolveExchange(owned, secType);
    if (eligible != null && isEligible(owned, exchange)) {
      if (eligible) {
        if (runnable == null) {
          // With no caller runnable, this lambda opens details using the sec type resolved here
          // rather than the one in the later update.
          awaitRecordReply(progressRunState, owned, activity,
                  () -> openDetails(activity, conidStr, exchange,
                                    clearTopActivity, isSlide),
                  clearTopActivity, isSlide);
        } else {
          awaitRecordReply(progressRunState, owned, activity, runnable,
                  clearTopActivity, isSlide);
        }
      } else {
        awaitRecordReply(progressRunState, owned, activity, runnable,
                clearTopActivity, isSlide);
      }
    } else {
      awaitRecordReply(progressRunState, owned, activity, runnable,
              clearTopActivity, isSlide);
    }
  }

  /**
   * Posts a 2000 ms timeout on a Handler bound to the calling thread's looper. It then subscribes
   * a new RecordHolder for attributeSet whose updates go to onEligibilityResult. The record is
   * marked as awaiting an update before the subscription.
   */
  public final void awaitRecordReply(ProgressRunState progressRunState,
                                Record owned, FragmentActivity activity,
                                Runnable runnable, boolean clearTopActivity,
                                boolean isSlide) {
    Handler handler = new Handler();
    // Gives up waiting for the record update after the timeout
    Runnable timeoutRunnable = new Runnable() {
      @Override
      public void run() {
        handler.removeCallbacks(this);
        // On timeout the listener is dropped, a record snapshot is sent only if that unsubscribe
        // reports true, and the run state is completed either way.
        if (owned.unsubscribeListener(getPendingListener(ContractDetailsOpener.this), true)) {
          Control.getInstance().sendRecordSnapshot(owned);
        }
        progressRunState.complete();
      }
    };
    // The timeout runnable is also registered as the run state's completion action.
    progressRunState.setOnComplete(timeoutRunnable);
    handler.postDelayed(timeoutRunnable, 2000L);
    WeakReference<FragmentActivity> activityRef = new WeakReference<>(activity);
    pendingListener = new RecordHolder(tempRecord ->
            onEligibilityResult(activityRef, owned, progressRunState, activity,
                    handler, timeoutRunnable, runnable,
                    clearTopActivity, isSlide, tempRecord),
            attributeSet);
    owned.setAwaitingUpdate(true);
    // A snapshot request goes out only when subscribing reports true.
    if (owned.subscribeListener(pendingListener, true)) {
      Control.getInstance().sendRecordSnapshot(owned);
    }
  }

  /**
   * clearTop adds FLAG_ACTIVITY_CLEAR_TOP, isSlide adds the transparent extra, and the start
   * itself is dispatched through runOnUiOrPlatform.
   */
  public final void startDetailsActivity(Context ctx, String conidStr,
                                    String sMarket, boolean clearTop,
                                    boolean isSlide) {
    Intent intent = createDetailsIntent(ctx, conidStr, sMarket);
    if (clearTop) {
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    if (isSlide) {
      intent.putExtra("sab.gt.activity.transparent", true);
    }
    BaseUIUtil.runOnUiOrPlatform(() -> startIntent(ctx, intent));
  }

}
