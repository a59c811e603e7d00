/*
 * Groups settings sections into one tab. It inflates the tab layout, lets each section bind its
 * rows into that layout, and passes commit, refresh and reset calls on to every section. Sections
 * call back into their tab when a selection changes. createView must therefore run before those
 * callbacks and before scrollToSelected, which reads content. The multiSection flag decides
 * whether a new selection clears every section or only the calling one.
 */
package dalbedex;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sab.gt.app.R;
import app.shared.util.BaseUIUtil;

import text.CoreUtils;
import utils.MessageUtils;

public class DalbeDexTab {
    public final int tabId;
    public final int layoutRes;
    /**
     * When true, resetting or advancing the selection spans every section rather than only the
     * section that asked.
     */
    public final boolean multiSection;
    public final SettingsSection[] sections;
    /**
     * Null until createView runs; while it is null, scrollToSelected logs an error instead of
     * scrolling.
     */
    public ViewGroup content;

    /**
     * Uses the shared base tab layout and wraps the single section in a one-element array.
     */
    public DalbeDexTab(int tabId, boolean multiSection, SettingsSection section) {
        this(tabId, R.layout.chain_settings_base_tab, multiSection, new SettingsSection[]{section});
    }

    public DalbeDexTab(int tabId, int layoutRes, boolean multiSection, SettingsSection... sections) {
        this.tabId = tabId;
        this.layoutRes = layoutRes;
        this.multiSection = multiSection;
        this.sections = sections;
    }

    public void commitAll() {
        SettingsSection[] allSections = this.sections;
        int count = allSections.length;

        for(int index = 0; index < count; ++index) {
            SettingsSection section = allSections[index];
            section.commitEntry();
        }

    }

    public void resetAll() {
        SettingsSection[] allSections = this.sections;
        int count = allSections.length;

        for(int index = 0; index < count; ++index) {
            SettingsSection section = allSections[index];
            section.resetRows();
        }

    }

    /**
     * Clears row selection ahead of a new selection, and reset also drops each remembered
     * selectedValue. With multiSection false, settingsSection must be non-null because only it is
     * touched.
     */
    public void resetSection(SettingsSection settingsSection, boolean reset) {
        SettingsSection[] allSections;
        int count;
        int index;
        SettingsSection section;
        if(this.multiSection) {
            allSections = this.sections;
            count = allSections.length;

            for(index = 0; index < count; ++index) {
                section = allSections[index];
                section.deselectAll();
                if(reset) {
                    section.clearSelection();
                }
            }
        } else {
            settingsSection.deselectAll();
            if(reset) {
                settingsSection.clearSelection();
            }
        }
    }

    /**
     * Compares names through CoreUtils.stringsEqual and stops at the first match; an empty section
     * array yields false.
     */
    public boolean hasSection(String name) {
        SettingsSection[] allSections = this.sections;
        int count = allSections.length;

        for(int index = 0; index < count; ++index) {
            SettingsSection section = allSections[index];
            if(CoreUtils.stringsEqual(section.getName(), name)) {
                return true;
            }
        }

        return false;
    }

    public ViewGroup getContent() {
        return this.content;
    }

    /**
     * Inflates with attachToRoot false, so the caller must add the returned view to parent. Each
     * section then finds its container inside this view and keeps this tab as its owner.
     */
    public ViewGroup createView(ViewGroup parent) {
        this.content = (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(this.layoutRes, parent, false);
        SettingsSection[] allSections = this.sections;
        int count = allSections.length;

        for(int index = 0; index < count; ++index) {
            SettingsSection section = allSections[index];
            section.bindView(this.content, this);
        }

        return this.content;
    }

    /**
     * Only the first section with a selected row counts. That row's offset inside content is
     * measured, and content scrolls vertically to that y with x left at 0. If a view is missing,
     * the method logs an error and the loop still stops.
     */
    public void scrollToSelected() {
        SettingsSection[] allSections = this.sections;
        int count = allSections.length;
        int index = 0;

        while(index < count) {
            SettingsSection section = allSections[index];
            SettingsRow selectedRow = section.findSelectedRow();
            if(selectedRow != null) {
                View selectedRowView = selectedRow.getContainer();
                if(this.getContent() != null && selectedRowView != null) {
                    Point p = new Point();
                    BaseUIUtil.getPositionInAncestor(this.getContent(), selectedRowView.getParent(), selectedRowView, p);
                    this.getContent().scrollTo(0, p.y);
                } else {
                    MessageUtils.logError("DalbeDexTab.navigateToSelectedRow has been called before the UI is initialized!");
                }
                break;
            }

            ++index;
        }

    }

    /**
     * Sections are tried in array order, and the first one whose remembered value finds a row ends
     * the search. Without multiSection only the given section retries, and a null section does
     * nothing.
     */
    public void selectNext(SettingsSection settingsSection) {
        SettingsSection section;
        if(this.multiSection) {
            SettingsSection[] allSections = this.sections;
            int count = allSections.length;

            for(int index = 0; index < count; ++index) {
                section = allSections[index];
                if(section.selectMatchingRow()) {
                    break;
                }
            }
        } else if(settingsSection != null) {
            settingsSection.selectMatchingRow();
        }

    }

    public SettingsSection[] getSections() {
        return this.sections;
    }

    public int getTabId() {
        return this.tabId;
    }
}
