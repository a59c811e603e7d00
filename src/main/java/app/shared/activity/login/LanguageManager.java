/*
 * Keeps track of which locale the app shows, chooses it at startup, applies it, and lets the user
 * change it. onAppCreate picks a supported system locale and an app locale, then sets both the JVM
 * default and the application resources. onFirstActivity turns the stored and requested settings
 * into an AppCompat per-app locale list and writes the settings back. The dialog and the
 * preference screen only record a requested language, which these two methods pick up later. The
 * lifecycle hooks log locale state and, below Android 13, put back the chosen locale wherever it
 * has drifted.
 */
package app.shared.activity.login;

import app.config.AppServices;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.LocaleManagerCompat;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import res.StringIds2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import shared.app.BaseTwsPlatform;
import app.shared.persistent.AppConfig;

import utils.CollectionUtil;
import utils.MessageUtils;
import utils.SimulationState;
import text.CoreUtils;

public abstract class LanguageManager  {

   /**
    * The automatic entry has a null locale and the language "*", which is the value stored when
    * the app follows the system.
    */
   public static final LanguageItem AUTOMATIC_LANGUAGE            = new LanguageItem();
   public static final LanguageItem ENGLISH_LANGUAGE              = new LanguageItem(Locale.ENGLISH);
   public static final LanguageItem GERMAN_LANGUAGE               = new LanguageItem(Locale.GERMAN);
   public static final LanguageItem SPANISH_LANGUAGE              = new LanguageItem("es");
   public static final LanguageItem FRENCH_LANGUAGE               = new LanguageItem(Locale.FRENCH);
   public static final LanguageItem ITALIAN_LANGUAGE              = new LanguageItem(Locale.ITALIAN);
   public static final LanguageItem RUSSIAN_LANGUAGE              = new LanguageItem("ru");
   public static final LanguageItem DUTCH_LANGUAGE                = new LanguageItem("nl");
   public static final LanguageItem SIMPLIFIED_CHINESE_LANGUAGE   = new LanguageItem(new Locale.Builder().setLocale(Locale.SIMPLIFIED_CHINESE).setScript("Hans").build());
   public static final LanguageItem TRADITIONAL_CHINESE_LANGUAGE  = new LanguageItem(new Locale.Builder().setLocale(Locale.TRADITIONAL_CHINESE).setScript("Hant").build());
   public static final LanguageItem JAPANESE_LANGUAGE             = new LanguageItem(Locale.JAPANESE);
   public static final LanguageItem HEBREW_LANGUAGE               = new LanguageItem(new Locale("iw"));
   public static final LanguageItem ARABIC_LANGUAGE               = new LanguageItem(new Locale("ar" ));

   public static final LanguageItem HUNGARIAN_LANGUAGE            = new LanguageItem("hu");
   public static final LanguageItem PORTUGUESE_LANGUAGE           = new LanguageItem("pt");

   /**
    * Starts as the JVM default when the class loads; onAppCreate and onFirstActivity replace it
    * with the resolved app locale.
    */
   public static Locale appLocale = Locale.getDefault();
   /**
    * Set only by onAppCreate to the first supported system locale, or English if none is
    * supported; it stays null until then.
    */
   public static Locale systemLocale;
   /**
    * The last per-app locale that onAppConfigurationChanged acted on, so each new locale is
    * handled only once.
    */
   public static Locale lastAppLocale;

   /**
    * The list order is the order of the dialog rows and of the preference entries, and
    * selectLanguage indexes it by that position; AUTOMATIC_LANGUAGE must stay at index 0 because
    * the startup searches begin at index 1 and unknown values fall back to index 0.
    */
   public static final List <LanguageItem> supportedLanguages = new ArrayList <> (Arrays.asList(
         AUTOMATIC_LANGUAGE,
         ENGLISH_LANGUAGE,
         GERMAN_LANGUAGE,
         SPANISH_LANGUAGE ,
         FRENCH_LANGUAGE,
         ITALIAN_LANGUAGE,
         RUSSIAN_LANGUAGE,
         DUTCH_LANGUAGE,
         SIMPLIFIED_CHINESE_LANGUAGE,
         TRADITIONAL_CHINESE_LANGUAGE,
         JAPANESE_LANGUAGE,
         PORTUGUESE_LANGUAGE,
         HEBREW_LANGUAGE,
         ARABIC_LANGUAGE
         ));

