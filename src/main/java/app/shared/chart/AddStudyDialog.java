/*
 * A bottom-sheet dialog for picking a study to add to a chart. The dialog inflates its layout and
 * hands it to a StudyPager. The pager keeps the current display mode (the group list, a flat list
 * of all studies, or one group's studies) and rebuilds the container rows on every mode change. It
 * plays exit and enter animations when moving between the group list and a selected group. Item
 * holders wrap each row and send clicks back to the pager, and the search watcher hides rows whose
 * title or id does not contain the typed text.
 */
package app.shared.chart;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import res.AnimationIds;
import res.ColorRes;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.compat.AndroidResources;
import app.config.AppServices;
import app.shared.ui.SimpleAnimationListener;
import app.shared.ui.SimpleTextWatcher;
import app.shared.ui.TwsToolbar;
import app.shared.ui.WrappingBottomSheetDialog;
import app.shared.util.BaseUIUtil;
import app.study.StudyConfigManager;
import app.study.StudyGroup;
import app.study.StudySettings;
import control.Control;
import text.CoreUtils;
import utils.MessageUtils;

public class AddStudyDialog extends WrappingBottomSheetDialog {
  // studies with an empty name sort first, the rest by name
  public static final Comparator studyComparator = new Comparator() {
    @Override public int compare(Object a, Object b) { return compareStudies((StudySettings)a,(StudySettings)b); }
    public int compareStudies(StudySettings a, StudySettings b) {
      // Identical references, including two null names, return 0 before the emptiness checks;
      // non-empty names use String.compareTo, which is case-sensitive, so "Zeta" sorts before
      // "alpha".
      if (a.getName() == b.getName()) {return 0;}
      if (CoreUtils.isEmpty(a.getName())) {return -1; }
      if (CoreUtils.isEmpty(b.getName())) { return 1; }

      return a.getName().compareTo(b.getName());
    }
  };

  /**
   * Shared raw comparator that collectStudies uses to sort study lists.
   */
  public static Comparator getStudyComparator() {  return studyComparator; }

  /**
   * Replaced by createPager after a study is added, so it is not final.
   */
  public StudyPager pager;

  /**
   * The owner activity is set first so onStudySelected can find it later; the pager is built on
   * the inflated root before setContentView, so its rows already exist when the sheet is shown.
   */
  public AddStudyDialog(Activity activity, String serviceId) {
    super(activity);
    View root;

    setOwnerActivity(activity);

    root = getLayoutInflater().inflate(LayoutIds.addStudyDialog, null);
    createPager(root, serviceId);

    setContentView(root);
    ChartSettingsDialog.fitBottomSheet(root);
    setCanceledOnTouchOutside(true);
  }
  

  /**
   * Builds a new pager over the same root; its constructor clears the search text and repopulates
   * the container in the starting mode, which resets the views after a study is chosen.
   */
  public void createPager(View root, String serviceId) {
    pager = new StudyPager(this, root, serviceId);
  }

  /**
   * Inside a selected group, Back animates to the group list instead of closing; in the other
   * modes the default handling runs.
   */
  @Override public void onBackPressed() {
    if (StudyPager.getMode(pager)== StudiesDisplayMode.SELECTED_GROUP) { StudyPager.handleBack(pager); }
    else { super.onBackPressed(); }
  }

  public enum StudiesDisplayMode {
    GROUPS, ALL_STUDIES, SELECTED_GROUP
  }

  public static final class StudyPager {
    /**
     * Starts as GROUPS; the constructor switches it to ALL_STUDIES when no group has a key.
     */
    public StudiesDisplayMode mode = StudiesDisplayMode.GROUPS;
    public final View root;
    public final SearchWatcher searchWatcher = new SearchWatcher(this);
    public final EditText searchField;
    public final TwsToolbar toolbar;
    public final TextView actionButton;
    public final Animation enterSelectedAnim, enterGroupsAnim, exitSelectedAnim, exitGroupsAnim;
    public final ViewGroup container;
    public final NestedScrollView scrollView;
    public final AddStudyDialog dialog;
    public final String serviceId;
    /**
     * Holders for the rows now in the container; populate rebuilds it and SearchWatcher walks it
     * to filter.
     */
    public final List items = new ArrayList();
    /**
     * Field initializers run in declaration order before the constructor body, so both values are
     * taken once from StudyConfigManager.studies when the pager is created; groups is a snapshot
     * list.
     */
    public final boolean hasKeyedGroups = computeHasKeyedGroups();
    public final List groups = copyGroups();

