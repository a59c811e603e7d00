/*
 * Builds the app's dialogs as static factories, each returning a ready Dialog for the caller to
 * show. Several are Activity-managed: their buttons first call removeDialog with the id they were
 * built for, so the activity creates them afresh next time, and only then run the caller's
 * callback, so the id passed in must match the one the activity showed. Small static helpers serve
 * as lambda targets for those button and cancel listeners. The disclaimer and feature-intro
 * dialogs also use the shared Control instance, one for market data and one for login state.
 */
package app.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import control.AllowedFeatures;
import control.Control;

import app.dialogs.ConfirmDialog;
import app.dialogs.ImageDialog;
import app.dialogs.NoticeDialog;

import java.util.Map;

import shared.app.BaseTwsPlatform;
import app.shared.persistent.AppConfig;
import app.shared.persistent.PersistentSettingsApi;
import app.shared.persistent.UserPersistentStorage;
import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;
import app.strings.UiStrings;
import res.AnimRes;
import res.DimenRes;
import res.Drawables;
import res.LayoutIds;
import res.StringIds2;
import res.ThemeIds;
import res.ViewIds;

import sso.AssoAuthenticator;
import text.CoreUtils;
import utils.MessageUtils;
import disclaimer.DisclaimerListener;

public abstract class DialogFactory {
   /**
    * Inflates layoutId as the whole content, so that layout must hold accept_button,
    * decline_button and message_text, or the lookups below return null and the calls on them fail.
    * A tips_stub is optional: when present it is filled with the internal or default tips layout.
    * acceptAction must be non-null, while cancelActionRef may be null.
    */
   public static Dialog createStandardDialog(
      Activity host,
      Runnable acceptAction,
      Runnable cancelActionRef,
      boolean showDecline,
      int dialogId,
      String message,
      String title,
      int layoutId
   ) {
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(host);
      LayoutInflater inflater = LayoutInflater.from(dialogBuilder.getContext());
      View contentView = inflater.inflate(layoutId, null);
      Dialog dialog = dialogBuilder.setView(contentView)
         .setTitle(title)
         .setCancelable(true)
         .create();
      ViewStub tipsStub = (ViewStub)contentView.findViewById(ViewIds.tips_stub);
      
      if (tipsStub != null) {
         int tipsLayout = AllowedFeatures.isInternalBuild()
            ? LayoutIds.tips_internal
            : LayoutIds.tips_default;
         tipsStub.setLayoutResource(tipsLayout);
         tipsStub.inflate();
      }
      // Cancelling by back press or an outside touch runs only the cancel action; the buttons also
      // remove the dialog by id.
      if (cancelActionRef != null) {
         dialog.setOnCancelListener(ignored -> cancelActionRef.run());
      }

      Button acceptButton = (Button)contentView.findViewById(ViewIds.accept_button);
      acceptButton.setOnClickListener(v -> dismissDialogAndRun(host, dialogId, acceptAction, v));
      Button declineButton = (Button)contentView.findViewById(ViewIds.decline_button);
      if (showDecline) {
         declineButton.setOnClickListener(v -> dismissDialogAndRunOptional(host, dialogId, cancelActionRef, v));
      } else {
         // GONE, so the button also takes no space in the layout.
         declineButton.setVisibility(View.GONE);
      }

      TextView messageView = (TextView)contentView.findViewById(ViewIds.message_text);
      // The message is rendered as HTML, so callers pass markup such as <br/> for line breaks.
      messageView.setText(BaseUIUtil.htmlToSpanned(message));
      return dialog;
   }

   /**
    * Removes the managed dialog before the action runs, so an action that shows the same dialog id
    * again gets a freshly created one.
    */
   public static void dismissDialogAndRun(Activity host, int dialogId, Runnable acceptAction, View ignored) {
      host.removeDialog(dialogId);
      acceptAction.run();
   }

   public static void dismissDialogAndRunOptional(Activity host, int dialogId, Runnable cancelActionRef, View ignored) {
      host.removeDialog(dialogId);
      if (cancelActionRef != null) {
         cancelActionRef.run();
      }
   }

   /**
    * Accept-only dialog under the fixed id 93: the accept action marks accounts as loaded on
    * Control and then posts runnableOnAccept to the UI thread. The message joins two strings with
    * an HTML line break.
    */
   public static Dialog createAcceptDialog(final Activity host, Runnable cancelActionRef, final Runnable runnableOnAccept) {
      return createStandardDialog(
         host,
         new Runnable() {
            @Override
            public void run() {
               Control.getInstance().setAccountsLoaded(true);
               host.runOnUiThread(runnableOnAccept);
            }
         },
         cancelActionRef,
         false,
         93,
         AndroidResources.getString(StringIds2.accept_message_first) + "<br/>" + AndroidResources.getString(StringIds2.accept_message_second),
         AndroidResources.getString(StringIds2.agreement_title),
         LayoutIds.accept_dialog
      );
   }