   static {
      // Hungarian is added only while a simulation is active, so in normal runs the list has 14
      // entries and in simulation 15.
      if (SimulationState.isSimulationActive())
         supportedLanguages.add(HUNGARIAN_LANGUAGE);
   }

   /**
    * A selectable language: a locale plus the language, country and display name taken from it,
    * with a null locale meaning "Automatic".
    */
   public static class LanguageItem {

      public final String language;
      public final String country;
      public final String displayName;
      public final Locale locale;

      public LanguageItem() {
         this((Locale)null);
      }

      public LanguageItem(String language) {
         this(new Locale( language) );
      }

      /**
       * The display name is written in the language itself, for example "français" becomes
       * "Français" after the first letter is upper-cased. When the locale carries a script, as the
       * two Chinese entries do, the script's own name is shown instead, so the two entries can be
       * told apart.
       */
      public LanguageItem(Locale locale) {
         this.locale = locale;
         if (locale == null) {
            language = "*";
            displayName = "Automatic";
            country = null;
         } else {
            language = locale.getLanguage();
            country = locale.getCountry();
            String displayName0 = locale.getScript().isEmpty()
                  ? locale.getDisplayName(locale) : locale.getDisplayScript(locale);
            displayName = Character.toUpperCase(displayName0.charAt(0)) + displayName0.substring(1);
         }
      }

      public String getDisplayName() {
         return displayName;
      }

      /**
       * Yields the stored form of the language, for example "de" for German (empty country),
       * "zh_CN" for Simplified Chinese and "*" for automatic.
       */
      public String getLanguageTag() {
         return joinLanguageCountry(language, country);
      }

      /**
       * A null or empty country adds nothing, so only locales with a country get the "_COUNTRY"
       * suffix.
       */
      public static String joinLanguageCountry(String language, String country) {
         return  language + (CoreUtils.isEmpty(country) ? "" : "_" + country);
      }

      public String getLanguage() {
         return language;
      }

      public Locale getLocale() {
         return locale;
      }

      @Override public String toString() {
         return "LanguageItem[language=" + language + ", country=" + country + ", displayName=" + displayName + "]";
      }
   }

   /**
    * A single-choice dialog over supportedLanguages that saves the picked language as the
    * requested language and closes.
    */
   public static class LanguageDialog extends AlertDialog.Builder {

      /**
       * Set only by showDialog, so selectLanguage and dismissDialog require showDialog to have
       * been called first, as createLanguageDialog does.
       */
      public AlertDialog dialog;

      public LanguageDialog(Activity activity) {

         super(activity);

         setTitle(StringIds2.language);

         String preferenceLanguage  = AppConfig.instance.getRequestedLanguage();

         // Preselects the row whose tag equals the requested language, or the automatic row when
         // none matches.
         int selectedItem = CollectionUtil.indexOfEqual(getLanguageValues(), preferenceLanguage);
         if (selectedItem < 0)
            selectedItem = 0;

         setSingleChoiceItems(getDisplayNames(), selectedItem, (dialog, value) -> onLanguageItemSelected(activity, dialog, value) );

         setNegativeButton(StringIds2.cancel, LanguageDialog::cancelDialog);
      }

      private static void cancelDialog(DialogInterface dialog, int value) {
         dialog.cancel();
      }

      public void dismissDialog() {
         dialog.dismiss();
      }

      public final void onLanguageItemSelected(Activity activity, DialogInterface dialog, int value) {
         selectLanguage(activity, value);
      }

      /**
       * The position comes straight from the dialog rows, which getDisplayNames builds in
       * supportedLanguages order, so position and list index agree. The null preference makes
       * onLanguageSelected resolve the item from the tag itself.
       */
      public final void selectLanguage(Activity activity, int value) {
         LanguageItem selectedItem = getSupportedLanguages().get(value);
         String languageAndCountry = selectedItem.getLanguageTag();
         MessageUtils.logWithFlag("User selected: languageAndCountry = " + languageAndCountry + ", name=" + selectedItem.getDisplayName(), true);
         onLanguageSelected(languageAndCountry, activity, null);
         dialog.dismiss();
      }

