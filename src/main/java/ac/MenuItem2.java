/*
 * Keeps a list of scanner rules in two parallel lists: storedRules, the rules as persisted through
 * the subclass's readStored and writeStored hooks, one line per rule with pipe-separated fields,
 * and items, the rules that matched a group in the server-supplied entries. load runs from the
 * constructor and fills storedRules. requestLoad fetches a snapshot once, and restoreFrom sets
 * entries, may adopt and save server-sent rules, then rebuilds items. insertItem and removeItem
 * edit both lists together, and save writes storedRules back.
 */
package ac;

import app.rules.ScannerGroup;

import app.rules.ModeKeyValue;

import app.rules.KeyValue;

import app.rules.UpdateMode;

import app.rules.TextListener;

import app.rules.ScanResultParser;

import app.rules.ContentItem;

import app.rules.ScannerContent;

import app.rules.ScannerUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import control.Control;
import text.CoreUtils;
import text.StringSplitter;

public abstract class MenuItem2 {
   public static MenuItem2 instance;
   
   /**
    * Matched rules in display order; being copy-on-write, its iterators never throw
    * ConcurrentModificationException while the list is rebuilt.
    */
   public final List items = new CopyOnWriteArrayList();
   /**
    * True once stored data was loaded or server rules were adopted; its negation is passed to
    * sendAccountSummary.
    */
   public boolean persistent;
   public List storedRules;
   public List entries;
   
   public MenuItem2() {
      // Called from the constructor, so subclass implementations of readStored and isTransient run
      // before the subclass's own field initializers.
      load();
   }
   
   public static void clearInstance() {
      instance = null;
   }

   public final void load() {
      final String persistedData = readStored();
      storedRules = new CopyOnWriteArrayList();
      // Null stored data or a transient subclass leaves storedRules empty and persistent false.
      persistent = persistedData != null &&  !isTransient();
      if(persistent) {
         List rules = parseRules(persistedData);
         storedRules.addAll(rules);
      }
   }

   /**
    * Blank input gives an empty list; otherwise each newline-separated line becomes one rule, the
    * format save writes.
    */
   public static List parseRules(String persistedData) {
      List rules = new ArrayList();
      if( CoreUtils.isNotBlank(persistedData) ) {
         StringSplitter rs = new StringSplitter(persistedData, "\n");
         while(rs.hasMoreTokens()) {
            rules.add(parseRule(rs.nextToken()));
         }
      }
      return rules;
   }

   /**
    * Expects five pipe-separated fields in the order writeRule emits them: name, instance id,
    * type, exclude, then the filters parsed as key-values.
    */
   public static ScannerContent parseRule(String rule) {
      StringSplitter rls = new StringSplitter(rule,"|");
      return new ScannerContent(rls.nextToken(), rls.nextToken(), 
            rls.nextToken(), rls.nextToken(), ScannerUtils.parseKeyValues(new CopyOnWriteArrayList(), rls.nextToken()));
   }
   
   public void requestLoad(final LoadCallback callback) {
      // Fetches only while entries is unset; after restoreFrom has run, the callback completes at
      // once.
      if(entries == null) {
         Control.getInstance().sendAccountSummary(!persistent, new TextListener() {
            @Override
            public void onText(String snapshot) {
               callback.onRaw(snapshot);
            }
            
            @Override
            public void onRecords(final ScanResultParser resultParser) {
               // restoreFrom runs before onDone, so the callback sees the rebuilt items.
               applySnapshot(MenuItem2.this, resultParser);
               callback.onDone();
            }
         });
      } else {
         callback.onDone();
      }
   }
   
   
   public void clearAll() {
      items.clear();
      storedRules.clear();
   }
   
   public void insertItem(ContentItem item, int position) {
      items.add(position, item);
      // Places the rule right after the rule of the item now before it, keeping both lists in the
      // same relative order: inserting at position 2 when items[1]'s rule sits at storedRules
      // index 4 puts it at 5; position 0, or a preceding rule not found (indexOf gives -1), puts
      // it first.
      int storedIndex = position == 0 ? 0 : storedRules.indexOf(((ContentItem) items.get( position - 1 )).getContent()) + 1 ;
      storedRules.add( storedIndex, item.getContent() );
   }
   

   public void removeItem(ContentItem item) {
      items.remove(item);
      storedRules.remove(item.getContent());
   }