   /**
    * Accepting records terms acceptance in user storage and runs runnableOnAccept, but only when
    * UserPersistentStorage returns an instance; with null, the dialog is removed and nothing
    * further runs. The terms string is formatted with HTML wrapping tags and paragraph breaks as
    * its five arguments.
    */
   public static Dialog createTermsDialog(final Activity host, final Runnable runnableOnAccept, Runnable runnableOnDecline, boolean showDecline, int dialogId) {
      return createStandardDialog(
         host,
         new Runnable() {
            @Override
            public void run() {
               PersistentSettingsApi persistentSettings = UserPersistentStorage.getInstance();
               if (persistentSettings != null) {
                  persistentSettings.setTermsAccepted(true);
                  runnableOnAccept.run();
               }
            }
         },
         runnableOnDecline,
         showDecline,
         dialogId,
        AndroidResources.getFormattedString(StringIds2.terms_message, "<html>", "<br/><br/>", "<br/><br/>", "<br/><br/>", "</html>"),
         AndroidResources.getString(StringIds2.agreement_title),
         LayoutIds.terms_dialog
      );
   }

   public static void runCancelCallback(Runnable cancelActionRef, DialogInterface dialogInterface) {
      cancelActionRef.run();
   }

   /**
    * Info dialog built on its own theme and layout, closed by id 93 like the accept dialog. Its
    * info button removes the dialog, marks accounts loaded and posts runnableOnInfo to the UI
    * thread. The skip button, which dismissLabel can relabel, removes the dialog and runs
    * runnableOnDismiss when that is non-null, and cancelling runs the same callback.
    */
   public static Dialog createInfoDialog(
      Activity host,
      Runnable runnableOnInfo,
      Runnable runnableOnDismiss,
      String dismissLabel
   ) {
      Runnable enableAccounts = () -> enableAndRunOnUiThread(host, runnableOnInfo);
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(host, ThemeIds.info_dialog_theme);
      LayoutInflater inflater = LayoutInflater.from(dialogBuilder.getContext());
      View contentView = inflater.inflate(LayoutIds.info_dialog, null);
      Dialog dialog = dialogBuilder.setView(contentView)
         .setCancelable(true)
         .create();
      if (runnableOnDismiss != null) {
         dialog.setOnCancelListener(ignored -> runCancelAction(runnableOnDismiss, ignored));
      }

      TextView infoMessage = (TextView)contentView.findViewById(ViewIds.info_text);
      // FROM_HTML_MODE_COMPACT is the Html.fromHtml flag that separates block elements with single
      // line breaks; this overload needs API level 24.
      infoMessage.setText(Html.fromHtml(AndroidResources.getString(StringIds2.info_message), Html.FROM_HTML_MODE_COMPACT));
      Button infoButton = (Button)contentView.findViewById(ViewIds.accept_button);
      infoButton.setOnClickListener(v -> dismissDialogAndRunForced(host, 93, enableAccounts, v));
      Button skipButton = (Button)contentView.findViewById(ViewIds.decline_button);
      if (dismissLabel != null) {
         skipButton.setText(dismissLabel);
      }

      skipButton.setOnClickListener(v -> dismissDialogAndRunNullable(host, 93, runnableOnDismiss, v));
      return dialog;
   }

   public static void enableAndRunOnUiThread(Activity host, Runnable runnableOnInfo) {
      Control.getInstance().setAccountsLoaded(true);
      host.runOnUiThread(runnableOnInfo);
   }

   public static void runCancelAction(Runnable runnableOnDismiss, DialogInterface ignored) {
      runnableOnDismiss.run();
   }

   /**
    * Unlike dismissDialogAndRunNullable, this runs the callback without a null check, so it needs
    * a non-null runnable.
    */
   public static void dismissDialogAndRunForced(Activity host, int dialogId, Runnable runnableOnInfo, View ignored) {
      host.removeDialog(dialogId);
      runnableOnInfo.run();
   }

   public static void dismissDialogAndRunNullable(Activity host, int dialogId, Runnable runnableOnDismiss, View ignored) {
      host.removeDialog(dialogId);
      if (runnableOnDismiss != null) {
         runnableOnDismiss.run();
      }
   }