      public void showDialog() {
         dialog = show();
      }
   }

   public static void logFragmentCreate(Fragment fragment) {
      logFragmentEvent(fragment, "onCreate" );
   }

   public static void logFragmentResume(Fragment fragment) {
      logFragmentEvent(fragment, "onResume" );
   }

   /**
    * The fragment's context and activity can be null, which logLocaleDetails prints as "null"; the
    * locale is put back after logging so the log shows the state before the repair.
    */
   public static void logFragmentEvent(Fragment fragment, String event) {

      String tag = "Fragment."+event;
      logLocaleDetails(tag, fragment.getContext(), fragment.getActivity(), AppServices.getInstance().getContext(), fragment);
      logLocaleState(tag);
      restoreAppLocale(fragment);
   }

   public static void logActivityCreate(Activity activity) {
      logActivityEvent(activity, "onCreate" );
   }

   public static void logActivityResume(Activity activity) {
      logActivityEvent(activity, "onResume" );
   }

   /**
    * Logs the activity, its base context and the application context, then puts back the app
    * locale.
    */
   public static void logActivityEvent(Activity activity, String event) {
      String tag = "Activity."+event;
      logLocaleDetails(tag, activity, activity.getBaseContext(), activity.getApplicationContext(), activity);
      logLocaleState(tag);
      restoreAppLocale(activity);
   }

   /**
    * Must run before onFirstActivity and before any caller of getLanguageDisplayPair, since those
    * read systemLocale. It resolves systemLocale, decides the app locale from the stored settings,
    * then applies it to the JVM default and to the application resources.
    */
   public static void onAppCreate(Application application) {

      logLocaleDetails("onTwsAppCreate", application, application.getBaseContext(), application.getApplicationContext(), application);
      logLocaleState("onTwsAppCreate");

      LocaleListCompat systemLocales = LocaleManagerCompat.getSystemLocales(application);
      Log.d("aTws", "systemLocales=" + systemLocales);
      // An empty system list falls back to the default LocaleList so the scan below still has
      // candidates.
      if (systemLocales.isEmpty())
         systemLocales = LocaleListCompat.getDefault();

      Locale systemLocale = null;
      // Takes the first system locale whose language is supported, comparing the language only.
      // For example, with system locales [sv_SE, de_AT] Swedish is skipped and de_AT is chosen.
      for (int i=0; i<systemLocales.size(); i++) {
         Locale systemLocale0 = systemLocales.get(i);
         if (!isUnsupportedLocale(systemLocale0)) {
            systemLocale = systemLocale0;
            Log.d("aTws", " supported systemLocale=" + systemLocale);
            break ;
         }
      }
      if (systemLocale == null)
         systemLocale = Locale.ENGLISH;

      Log.d("aTws", "betterSystemLocale=" + systemLocale);

      LanguageManager.systemLocale = systemLocale;

      String appLanguage = AppConfig.instance.getLanguage();
      // A missing stored language is saved as "*" (automatic) so later comparisons have a value.
      if (CoreUtils.isEmpty(appLanguage)) {
         AppConfig.instance.setLanguage("*");
         appLanguage = ("*");
      }

      Locale appStartupLocale = Locale.getDefault();
      String requestedLanguage  = AppConfig.instance.getRequestedLanguage();
      Log.d("aTws", "systemLocale: " + systemLocale + ", appStartupLocale=" + appStartupLocale + "; configLanguage: " + appLanguage + "; requestedLanguage=" + requestedLanguage);

      String appSettingsLanguage = appLanguage;
      // With no requested language, the stored language is used. On Android 13 and later, when the
      // request equals the stored language, the default LocaleList is compared with the system
      // list: equal sizes are read as automatic ("*"), otherwise the tag of the startup default
      // locale is used. In every other case the request wins.
      if (!CoreUtils.isEmpty(requestedLanguage)) {
         if (  Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && CoreUtils.stringsEqual(requestedLanguage,appLanguage)
            ) {
            if (LocaleList.getDefault().size() == systemLocales.size() )
               appSettingsLanguage = "*";
            else
               appSettingsLanguage = toLanguageTag(appStartupLocale);
         } else
            appSettingsLanguage = requestedLanguage;
      }

      Log.d("aTws", "calculated appLanguage=" + appSettingsLanguage);

      // For "*" the app locale is the supported system locale found above. Otherwise the tag is
      // looked up from index 1, skipping the automatic entry, and an unknown tag such as "sv"
      // falls back to English.
      if (CoreUtils.stringsEqual(appSettingsLanguage, "*")) {
         LanguageManager.appLocale = isUnsupportedLocale(systemLocale) ? Locale.ENGLISH : systemLocale;
      } else {
         Locale locale = null;
         int size = supportedLanguages.size();
         for (int i=1; i<size; i++) {
            LanguageItem languageItem = supportedLanguages.get(i);
            if (CoreUtils.stringsEqual(languageItem.getLanguageTag(), appSettingsLanguage)) {
               Log.d("aTws", " got supported language, setting language " + languageItem + " ...");
               locale = languageItem.getLocale();
               break;
            }
         }
         LanguageManager.appLocale = locale == null ? Locale.ENGLISH : locale;
      }

      Log.d("aTws", " set Locale to appLocale=" + appLocale);
      // Locale.setDefault can throw, for example a SecurityException; the error is only logged, so
      // startup continues with the resources update below.
      try {
         Locale.setDefault(appLocale);
      } catch (Exception e) {
         Log.e("aTws", "Locale.setDefault(" + appLocale + ") error: " + e, e);
      }

      // Sets the resources' locale and layout direction, so Hebrew or Arabic switches layouts to
      // right-to-left.
      Resources resources = application.getResources();
      Configuration config = resources.getConfiguration();
      config.setLocale(appLocale);
      config.setLayoutDirection(appLocale);
      resources.updateConfiguration(config, null);
   }

