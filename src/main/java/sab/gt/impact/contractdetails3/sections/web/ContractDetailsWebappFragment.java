/*
 * Base fragment for contract details sections whose body is a web app. onAttachGuarded reads the
 * section config from the fragment arguments through SectionDescriptorHolder. That config then
 * drives subscription creation, the optional separator wrapper, margins, the header title and more
 * link, the layout choice and the subscription name. Records pushed by the host are only stored,
 * so that subclasses and the subscription can read them through record(). The fragment keeps its
 * instance across recreation and, when recreated, returns the view it has already built.
 */
package sab.gt.impact.contractdetails3.sections.web;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.options.capabilities.SectionDescriptorHolder;

import app.impact2.SectionHost;

import sab.gt.activity.melneno.restapiwebapp.RestWebAppFragment;
import app.shared.activity.base.BaseSubscription;
import app.shared.util.BaseUIUtil;
import app.shared.web.WebAppParams;

import control.Record;

import org.json.JSONException;

import sab.gt.app.R;
import sab.gt.impact.contractdetails3.config.SectionConfig;
import sab.gt.impact.contractdetails3.sections.ContractDetailsSection;

import text.CoreUtils;

import webdriver.WebAppType;

/**
 * The implementation of webapp-driven contract details section.
 */
public class ContractDetailsWebappFragment<SubsT extends ContractDetailsWebappSubscription> extends RestWebAppFragment<SubsT> implements ContractDetailsSection {

   /**
    * Host set through setContainer. Its title is passed as the tab name when the more link is
    * clicked.
    */
   private SectionHost m_container;
   private Record m_record;

   /**
    * Wrapper holding a bottom separator, or null when the section config asks for none. When it is
    * set, the wrapper rather than the web view is the fragment's root view.
    */
   ViewGroup m_wrapperContainer;
   private TextView m_titleView;
   private TextView m_linkView;
   private ViewGroup m_sectionHeader;
   /** @see SectionDescriptorHolder */
   private SectionDescriptorHolder m_fragLogic;

   @Override public SubsT newSubscriptionInstance(BaseSubscription.SubscriptionKey key,
      final WebAppParams initData) {
      // The cast is unchecked, so a subclass with a narrower subscription type has to override
      // this method to build that type.
      return (SubsT)new ContractDetailsWebappSubscription(key, initData);
   }

   @Override public SubsT createSubscription(final BaseSubscription.SubscriptionKey key, Object... initData) {
      // Requires onAttachGuarded to have run, because the descriptor holder is built there.
      // Without config it fails fast with IllegalStateException. Otherwise the config, converted
      // by toDisplayInfo, becomes the subscription's initial web app params.
      SectionConfig sd = m_fragLogic != null ? m_fragLogic.getDescriptor() : null;
      if (sd == null) {
         throw new IllegalStateException("Section data was not found");
      }
      return newSubscriptionInstance(key, sd.toDisplayInfo());
   }

   @Override
   public void onAttachGuarded(final Context context) {
      super.onAttachGuarded(context);
      // Until this runs, sectionData and sectionName return null and createSubscription throws.
      m_fragLogic = new SectionDescriptorHolder(getArguments());
   }

   @Override public void onCreateGuarded(final Bundle savedInstanceState)
         throws JSONException {
      super.onCreateGuarded(savedInstanceState);
      // The retained instance keeps these fields, including m_wrapperContainer, across recreation.
      // onCreateViewGuarded relies on this to reuse the old view.
      setRetainInstance(true);
   }