   public static Dialog createPromptDialog(Activity host) {
      String titleText = AndroidResources.getString(StringIds2.prompt_title);
      String messageText = AndroidResources.getString(StringIds2.prompt_message);
      Drawable imageBackground = AndroidResources.getDrawable(Drawables.prompt_image);
      // Auto-mirroring flips the background image in right-to-left layouts.
      imageBackground.setAutoMirrored(true);

      String dismissLabel = AndroidResources.getString(StringIds2.prompt_dismiss);
      ImageDialog promptDialog = new ImageDialog(
         host, titleText, messageText, dismissLabel, imageBackground, null, null
      );
      Animation fadeAnimation = AnimationUtils.loadAnimation(host, AnimRes.prompt_animation);
      // The fade animation is handed to the dialog to start when it is shown, not started here.
      promptDialog.startAnimationOnShow(fadeAnimation);
      return promptDialog;
   }

   /**
    * Confirmation built on ConfirmDialog with the fixed id 164 and localized OK and Cancel labels;
    * the message is set after construction.
    */
   public static Dialog createOkCancelDialog(Activity host, Runnable runnableOnOk, Runnable runnableOnCancel, String message) {
      ConfirmDialog dialog = new ConfirmDialog(
         host,
         164,
         runnableOnOk,
         runnableOnCancel,
         AndroidResources.getString(StringIds2.ok),
         AndroidResources.getString(StringIds2.cancel)
      );
      dialog.setMessageText(message);
      return dialog;
   }

   public static NoticeDialog createConfirmDialog(Activity host, int dialogId, String message, Runnable runnableOnOk) {
      NoticeDialog dialog = new NoticeDialog(host, dialogId);
      // The formatted text is chosen when CoreUtils.isNotBlank returns true, and the default text
      // otherwise.
      dialog.setMessageText(CoreUtils.isNotBlank(message)
         ? AndroidResources.getFormattedString(StringIds2.message_format, message)
         : AndroidResources.getString(StringIds2.message_default));
      dialog.setPositiveButton(AndroidResources.getString(StringIds2.ok), runnableOnOk);
      dialog.setDismissAction(runnableOnOk);
      return dialog;
   }