   /**
    * Fills the preference from the requested language and returns that value, which
    * onLanguageSelected then looks up.
    */
   public static String initLanguagePreference(ListPreference listPreference) {

      String preferenceLanguage = AppConfig.instance.getRequestedLanguage();

      populateLanguagePreference(listPreference, preferenceLanguage);
      return preferenceLanguage;
   }

   public static void populateLanguagePreference(ListPreference listPreference, String preferenceLanguage) {

      String[] names  = getDisplayNames();
      listPreference.setEntries(names);
      String[] values = getLanguageValues();
      listPreference.setEntryValues(values);

      // A value not in the list selects the automatic entry, and "*" always maps to index 0; the
      // summary shows the selected display name.
      int selectedItem = CollectionUtil.indexOfEqual(values, preferenceLanguage);
      if (selectedItem < 0)
         selectedItem = 0;
      if (CoreUtils.stringsEqual(preferenceLanguage, "*"))
         selectedItem = 0;
      listPreference.setValueIndex(selectedItem);
      listPreference.setSummary(names[selectedItem]);
   }

   public static LanguageDialog createLanguageDialog(Activity activity) {
      LanguageDialog languageDialog = new LanguageDialog(activity);
      languageDialog.showDialog();
      return languageDialog;
   }

   /**
    * Callers may run off the UI thread, so the dialog is posted to it.
    */
   public static void showLanguageChangedDialogOnUi(Activity activity, String languageName) {
      activity.runOnUiThread( () -> showLanguageChangedDialog(languageName, activity) );
   }

   /**
    * Stores the new request only when it differs from the current one; nothing is applied now,
    * because onAppCreate and onFirstActivity read the request at the next start. With a
    * preference, the list is refilled and the display name comes from the request read back.
    * Otherwise it comes from the tag itself.
    */
   public static void onLanguageSelected(String selectedLanguage, Activity activity, ListPreference listPreference) {

      String language          = AppConfig.instance.getLanguage();
      String languageRequested = AppConfig.instance.getRequestedLanguage();

      MessageUtils.logDebug("LANG selected " + selectedLanguage + "; language=" + language + "; languageRequested=" + languageRequested);

      if (!CoreUtils.stringsEqual(languageRequested, selectedLanguage) ) {
         AppConfig.instance.setRequestedLanguage(selectedLanguage);
         LanguageItem selectedItem = LanguageManager.findLanguageItem(listPreference != null ? LanguageManager.initLanguagePreference(listPreference) : selectedLanguage);
         showLanguageChangedDialogOnUi(activity, selectedItem.getDisplayName());
      }
   }

