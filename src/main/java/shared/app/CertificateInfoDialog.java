/*
 * Shows an X.509 certificate's subject, issuer, validity dates and host names in a message dialog
 * whose layout id is certificate_dialog. The constructor sizes the dialog's view and then fills
 * it, so the layout must already hold the subject, issuer and validity sections, each with three
 * rows of label and value text views. PrincipalRowView splits a distinguished name into common
 * name, organization and unit rows through ServerConnectionHelper.parseDistinguishedName, and
 * DetailRowsTable writes any three label/value pairs, showing a placeholder for null values. Host
 * names come from HostnameVerifier.getHostnames.
 */
package shared.app;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import app.compat.AndroidResources;
import app.dialogs.MessageDialog;
import app.shared.util.BaseUIUtil;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

public class CertificateInfoDialog extends MessageDialog{

   /**
    * Runs in place of the default back handling when non-null; it holds the same runnable that was
    * passed as the positive action.
    */
   public final Runnable onBack;

   /**
    * Uses the certificate message and passes onBack as the positive action with no negative
    * action, so onBack is both the positive action and the back handler.
    */
   public CertificateInfoDialog(Activity context, Runnable onBack, X509Certificate x509Certificate) {
      this(context, StringIds2.certificate_dialog_message, Integer.MAX_VALUE, onBack, null, x509Certificate);
   }

   public CertificateInfoDialog(Activity context,
         int messageCode,
         int optionsCode,
         Runnable onClickPositiveAction,
         Runnable onClickNegativeAction, X509Certificate x509Certificate) {

      // The title goes in empty here and is set on the next line from the localized certificate
      // title.
      super(context, "", null, messageCode, optionsCode, Integer.MAX_VALUE, onClickPositiveAction, onClickNegativeAction, null);
      setTitle(AndroidResources.getString(StringIds2.certificate_dialog_title));
      this.onBack=onClickPositiveAction;

      // The minimum width comes from the screen width in pixels. A 1080 px portrait screen gives
      // 1050, and a 1920 px landscape screen gives 1280, which is two thirds.
      int minWidth = BaseUIUtil.getDisplayMetricsFor(context).widthPixels;
      View view = getView();

      if (BaseUIUtil.isPortrait(context)) {
         minWidth=minWidth-30;
      } else {
         minWidth=(2*minWidth)/3;
      }

      view.setMinimumWidth(minWidth);

      // Filling runs last, once the view exists and is sized; x509Certificate must be non-null
      // because its fields are read directly.
      fillCertificateDetails(x509Certificate);
   }

   /**
    * When onBack is set, it runs and super.onBackPressed is not called, so the default back
    * behavior is skipped in that case.
    */
   @Override public void onBackPressed() {
      if (onBack != null)
         onBack.run();
      else
         super.onBackPressed();
   }
   
   @Override public int getLayoutId() {
      return  LayoutIds.certificate_dialog;
   }

   /**
    * Looks up each section view by id and fills it through a row-table helper. Subject and issuer
    * come from the certificate's distinguished names, and the validity rows come from
    * Date.toString of the not-before and not-after times.
    */
   public final void fillCertificateDetails(X509Certificate x509Certificate) {
      View view = getView();
      View subjectSection = view.findViewById(ViewIds.subject_section);

      new PrincipalRowView(subjectSection, AndroidResources.getString(StringIds2.certificate_subject) + ":", x509Certificate.getSubjectDN());

      View issuerSection = view.findViewById(ViewIds.issuer_section);
      new PrincipalRowView(issuerSection, AndroidResources.getString(StringIds2.certificate_issuer) + ":", x509Certificate.getIssuerDN());

      // Arrays.toString gives "[a, b]", and cutting the first and last characters leaves "a, b".
      // An empty host list leaves an empty string rather than "[]".
      String hostnamesStr = Arrays.toString(HostnameVerifier.getHostnames(x509Certificate));
      hostnamesStr = hostnamesStr.substring(1,hostnamesStr.length()-1);

      View validitySection = view.findViewById(ViewIds.validity_section);
      new DetailRowsTable(validitySection,
            AndroidResources.getString(StringIds2.certificate_valid_from) + ":", x509Certificate.getNotBefore().toString(),
            AndroidResources.getString(StringIds2.certificate_valid_until) + ":", x509Certificate.getNotAfter().toString(),
            AndroidResources.getString(StringIds2.certificate_hostnames) + ":", hostnamesStr);
   }

   /**
    * Fills a three-row section with a principal's common name, organization and unit, then sets
    * the section's own label text.
    */
   public static class PrincipalRowView extends DetailRowsTable{
      public PrincipalRowView(View view, String sectionDescription, Principal principal) {
         // Rows are built and written before the title is set, because super must run first.
         // Attributes missing from the name reach fillRow as null and show the placeholder.
         super(view, buildRows(principal));

         TextView sectionTitle = BaseUIUtil.findTextView(view, ViewIds.label);
         sectionTitle.setText(sectionDescription);
      }

      /**
       * Parses the principal's string form; keys are looked up exactly as CN, O and OU, and a name
       * lacking any of them yields null for that row.
       */
      public static String[][] buildRows(Principal principal) {
         Map<String, String> params = ServerConnectionHelper.parseDistinguishedName(principal.toString());
         return new String[][] {
               {AndroidResources.getString(StringIds2.common_name) + ":", params.get("CN")},
               {AndroidResources.getString(StringIds2.organization) + ":", params.get("O")},
               {AndroidResources.getString(StringIds2.organizational_unit) + ":", params.get("OU")}};
      }
   }


   /**
    * Writes label/value pairs into the views with ids row1, row2 and row3 inside the given
    * section.
    */
   public static class DetailRowsTable {
      public DetailRowsTable(View view, String sectionName1, String sectionValue1,  String sectionName2, String sectionValue2,  String sectionName3, String sectionValue3) {
         this(view, new String[][] {
               {sectionName1, sectionValue1},
               {sectionName2, sectionValue2},
               {sectionName3, sectionValue3}});
      }

      /**
       * Needs at least three rows, each with at least two entries; extra rows are ignored and
       * fewer throw ArrayIndexOutOfBoundsException.
       */
      public DetailRowsTable(View view, String[][] sectionNameAndValue) {
         fillRow(view.findViewById(ViewIds.row1), sectionNameAndValue[0]);
         fillRow(view.findViewById(ViewIds.row2), sectionNameAndValue[1]);
         fillRow(view.findViewById(ViewIds.row3), sectionNameAndValue[2]);
      }

      /**
       * Column 0 is the label text and column 1 the value; a null value is shown as the localized
       * missing-value text wrapped in angle brackets.
       */
      public static void fillRow(View rowView, String[] rowData) {
         TextView nameTextView = BaseUIUtil.findTextView(rowView, ViewIds.label);
         nameTextView.setText(rowData[0]);

         String value = rowData[1];
         String valueText = value != null ? value : new String("<" + AndroidResources.getString(StringIds2.missing_value) + ">");
         TextView valueTextView = BaseUIUtil.findTextView(rowView, ViewIds.value);
         valueTextView.setText(valueText);
      }
   }
}