      /**
       * True as soon as one group has a non-empty key; the list is built only to test for
       * emptiness.
       */
      public static boolean computeHasKeyedGroups() {
        List keyed = new ArrayList();

        for (StudyGroup g: (List<StudyGroup>) StudyConfigManager.studies) {
          if(CoreUtils.isEmpty(g.getKey())) {continue; }
          keyed.add(g);
        }
        return !keyed.isEmpty();
      }

      // copies every group, keeping only studies whose order does not exceed the placement limit
      public static List copyGroups() {
      // Each group is rebuilt with the same key and title but holds the original StudySettings
      // objects; a group whose studies are all filtered out is still added. Example: with a limit
      // of 10, a study of order 12 is dropped and one of order 10 is kept.
      List result = new ArrayList();

        for (StudyGroup group: (List<StudyGroup>) StudyConfigManager.studies) {
          StudyGroup g = new StudyGroup(group.getKey(), group.getTitle());

          result.add(g);

          for (StudySettings s: (List<StudySettings>) group.getStudies()) {
            if (s.getOrder() > StudyConfigManager.separateChartPlacement) { continue; }
            g.addStudy(s);
          }
        }
        return result;
    }

    public StudyPager(AddStudyDialog dialog, View root, String chartId) {
      this.dialog = dialog;
      this.serviceId = chartId;

      this.root = root;

      searchField = (EditText)root.findViewById(ViewIds.searchField);
      // The text is cleared before the watcher is added as a text listener, so clearing does not
      // trigger filtering.
      searchField.setText("");
      BaseUIUtil.setupEditText(searchField, searchWatcher, ViewIds.searchField, null);
      searchField.addTextChangedListener(searchWatcher);


      toolbar = (TwsToolbar)root.findViewById(ViewIds.toolbar);
      toolbar.getNavigationView().setOnClickListener(
          new View.OnClickListener() {
            @Override public void onClick(View v) { handleBack(StudyPager.this); }
          });
      actionButton = (TextView)root.findViewById(ViewIds.rightLink);
      actionButton.setOnClickListener(
          new View.OnClickListener() {
            @Override public void onClick(View v) { handleToggle(StudyPager.this); }
          });


      // All four animations are forced to 200 ms whatever their resource sets.
      exitGroupsAnim = AnimationUtils.loadAnimation(dialog.getContext(), AnimationIds.groupsExit);
      exitGroupsAnim.setDuration(200L);
      enterSelectedAnim = AnimationUtils.loadAnimation(dialog.getContext(), AnimationIds.selectedEnter);
      enterSelectedAnim.setDuration(200L);

      exitSelectedAnim = AnimationUtils.loadAnimation(dialog.getContext(), AnimationIds.selectedExit);
      exitSelectedAnim.setDuration(200L);
      enterGroupsAnim = AnimationUtils.loadAnimation(dialog.getContext(), AnimationIds.groupsEnter);
      enterGroupsAnim.setDuration(200L);

      container = (ViewGroup)root.findViewById(ViewIds.studiesContainer);

      scrollView = (NestedScrollView)root.findViewById(ViewIds.studiesScroll);

      // With no keyed group the flat list is shown, and populate keeps the toggle button hidden.
      if (! hasKeyedGroups) { mode = StudiesDisplayMode.ALL_STUDIES; }

      setMode(mode, null);
    }

    /**
     * Static accessors let the anonymous listeners reach pager state and actions.
     */
    public static StudiesDisplayMode getMode(StudyPager pager) { return pager.mode; }

    public static Animation getEnterSelectedAnim(StudyPager pager) { return pager.enterSelectedAnim; }

    public static Animation getEnterGroupsAnim(StudyPager pager) { return pager.enterGroupsAnim; }

    public static ViewGroup getContainer(StudyPager pager) { return pager.container; }

    public static List getItems(StudyPager pager) { return pager.items; }

    public static void handleBack(StudyPager pager) { pager.goBack(); }

    public static void handleToggle(StudyPager pager) { pager.toggleMode(); }