   /**
    * Retry dialog with a two-button layout. Its overridden setPositiveButton wires the positive
    * button to run the given callback, when non-null, without closing the dialog, and the negative
    * button, labelled close, to dismiss it; only cancelling removes the dialog by id.
    */
   public static Dialog createRetryDialog(Activity host, Runnable runnableOnError, int dialogId) {
      NoticeDialog dialog = new NoticeDialog(
         host, dialogId, false, false, AndroidResources.getString(StringIds2.retry_title)
      ) {
         @Override
         public int getLayoutId() {
            return LayoutIds.two_button_dialog;
         }

         @Override
         public void setPositiveButton(final String buttonText, final Runnable runnableOnError) {
            Button retryButton = (Button)this.getContentView().findViewById(ViewIds.positive_button);
            retryButton.setText(buttonText);
            retryButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  if (runnableOnError != null) {
                     runnableOnError.run();
                  }
               }
            });
            Button dismissButton = (Button)this.getContentView().findViewById(ViewIds.negative_button);
            dismissButton.setText(AndroidResources.getString(StringIds2.close));
            dismissButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  dismiss();
               }
            });
         }
      };
      dialog.setDismissAction(null);
      Runnable dismissAndRemove = () -> host.removeDialog(dialogId);
      dialog.setMessageText(
         UiStrings.expandArgs(
            AndroidResources.getString(StringIds2.retry_message),
            "${mobileTws}"
         )
      );
      dialog.setPositiveButton(AndroidResources.getString(StringIds2.retry), runnableOnError);
      dialog.setCancelable(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialogInterface) {
            dismissAndRemove.run();
         }
      });
      return dialog;
   }

   /**
    * Title-less dialog whose close paths all run the cancel listener, which removes it by id: the
    * close button calls it directly, and the complete-application button calls it before opening
    * the application flow.
    */
   public static Dialog createDisclaimerDialog(final Activity host, final int dialogId) {
      final Dialog dialog = new Dialog(host);
      // The no-title feature must be requested before setContentView.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(LayoutIds.pending_account_dialog);
      final DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialogInterface) {
            host.removeDialog(dialogId);
         }
      };
      dialog.setOnCancelListener(listener);
      final Button b = (Button)dialog.findViewById(ViewIds.complete_application_button);
      b.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            listener.onCancel(dialog);
            AssoAuthenticator.openCompleteApplication(v.getContext());
         }
      });
      // The button stays hidden until the market result arrives.
      b.setVisibility(View.GONE);
      // Button changes are posted through BaseTwsPlatform.runOnUiThread, since Android views may
      // only be touched on the UI thread.
      Control.getInstance().addMarketListener(new DisclaimerListener() {
         @Override
         public void onDataReceived(final Map map) {
            BaseTwsPlatform.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // The button label comes from the received map under COMPLETE_IB_APPLICATION;
                  // any other outcome logs an error and keeps the button hidden.
                  String disclaimer = (String)map.get("COMPLETE_IB_APPLICATION");
                  if (CoreUtils.isNotBlank(disclaimer)) {
                     // The button is shown when CoreUtils.isNotBlank returns true,
                     // and its text is then set to the looked-up value.
                     b.setVisibility(View.VISIBLE);
                     b.setText(disclaimer);
                  } else {
                     MessageUtils.logError(
                        "PendingAccountAdapter: failed to get disclaimer text for key=COMPLETE_IB_APPLICATION"
                     );
                     b.setVisibility(View.GONE);
                  }
               }
            });
         }
      });
      Button declineButton = (Button)dialog.findViewById(ViewIds.close_button);
      declineButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            listener.onCancel(dialog);
         }
      });
      // A transparent window background removes the default dialog frame, so only the content
      // layout's own background shows.
      dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
         @Override
         public void onShow(DialogInterface dialogInterface) {
            // A dialog that fills the whole screen width is narrowed to 90% of it.
            DisplayMetrics metrics = BaseUIUtil.getDisplayMetricsFor(dialog.getContext());
            // Example: on a 1080-pixel-wide screen, a decor view measuring 1080 pixels gets width
            // 972, and a narrower decor view is left as is. The check uses the dialog context's
            // metrics, while the new width uses the system metrics.
            if (metrics.widthPixels == dialog.getWindow().getDecorView().getMeasuredWidth()) {
               WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
               layoutParams.copyFrom(dialog.getWindow().getAttributes());
               DisplayMetrics metrics2 = BaseUIUtil.getSystemDisplayMetrics();
               float widthFactor = 0.9F;
               layoutParams.width = (int)(widthFactor * metrics2.widthPixels);
               dialog.getWindow().setAttributes(layoutParams);
            }
         }
      });
      return dialog;
   }

   /**
    * Feature-intro notice under the fixed id 101 with a subtitle and a message. Its action button
    * dismisses the dialog and opens the complete-application flow, and its close button only
    * dismisses it.
    */
   public static Dialog createFeatureIntroDialog(final FeatureIntroHost host) {
      final NoticeDialog dialog = new NoticeDialog(host.activity(), 101, false, false, AndroidResources.getString(StringIds2.feature_intro_title)) {
         @Override
         public int getLayoutId() {
            return LayoutIds.two_button_dialog;
         }
      };
      dialog.setIcon(null);
      dialog.setCancelable(true);
      dialog.setSubtitle(AndroidResources.getString(StringIds2.feature_intro_subtitle));
      dialog.setMessageText(AndroidResources.getString(StringIds2.feature_intro_message));
      Button acceptButton = (Button)dialog.getContentView().findViewById(ViewIds.positive_button);
      acceptButton.setText(AndroidResources.getString(StringIds2.feature_intro_action));
      acceptButton.setOnClickListener(v -> dismissAndNavigate(dialog, host, v));
      Button cancelButton = (Button)dialog.getContentView().findViewById(ViewIds.negative_button);
      cancelButton.setText(AndroidResources.getString(StringIds2.close));
      cancelButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dialog.dismiss();
         }
      });
      // Only the right edge gets padding, and any padding the layout gave the other three edges is
      // replaced by zero.
      dialog.getContentView()
         .findViewById(ViewIds.button_bar)
         .setPadding(0, 0, AndroidResources.getDimensionPixels(DimenRes.button_bar_padding), 0);
      // Both buttons and cancelling close through dismiss, so this listener runs in every case; it
      // touches Control and asks the host to check again only while the activity is alive and the
      // user is logged in.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialogInterface) {
            if (!host.activity().isDestroyed() && !host.activity().isFinishing()) {
               Control control = Control.getInstance();
               if (control.isLoggedIn()) {
                  control.setLoginFlag(true);
                  host.checkFeatureIntro();
               }
            }
         }
      });
      return dialog;
   }

   public static void dismissAndNavigate(NoticeDialog dialog, FeatureIntroHost host, View ignored) {
      dialog.dismiss();
      AssoAuthenticator.openCompleteApplication(host.activity());
   }

   public static boolean isFeatureIntroDue() {
      boolean alreadyShown = AppConfig.instance.getPartitionInfoSeen();
      boolean hasMarketData = Control.getInstance().getCacheManager().hasMarketData();
      boolean hasSubscription = Control.getInstance().getSubscriptionStore().hasSubscription();
      boolean demoMode = MessageUtils.equalsIgnoreCaseSafe("TRUE", Boolean.toString(true));
      return !alreadyShown && !demoMode && (hasMarketData || hasSubscription);
   }

   /**
    * Implemented by screens that show the feature-intro dialog: activity() supplies the context
    * and the liveness checks, and the dismiss listener calls checkFeatureIntro.
    */
   public interface FeatureIntroHost {
      Activity activity();

      boolean allowFeatureIntro();

      void checkFeatureIntro();
   }
}