   @Override public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container,
                                                final Bundle savedInstanceState) {
      // On recreation the previously built root view is reused. A new view is built only when
      // neither the wrapper nor a content view exists.
      if (savedInstanceState != null) {
         final View a = m_wrapperContainer != null ? m_wrapperContainer : contentView(); 
         if (a != null)
            return a;
      }
      //adding section wrapper (separator)
      m_wrapperContainer = ContractDetailsSection.inflateWrapper(sectionData(), inflater, container);
      // When a wrapper exists, the web view is inflated against its cd_section child and added to
      // it, so the wrapper becomes the root. Otherwise the web view is inflated against the given
      // container and returned directly.
      final ViewGroup sectionContents = m_wrapperContainer != null ? m_wrapperContainer.findViewById(R.id.cd_section) : null;
      View v = super.onCreateViewGuarded(inflater, sectionContents != null ? sectionContents : container, savedInstanceState);
      if (sectionContents != null)
         sectionContents.addView(v);

      // Margins go onto the web_app_container child, and only when that child is a ViewGroup.
      updateMargins(v, sectionData(), R.id.web_app_container);

      return m_wrapperContainer != null ? m_wrapperContainer : v;
   }

   @Override public void onViewCreatedGuarded(final View view, final Bundle savedInstanceState)
         throws JSONException {
      super.onViewCreatedGuarded(view, savedInstanceState);
      // These lookups search whichever root onCreateViewGuarded returned, and any of them may be
      // null. updateHeader checks the title and link views before using them.
      m_titleView = view.findViewById(R.id.section_title);
      m_linkView = view.findViewById(R.id.section_link);
      m_sectionHeader = view.findViewById(R.id.cd_section_header);
   }

   @Override public void onResumeGuarded() {
      super.onResumeGuarded();
      // Header state is recomputed from the current section config on each resume.
      updateHeader();
   }

   private void updateHeader() {
      final SectionConfig d = sectionData();
      if (d == null) {
         logger().err(".updateHeader section descriptor is null");
         return;
      }
      final String title = d.getTitle();
      // The header is hidden when the config turns it off or the title is empty. For example,
      // showHeader true with an empty title still hides it.
      if (!d.isShowHeader() || !CoreUtils.isNotEmpty(title)) {
         BaseUIUtil.setVisibleOrGone(m_sectionHeader, false);

      } else {
         if (m_titleView != null) {
            m_titleView.setText(title);
            BaseUIUtil.setVisibleOrGone(m_titleView, true);
         }
         String linkText = d.getShowMoreLinkTitle();
         boolean showLink = CoreUtils.isNotEmpty(linkText);
         // The link is set up only when its text is non-empty. Otherwise its visibility stays as
         // the layout set it.
         if (m_linkView != null && showLink) {
            m_linkView.setText(linkText);
            BaseUIUtil.setVisibleOrGone(m_linkView, true);
            m_linkView.setOnClickListener(v -> {
               // The container title is read at click time, falling back to an empty string when
               // no container was set. The subscription is created if it is missing.
               final String tabName = m_container != null ? m_container.title() : "";
               getOrCreateSubscription().openMoreUrl(tabName);
            });
         }
         BaseUIUtil.setVisibleOrGone(m_sectionHeader, true);

      }
   }

   /**
    * @param view view containing the target child
    * @param sectionData a {@link SectionConfig} configuration item
    * @param inViewId apply config to the child view rather than to the top-level view
    */
   public void updateMargins(final View view,
      final SectionConfig sectionData,
      final int inViewId) {
      // Nothing happens when the config is null, or when the target child is absent or is not a
      // ViewGroup.
      if (sectionData != null) {
         final View target = view.findViewById(inViewId);
         if (target instanceof ViewGroup) {
            ContractDetailsSection.applyMargins(target, sectionData);
         }
      }
   }

   @Override
   public String loggerName() {
      return "ContractDetailsWebappFragment";
   }

   @Override
   public BaseSubscription.SubscriptionKey createSubscriptionKey() {
      // Built once and cached in m_subscriptionKey, so later calls return the same key.
      if (m_subscriptionKey == null) {
         final Bundle a = getArguments();
         // The instance number comes from the fragment arguments first and then from the activity
         // intent extra, with -1 meaning absent. A missing activity is logged but does not stop
         // key creation.
         int sectionInstanceNumber = a != null ? a.getInt("sab.gt.intent.counter", -1) : -1;
         Activity act = getActivityEarly();
         if (act == null) {
            logger().err(new IllegalStateException(
               "MOBILEPLAT-8158: No activity for fragment key creation. Fragment: " + this));
         }
         sectionInstanceNumber =
            sectionInstanceNumber == -1 && act != null
               ? act.getIntent().getIntExtra("sab.gt.intent.counter", -1)
               : sectionInstanceNumber;
         // The name joins the concrete class name and the section code name, so sections of one
         // class with different code names get distinct keys. When an instance number is present,
         // it separates repeated instances.
         String kn = getClass().getName() + "_" + sectionName();
         BaseSubscription.SubscriptionKey parent = createActivitySubscriptionKey();
         m_subscriptionKey = sectionInstanceNumber == -1
            ? new BaseSubscription.SubscriptionKey(kn, parent)
            : new BaseSubscription.SubscriptionKey(kn, parent, sectionInstanceNumber);
      }
      return m_subscriptionKey;
   }

   @Override public WebAppType webappType() {
      return WebAppType.RestApi_SSO;
   }

   @Override
   public int getWebDrivenLayout() {
      SectionConfig d = sectionData();
      if (d != null) {
         int res = d.getLayoutResId();
         // Integer.MIN_VALUE from the config means no custom layout, so the default section layout
         // is used.
         if (res != Integer.MIN_VALUE) return res;
      }
      return R.layout.web_driven_layout_cd_section;
   }

   @Override
   public boolean isWebViewHScrollVisible() {
      return false;
   }

   @Override
   public boolean isWebViewVScrollVisible() {
      return false;
   }

   @Override public void updateUiFromRecord(final Record r) {
      // Only stores the record. Subclasses that need to react override this method and call super.
      this.m_record = r;
   }

   @Override
   public Record record() {
      return m_record;
   }

   @Override public String sectionName() {
      SectionConfig d = sectionData();
      return d != null ? d.getCodeName() : null;
   }

   @Override public SectionConfig sectionData() {
      return m_fragLogic != null ? m_fragLogic.getDescriptor() : null;
   }

   @Override public void sendMessageToWebApp(final String message) {
      // Forwards the message to the loaded web app.
      sendToWebApp(message);
   }

   public SectionHost container() {
      return m_container;
   }

   @Override public void setContainer(final SectionHost container) {
      this.m_container = container;
   }
}