    public static void switchMode(StudyPager pager, StudiesDisplayMode newMode, StudyGroup selectedGroup) {
      pager.setMode(newMode, selectedGroup);
    }

    /**
     * Clears the container and items, then inflates one row per group or study for the current
     * mode and sets the toolbar title and toggle text to match.
     */
    public void populate(StudyGroup selectedGroup) {
      LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
      boolean visible;
      List content = null;

      container.removeAllViews();
      items.clear();
      // Example: keyed groups present and mode SELECTED_GROUP gives false, so the toggle is hidden
      // inside a group.
      visible = hasKeyedGroups && (mode==StudiesDisplayMode.GROUPS || mode==StudiesDisplayMode.ALL_STUDIES);
      actionButton.setVisibility(visible?View.VISIBLE:View.GONE);
      actionButton.setClickable(visible);
      // Re-enables the navigation button that goBack and openGroup disable while animating; this
      // runs from switchMode when the enter animation starts.
      toolbar.getNavigationView().setClickable(true);
      searchField.setVisibility(mode==StudiesDisplayMode.ALL_STUDIES?View.VISIBLE:View.GONE);


      if (mode==StudiesDisplayMode.GROUPS) {
        content = groups;
        for (Object item: content) {
          View root;
          StudyGroup group = (StudyGroup)item;

          root = inflater.inflate(LayoutIds.addStudyItem, container, false);
          container.addView(root);
          items.add(new GroupItemHolder(root, group, this));
        }

        toolbar.setTitleText(AndroidResources.getString(StringIds2.studyGroupsTitle));
        actionButton.setText(StringIds2.showAllStudies);
      }
      else if (mode==StudiesDisplayMode.ALL_STUDIES) {
        content = collectStudies(null);
        for (Object item: content) {
          View root;
          StudySettings study = (StudySettings)item;

          root = inflater.inflate(LayoutIds.addStudyItem, container, false);
          container.addView(root);
          items.add(new StudyItemHolder(root, study, this));
        }

        toolbar.setTitleText(AndroidResources.getString(StringIds2.studiesTitle));
        actionButton.setText(StringIds2.showStudyGroups);

        // The watcher keeps its last query, so rows rebuilt after returning from the group list
        // are filtered by the text still in the search field.
        SearchWatcher.applyQuery(searchWatcher);
      }
      else if (mode==StudiesDisplayMode.SELECTED_GROUP) {
        // A null group only logs an error and leaves the container empty.
        if (selectedGroup != null) {
          content = collectStudies(selectedGroup);
          for (Object item: content) {
            View root;
            StudySettings study = (StudySettings)item;

            root = inflater.inflate(LayoutIds.addStudyItem, container, false);
            container.addView(root);
            items.add(new StudyItemHolder(root, study, this));
          }

          toolbar.setTitleText(AndroidResources.getString(StringIds2.studiesTitle));
        }
        else {  MessageUtils.logError("AddStudyDialog - failed to fill studies for selected group since group is null. ");}
      }
      // Diagnostic logging happens only while Control.isGlobalPaused() is true.
      if (Control.isGlobalPaused()) {  MessageUtils.logWithFlag(String.format("AddStudyDialog - filling studies modode='%s', selectedGroup='%s', content %s", mode, selectedGroup, content), true); }

    }

    /**
     * The mode is stored before populate because populate reads it; the scroll resets to the top
     * after the rows are rebuilt.
     */
    public final void setMode(StudiesDisplayMode m, StudyGroup selectedGroup) {
      this.mode = m;
      populate(selectedGroup);
      scrollView.scrollTo(0,0);
    }

    /**
     * In SELECTED_GROUP the exit animation runs on the container; when it ends, the enter
     * animation gets a listener and starts, and the group list is repopulated at its start so the
     * new rows slide in. The navigation button stays disabled through this sequence to block a
     * second Back, until populate re-enables it.
     */
    public final void goBack() {
      if (mode==StudiesDisplayMode.ALL_STUDIES || mode==StudiesDisplayMode.GROUPS) { dialog.dismiss(); }
      else if (mode==StudiesDisplayMode.SELECTED_GROUP) {
        toolbar.getNavigationView().setClickable(false);

        exitSelectedAnim.setAnimationListener(
            new SimpleAnimationListener() {
              @Override public void onAnimationEnd(Animation animation) {
                getEnterGroupsAnim(StudyPager.this).setAnimationListener(
                    new SimpleAnimationListener() {
                      @Override public void onAnimationEnd(Animation animation) {}
                      @Override public void onAnimationStart(Animation animation) { switchMode(StudyPager.this, StudiesDisplayMode.GROUPS, null); }
                    });
                getContainer(StudyPager.this).startAnimation(getEnterGroupsAnim(StudyPager.this));
              }
            });
        container.startAnimation(exitSelectedAnim);
      }
      else {
        MessageUtils.logError(String.format("AddStudyDialog - ignoring 'Back' link pressing since wrong mode '%s'", mode));
      }
    }