   /**
    * Rejects only a non-realtime newer value over a REALTIME older one; a non-null newer needs a
    * non-null older.
    */
   public boolean canAccept(ModeKeyValue newer, ModeKeyValue older) {
      if( newer != null ) { // a realtime older value is only replaced by a realtime newer one
         final UpdateMode olderMode = older.getMode() ;
         return olderMode != UpdateMode.REALTIME || newer.getMode() == UpdateMode.REALTIME;
         
      }
      return true;
   }

   /**
    * Needs entries set. Matches when the instance id names a group, the group lists the rule's
    * type, and exclude is empty, "All" or one of the group's filters; otherwise null.
    */
   public ContentItem matchItem(ScannerContent stored) {
      int groupIndex = ScannerUtils.indexOfKey(entries, stored.getInstanceId());
      if(groupIndex != -1) {
         ScannerGroup container = (ScannerGroup) entries.get(groupIndex);
         String exclude = stored.getExclude();
         int type = ScannerUtils.indexOfKey(container.getItems(), stored.getType());
         if(type != -1 && (
               CoreUtils.isEmpty(exclude) || 
               CoreUtils.stringsEqual("All", exclude) || 
               ScannerUtils.indexOfKey(container.getFilters(), exclude ) != -1)) {
            return new ContentItem(stored, container);
         }
      }
      return null;
   }

   public String nameFor(ContentItem item) {
      ScannerContent rule = item.getContent();
      // The type must be among the group's items, as matchItem ensures, or the lookup index is -1.
      KeyValue type = (KeyValue) item.getGroup().getItems().get(ScannerUtils.indexOfKey(item.getGroup().getItems(), rule.getType()));
      return makeUnique(type.getValue(), rule.getInstanceId(), 0);
   }
   
   /**
    * Tries name, then "name 1", "name 2" and so on; with "Scan" and "Scan 1" taken it returns
    * "Scan 2".
    */
   public final String makeUnique(String name, String instanceId, int postfix) {
      String newName = postfix > 0 ? name + " " + postfix : name;
      return isDuplicate(newName, instanceId) ? makeUnique(name, instanceId, postfix+1) : newName;
   }
   
   public boolean isDuplicate(String name, String instanceId) {
      return ScannerUtils.indexOfItem( storedRules, name, instanceId ) > -1;
   }
   
   public List getEntries() {
      return entries;
   }
   
   public List getItems() {
      return items;
   }
   
   public void save() {
      StringBuffer sb = new StringBuffer();
      int storedSize = storedRules.size() - 1;
      // Newlines go only between rules, so parseRules reads back the same count; an empty list
      // writes an empty string.
      for(int i = 0; i <= storedSize; ++i) {
         writeRule(sb, (ScannerContent) storedRules.get(i));
         if( i < storedSize ) {
            sb.append("\n");
         }
      }
      writeStored(sb.toString());
      setSaving(false);
      onSaved();
   }

   /**
    * Field order must match what parseRule reads.
    */
   public final void writeRule(StringBuffer sb, ScannerContent item) {
      ScannerUtils.appendPart(sb, item.getName(), "|");
      ScannerUtils.appendPart(sb, item.getInstanceId(), "|");
      ScannerUtils.appendPart(sb, item.getType(), "|");
      ScannerUtils.appendPart(sb, item.getExclude(), "|");
      ScannerUtils.buildQuery(item.getFilters(), sb);
   }

   public abstract void writeStored(String rules);

   public abstract String readStored();

   public abstract boolean isTransient();

   public abstract void onSaved();

   public abstract void setSaving(boolean on);


   public interface LoadCallback {
      void onDone();

      void onRaw(String raw);
   }
   
   public final void restoreFrom(ScanResultParser parser) {
      entries = parser.getContents();
      // This local shadows the field: non-null groups from the parser replace the stored rules,
      // mark them persistent and are saved at once.
      final List storedRules = parser.getGroups();
      if(storedRules != null ) {
         this.storedRules = storedRules;
         persistent = true;
         save();
      }
      // Rules with no matching entry stay in storedRules and are still saved but get no item;
      // items is refilled from a separate list.
      List matchedItems = new CopyOnWriteArrayList();
      for(Iterator i = this.storedRules.iterator(); i.hasNext(); ) {
         ScannerContent item = (ScannerContent) i.next();
         ContentItem toAdd = matchItem(item);
         if(toAdd != null) {
            matchedItems.add(toAdd);
         }
      }
      items.clear();
      items.addAll(matchedItems);
   }

   public static void applySnapshot(MenuItem2 newInstance, ScanResultParser snapshot) {
      newInstance.restoreFrom(snapshot);
   }
}
