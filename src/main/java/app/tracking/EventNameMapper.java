/*
 * Maps tracking event names to short codes through a static table filled once when the class
 * loads; for example "click" becomes "c" and "type" becomes "k".
 */
package app.tracking;

import java.util.HashMap;
import java.util.Map;

import text.CoreUtils;

public abstract class EventNameMapper {

    public static final Map eventNames;

    static {
        eventNames = new HashMap();
        eventNames.put("open", "open");
        eventNames.put("close", "close");
        eventNames.put("click", "c");
        eventNames.put("type", "k");

        //player
        eventNames.put("play", "play");
        eventNames.put("pause", "pause");
    }

    public static String mapEvent(String event){
        String name = (String) eventNames.get(event);
        // A name found with a non-empty value is replaced by it; otherwise the event name passed
        // in is returned as it is.
        if(!CoreUtils.isEmpty(name)){
            return name;
        }
        return event;
    }
}
