/*
 * Keeps a process-wide set of link strings backed by a ConcurrentHashMap, so threads may add to
 * and query it concurrently.
 */
package control;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import text.CoreUtils;
import utils.MessageUtils;

public abstract class LinkTracker {
  public static final Set linkSet =
      Collections.newSetFromMap(new ConcurrentHashMap());

  public static boolean containsLink(String link) {
    return linkSet.contains(link);
  }

  public static boolean addLink(String link) {
    // Empty or null links are ignored; the method returns false for them and for links already
    // present.
    return CoreUtils.isNotEmpty(link) ? linkSet.add(link) : false;
  }

  public static void addLinks(List links) {
    if (MessageUtils.isEmptyCollection(links)) {
      return;
    }
    Iterator it = links.iterator();
    while (it.hasNext()) {
      String link = (String) it.next();
      addLink(link);
    }
  }
}