    /**
     * Flips between the two list modes; the toggle is hidden in SELECTED_GROUP, so the else branch
     * only logs.
     */
    public final void toggleMode() {
      if (mode==StudiesDisplayMode.ALL_STUDIES) {
        setMode(StudiesDisplayMode.GROUPS, null);
      }
      else if (mode==StudiesDisplayMode.GROUPS) {
        setMode(StudiesDisplayMode.ALL_STUDIES, null);
      }
      else {  MessageUtils.logError(String.format("AddStudyDialog - ignoring 'Right' link pressing since wrong mode '%s'", mode));  }
    }

    /**
     * Mirror of goBack: the group rows exit, then the chosen group's studies are filled in as the
     * enter animation starts. The group is final so the nested listener can capture it.
     */
    public void openGroup(final StudyGroup group) {
      toolbar.getNavigationView().setClickable(false);
      exitGroupsAnim.setAnimationListener(
          new SimpleAnimationListener() {
            @Override public void onAnimationEnd(Animation animation) {
              getEnterSelectedAnim(StudyPager.this).setAnimationListener(
                  new SimpleAnimationListener() {
                    @Override public void onAnimationEnd(Animation animation) {}
                    @Override public void onAnimationStart(Animation animation) { switchMode(StudyPager.this, StudiesDisplayMode.SELECTED_GROUP, group); }
                  });
              getContainer(StudyPager.this).startAnimation(getEnterSelectedAnim(StudyPager.this));
            }
          });
      container.startAnimation(exitGroupsAnim);
    }

    /**
     * A study with a tag opens activity dialog 86 with its name and tag, and this dialog stays
     * open. Otherwise the setters act on the object returned by copy(), not on the listed
     * instance, and the resolved copy is added before the dialog closes.
     */
    public void onStudySelected(StudySettings selectedStudy) {
      if (!CoreUtils.isEmpty(selectedStudy.getTag())) {
        Bundle args = new Bundle();
        Activity activity;

        args.putString("sab.gt.study.name", selectedStudy.getName());
        args.putString("sab.gt.study.service_ids", selectedStudy.getTag());

        activity = dialog.getOwnerActivity();
        // Falls back to the current activity when no owner activity is set.
        if (activity == null) {
          activity = AppServices.currentActivity();
        }

        if (activity != null) { activity.showDialog(86, args); }
        else {
          MessageUtils.logError("AddStudyDialog - failed to open study - subscription dialog since no Activity found");
        }
      }
      else {
        selectedStudy = selectedStudy.copy();
        selectedStudy.setEnabled(true);
        selectedStudy.resolveAll(serviceId);
        StudyConfigManager.addSelectedStudy(selectedStudy);

        // The new pager's constructor clears this same field and adds its own watcher, so the old
        // watcher is removed first; otherwise both would react and filter their own item lists.
        searchField.removeTextChangedListener(searchWatcher);
        dialog.createPager(root, serviceId);
        dialog.dismiss();
      }
    }

    // studies of the given group, or of all groups when none is given, sorted by name
    public final List collectStudies(StudyGroup selectedGroup) {
      // A HashSet drops a study that appears in more than one group, based on its equals and
      // hashCode. With a selected group the loop stops at the first equal group. The set has no
      // order, so the result is sorted, and it is empty when nothing matches.
      Set studies = new HashSet();
      List studiesSorted = new ArrayList();

      for (StudyGroup g: (List<StudyGroup>) groups) {
        if (selectedGroup == null || selectedGroup.equals(g)) {
          studies.addAll(g.getStudies());
          if (selectedGroup != null) { break; }
        }
      }

      if (!studies.isEmpty()) {
        studiesSorted.addAll(studies);
        Collections.sort(studiesSorted, getStudyComparator());
      }

      return studiesSorted;
    }
  }

