package request;

import java.util.List;

/**
 * Takes the items of a reply (the ConfigItems of a configuration request); null when there were none.
 */
public interface ResponseListener {

	void onResponse(List items);
}