   /**
    * The language name is handed over in a Bundle under "LANGUAGE_NAME" with the activity's
    * managed-dialog call; the activity decides what dialog id 218 shows.
    */
   public static void showLanguageChangedDialog(String languageName, Activity activity) {
      Bundle bundle = new Bundle();
      bundle.putString("LANGUAGE_NAME", languageName);
      activity.showDialog(218, bundle);

   }

   /**
    * Matches either the bare language or the full tag, taking the first entry in list order. For
    * example "zh" matches Simplified Chinese before Traditional, and "zh_TW" matches only
    * Traditional. An unmatched value is logged and resolves to English.
    */
   public static LanguageItem findLanguageItem(String language) {
      if (CoreUtils.stringsEqual(language, "*"))
         return AUTOMATIC_LANGUAGE;
      for (LanguageItem languageItem : supportedLanguages) {
         if (language.equals(languageItem.language))
            return languageItem;
         if (language.equals(languageItem.getLanguageTag()))
            return languageItem;
      }

      MessageUtils.logError("findLanguageItem: not found for language=" + language + "; fallback to ENGLISH_LANGUAGE");
      return ENGLISH_LANGUAGE;
   }

   /**
    * The first value is the app's language tag and the second the system's; it expects onAppCreate
    * to have set systemLocale.
    */
   public static Pair <String, String> getLanguageDisplayPair() {
      return new Pair<> (getAppLanguageTag(), toLanguageTag(systemLocale));
   }

   public static String getAppLanguageTag() {
      return toLanguageTag(getAppLocale());
   }

   /**
    * Works only below Android 13, since on newer versions the per-app locale comes from
    * AppCompatDelegate. If something has moved the application context's configuration or the JVM
    * default away from appLocale, both are reset and a warning names logHint.
    */
   public static void restoreAppLocale(Object logHint) {

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
         return;

      //  prevent locale mix:
      Context context = AppServices.getInstance().getContext();
      Resources resources = context.getResources();
      Configuration configuration = resources.getConfiguration();
      Locale appContextLocale = configuration.locale;
      if (!CoreUtils.objectsEqual(appContextLocale, appLocale)) {
         MessageUtils.logWarning("locale mix: appContextLocale=" + appContextLocale + "; restore to s_appLocale=" + appLocale + " on " + logHint);
         configuration.setLocale(appLocale);
         configuration.setLayoutDirection(appLocale);
         resources.updateConfiguration(configuration, null);
      }

      Locale defLocale = Locale.getDefault();
      if (!CoreUtils.objectsEqual(defLocale, appLocale)) {
         MessageUtils.logWarning("locale mix: defLocale=" + defLocale + "; restore to s_appLocale=" + appLocale + " on " + logHint);
         Locale.setDefault(appLocale);
      }
   }

   public static Locale getAppLocale() {
      return appLocale;
   }

   public static void logLocaleState(String hint) {
      Locale defaultLocale = Locale.getDefault();
      LocaleListCompat applicationLocales = AppCompatDelegate.getApplicationLocales();
      LocaleList defaultLocales = LocaleList.getDefault();
      Log.i("LangMgr", hint + ": defaultLocale=" + defaultLocale + "; applicationLocales=" + applicationLocales + "; defaultLocales=" + defaultLocales + "; s_appLocale=" + appLocale);
   }