  /**
   * Base for one row: it finds the row title, and a click passes the wrapped object to the
   * subclass's onItemClicked.
   */
  public abstract static class ItemHolder {
    public final Object item;
    public final TextView label;
    public final View view;
    public final StudyPager pager;
    /**
     * Filled lazily in filter, because subclasses set the label text only after this constructor
     * returns.
     */
    public String upperText;

    public ItemHolder(View view, Object item, StudyPager pager) {
      this.item = item;
      this.view = view;
      this.pager = pager;
      this.label = (TextView)view.findViewById(ViewIds.itemTitle);
      view.setOnClickListener(
          new View.OnClickListener() {
            @Override public void onClick(View v) { onItemClicked(getItem(ItemHolder.this)); }
          });
    }

    public static Object getItem(ItemHolder holder) {return holder.item;}
    public static void applyFilter(ItemHolder holder, String query) { holder.filter(query); }
    /**
     * An empty query shows the row. Otherwise the upper-cased query is checked against the cached
     * upper-cased title, then against matches. Example: "rsi" becomes "RSI" and matches a title
     * ending "(RSI)".
     */
    public final void filter(String query) {
      boolean visible;

      if (CoreUtils.isEmpty(query)) { if (view.getVisibility()!= View.VISIBLE) {view.setVisibility(View.VISIBLE);} }
      else {
        if (CoreUtils.isEmpty(upperText)) { upperText = label.getText().toString().toUpperCase(); }
        query = query.toUpperCase();
        visible = upperText.contains(query);
        if (!visible) { visible = matches(query); }
        view.setVisibility(visible?View.VISIBLE:View.GONE);
      }
    }

    public abstract boolean matches(String query);
    public abstract void onItemClicked(Object item);
  }

  public static class SearchWatcher extends SimpleTextWatcher implements BaseUIUtil.OnEnterListener {
    public String query;
    public final StudyPager pager;

    @Override public void onEnter(EditText text) {}

    @Override public void afterTextChanged(Editable s) {
      // The text is sanitized and trimmed, and compared ignoring case, so typing "rsi " after
      // "RSI" does not refilter.
      String query = CoreUtils.sanitize(s.toString()).trim();

      if (!MessageUtils.equalsIgnoreCaseSafe(this.query, query)) {
        this.query = query;
        filterItems();
      }
    }

    public SearchWatcher(StudyPager pager) { this.pager = pager; }

    public static void applyQuery(SearchWatcher w) { w.filterItems(); }

    /**
     * Applies the current query to every row now in the pager's item list.
     */
    public final void filterItems() { for (ItemHolder holder: (List<ItemHolder>) StudyPager.getItems(pager)) { ItemHolder.applyFilter(holder, query); } }
  }

  public static class StudyItemHolder extends ItemHolder {
    public final String upperId;

    public StudyItemHolder(View view, StudySettings study, StudyPager pager) {
      super(view, study, pager);

      label.setText(study.getName());
      // Cached so the fallback match in matches does not upper-case the id on each keystroke.
      upperId = study.getId().toUpperCase();
      // Tagged studies open the dialog-86 path in onStudySelected, and they are shown in the
      // highlight color.
      if (CoreUtils.isNotBlank(study.getTag())) { label.setTextColor(label.getResources().getColor(ColorRes.studyHighlight)); }
    }

    @Override public void onItemClicked(Object study) { selectStudy((StudySettings)study); }
    @Override public boolean matches(String query) {
      // Fallback used when the title misses, so a study can be found by its id.
      boolean result = upperId.contains(query);
      return result;
    }
    public void selectStudy(StudySettings study) { pager.onStudySelected(study); }

  }

  public static class GroupItemHolder extends ItemHolder {
    public GroupItemHolder(View view, StudyGroup group, StudyPager pager) {
      super(view, group, pager);

      label.setText(group.getTitle());
    }

    @Override public void onItemClicked(Object group) { selectGroup((StudyGroup)group); }
    /**
     * Groups match only on their title, since no fallback exists.
     */
    @Override public boolean matches(String query) { return false; }
    /**
     * A click on a group row starts the animated switch to that group's studies.
     */
    public void selectGroup(StudyGroup group) { pager.openGroup(group); }
  }
}