   /**
    * Every context may be null; each is printed as "null" in that case, and without a context the
    * system locales are skipped.
    */
   public static void logLocaleDetails(String hint, Context context, Context baseContext, Context appContext, Object logHint) {

      Log.i("LangMgr", hint
            + ": Locales=" + (context == null ? "null" : context.getResources().getConfiguration().getLocales())
            + "; baseContextLocales=" + (baseContext == null ? "null" : baseContext.getResources().getConfiguration().getLocales())
            + "; applicationContextLocales=" + (appContext == null ? "null" : appContext.getResources().getConfiguration().getLocales())
            + " on " + logHint);

      LocaleListCompat systemLocales = context == null ? null : LocaleManagerCompat.getSystemLocales(context);
      Locale defaultLocale = Locale.getDefault();
      LocaleListCompat applicationLocales = AppCompatDelegate.getApplicationLocales();
      LocaleList defaultLocales = LocaleList.getDefault();
      Log.i("LangMgr", " systemLocales = " + systemLocales + "; defaultLocale=" + defaultLocale + "; applicationLocales=" + applicationLocales + "; defaultLocales=" + defaultLocales);
   }

   /**
    * Compares appLocale with the current per-app locale and reacts only on Android 13 and later,
    * and only once per new locale through lastAppLocale. In the background the platform kills the
    * app. In the foreground the top activity, if any, gets the language-changed dialog.
    */
   public static void onAppConfigurationChanged(Application application) {

      logLocaleDetails("TwsApp.onConfigurationChanged", application, application.getBaseContext(), application.getApplicationContext(), application);
      logLocaleState("TwsApp.onConfigurationChanged");

      Locale obtainAppLocale = getApplicationLocale();

      boolean localeChanged = !CoreUtils.objectsEqual(appLocale, obtainAppLocale);

      if (localeChanged || isLoggingEnabled())
         MessageUtils.logWithFlag("onTwsAppConfigurationChanged applicationContext.locales:" + application.getResources().getConfiguration().getLocales()
               + " s_appLocale=" + appLocale + "; obtainAppLocale=" + obtainAppLocale + "; localeChanged=" + localeChanged, true);

      if (localeChanged) {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!CoreUtils.objectsEqual(lastAppLocale, obtainAppLocale)) {
               lastAppLocale = obtainAppLocale;
               boolean inBackgroundMode = BaseTwsPlatform.isInBackgroundMode();
               MessageUtils.logWarning("NewApi: locale change detected: s_appLocale=" + appLocale + " => obtainAppLocale=" + obtainAppLocale + "; inBackgroundMode=" + inBackgroundMode);
               if (inBackgroundMode) {
                  BaseTwsPlatform baseTwsPlatform = BaseTwsPlatform.getInstance();
                  MessageUtils.logWarning("killing application. baseTwsPlatform=" + baseTwsPlatform);
                  if (baseTwsPlatform != null)
                     baseTwsPlatform.killApplication(true, true, false);
               } else {
                  Activity topActivity = AppServices.getTopActivity();
                  MessageUtils.logWarning("show language change dialog. topActivity=" + topActivity);
                  if (topActivity != null)
                     showLanguageChangedDialog(obtainAppLocale.getDisplayName(), topActivity);
               }
            }
         }
      }
   }


   /**
    * Returns right-to-left for Hebrew and Arabic app locales.
    */
   public static int getLayoutDirection() {
      return TextUtils.getLayoutDirectionFromLocale(getAppLocale());
   }

   /**
    * True for English and for any language not in supportedLanguages; only the language is
    * compared, so en_US counts as English.
    */
   public static boolean isEnglishOrUnsupported() {
      String language = getAppLocale().getLanguage();
      return language.equals(Locale.ENGLISH.getLanguage()) || !isSupportedLanguage(language);
   }

   public static boolean isHebrewLocale() {
      String language = getAppLocale().getLanguage();
      return CoreUtils.stringsEqual(HEBREW_LANGUAGE.getLanguage(), language);
   }

   /**
    * Compares the language only, so both Chinese entries ("zh") count, as does Japanese.
    */
   public static boolean isChineseOrJapanese() {
      String language = getAppLocale().getLanguage();
      return CoreUtils.stringsEqual(Locale.SIMPLIFIED_CHINESE.getLanguage(), language)
         || CoreUtils.stringsEqual(Locale.JAPANESE.getLanguage(), language);
   }

   /**
    * Only Chinese keeps the country, so the two scripts stay apart. For example Simplified Chinese
    * gives "zh_CN", Traditional gives "zh_TW", and German gives "de". For the list entries this
    * matches getLanguageTag.
    */
   public static String toLanguageTag(Locale locale) {
      String language = locale.getLanguage();
      if (CoreUtils.stringsEqual(Locale.SIMPLIFIED_CHINESE.getLanguage(), language))
         language += "_" + locale.getCountry();
      return language;
   }

   /**
    * True only when the stored setting is automatic and the app locale resolved to Arabic, that
    * is, Arabic came from the system.
    */
   public static boolean isArabicAutomatic() {

      String  languageSetting  = AppConfig.instance.getLanguage();
      String  appLanguage = getAppLanguageTag();
      return CoreUtils.stringsEqual("*", languageSetting)
            && ARABIC_LANGUAGE.getLanguageTag().equals(appLanguage);
   }

   /**
    * Stores "en" as both the language and the request, then sets English as the AppCompat per-app
    * locale.
    */
   public static void setEnglishLanguage(Context context) {

      LanguageItem oneLanguage = ENGLISH_LANGUAGE;
      String language = oneLanguage.getLanguageTag();
      AppConfig.instance.setLanguage(language);
      AppConfig.instance.setRequestedLanguage(language);

      LocaleListCompat localesList = LocaleListCompat.create(oneLanguage.getLocale());
      AppCompatDelegate.setApplicationLocales(localesList);
   }

   /**
    * Only the language is compared, so any region of a listed language, such as de_CH, is
    * supported. The automatic entry's "*" matches no real locale.
    */
   public static boolean isUnsupportedLocale(Locale locale) {

      boolean supported = false;
      int size = supportedLanguages.size();
      for (int i=0; i<size; i++) {
         if (CoreUtils.stringsEqual(supportedLanguages.get(i).getLanguage(), locale.getLanguage())) {
            supported = true;
            break ;
         }
      }

      return !supported ;
   }

   public static List <LanguageItem> getSupportedLanguages() {

      return supportedLanguages;
   }

   /**
    * An empty AppCompat list means the app follows the system, so the first entry of the default
    * LocaleList is used instead.
    */
   public static Locale getApplicationLocale() {

      LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
      if (locales.isEmpty()) {
         return LocaleList.getDefault().get(0);
      }

      return locales.get(0);
   }


   /**
    * Relies on onAppCreate having set systemLocale. It decides the language from the stored and
    * requested settings, applies it through AppCompatDelegate, and stores the result as both
    * values. It raises the language-changed flag when the stored preference differs from the
    * outcome.
    */
   public static void onFirstActivity(Context context) {

      boolean isNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

      LocaleList configLocales                = context.getResources().getConfiguration().getLocales();
      LocaleListCompat systemLocales          = LocaleManagerCompat.getSystemLocales(context);
      Locale defaultLocale                    = Locale.getDefault();
      LocaleListCompat applicationLocales     = AppCompatDelegate.getApplicationLocales();
      boolean isAppLocaleAutomatic            = applicationLocales.isEmpty();
      LocaleList defaultLocales               = LocaleList.getDefault();

      if (isLoggingEnabled())
         Log.e("LangMgr", "====== LanguageManager.onFirstActivity ; isNewApi: " + isNewApi + "("+ Build.VERSION.SDK_INT + "); systemLocales=" + systemLocales
               + "; AppCompatDelegate.getApplicationLocales=" + applicationLocales + "; isAppLocaleAutomatic=" + isAppLocaleAutomatic
               + "; Locale.getDefault=" + defaultLocale +  "; LocaleList.getDefault=" + defaultLocales +  "; ApplicationContext.locales=" + configLocales);

      String preferenceLanguage  = AppConfig.instance.getLanguage();
      String requestedLanguage   = AppConfig.instance.getRequestedLanguage();
      // An empty AppCompat list is taken as automatic ("*"); otherwise its first locale is turned
      // into a tag by toLanguageTag.
      String appSettingsLanguage = applicationLocales.isEmpty() ? "*" : toLanguageTag(applicationLocales.get(0));
      Log.d("aTws", "system Locale: " + systemLocale + ", config language: " + preferenceLanguage + "; requestedLanguage=" + requestedLanguage + "; appSettingsLanguage=" + appSettingsLanguage);

      String appLanguage = null;
      // A missing request starts from the stored preference and saves it as the request. On
      // Android 13 and later, a request that equals the preference defers to what AppCompat
      // reports. Otherwise the request wins.
      if (CoreUtils.isEmpty(requestedLanguage)) {
         appLanguage = preferenceLanguage;
         AppConfig.instance.setRequestedLanguage(appLanguage);
      } else if (isNewApi
              && CoreUtils.stringsEqual(requestedLanguage,preferenceLanguage))
         appLanguage = appSettingsLanguage;
      else
         appLanguage = requestedLanguage;

      Log.d("aTws", "calculated appLanguage=" + appLanguage);

      // For "*", an empty list makes the app follow the system. The app locale becomes the
      // supported system locale from onAppCreate.
      if (CoreUtils.stringsEqual(appLanguage, "*")) {

         LocaleListCompat localesList = LocaleListCompat.getEmptyLocaleList();
         Log.d("aTws", "isAutomaticLanguage: locales=" + localesList);
         AppCompatDelegate.setApplicationLocales(localesList);
         AppConfig.instance.setLanguage("*");
         AppConfig.instance.setRequestedLanguage("*");
         if (CoreUtils.stringsNotEqual(preferenceLanguage, "*"))
            AppConfig.instance.setLanguageChanged(true);
         appLocale = systemLocale;

      } else {

         // For example, request "de" with preference "*" on Android 13 finds German at index 2,
         // sets the list to [de], stores "de" twice and, because "*" differs from "de", marks the
         // language as changed.
         Log.d("aTws", "systemLanguage=" + toLanguageTag(systemLocale) + "; configLanguage=" + preferenceLanguage);
         Locale locale = null;
         int size = supportedLanguages.size();
         for (int i=1; i<size; i++) {
            LanguageItem languageItem = supportedLanguages.get(i);
            if (CoreUtils.stringsEqual(languageItem.getLanguageTag(), appLanguage)) {
               Log.d("aTws", " got supported language, setting language " + languageItem + " ...");
               locale = languageItem.getLocale();
               break ;
            }
         }
         if (locale == null)
            locale = Locale.ENGLISH;
         appLocale = locale;

         LocaleListCompat localesList = LocaleListCompat.create(locale);
         Log.d("aTws", "locales=" + localesList);
         AppCompatDelegate.setApplicationLocales(localesList);
         // The tag is stored in toLanguageTag form, so Simplified Chinese is saved as "zh_CN",
         // which matches its getLanguageTag on the next lookup.
         String appLanguage2 = toLanguageTag(appLocale);
         AppConfig.instance.setLanguage(appLanguage2);
         AppConfig.instance.setRequestedLanguage(appLanguage2);
         if (CoreUtils.stringsNotEqual(preferenceLanguage, appLanguage2))
            AppConfig.instance.setLanguageChanged(true);
      }
   }

   /**
    * Always true, so every log gated on it is written.
    */
   public static boolean isLoggingEnabled() {
      return true;
   }

   /**
    * Parallel to getDisplayNames: both follow supportedLanguages order, so equal indices name the
    * same language in the preference entries and entry values.
    */
   public static String[] getLanguageValues() {

      int size = supportedLanguages.size();
      String[] languages = new String[size];
      for (int i=0; i<size; i++) {
         languages[i] = supportedLanguages.get(i).getLanguageTag();
      }
      return languages;
   }

   public static String[] getDisplayNames() {

      int size = supportedLanguages.size();
      String[] languages = new String[size];
      for (int i=0; i<size; i++) {
         languages[i] = supportedLanguages.get(i).getDisplayName();
      }
      return languages;
   }

   /**
    * Compares the given language code with each entry's language only, so a full tag such as
    * "zh_CN" is not matched here.
    */
   public static boolean isSupportedLanguage(String s) {

      for (LanguageItem l : supportedLanguages) {
         if (s.equals(l.getLanguage()))
            return true;
      }
      return false;
   }




}
