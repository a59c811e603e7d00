package disclaimer;

import java.util.Map;

/**
 * Receives the disclaimer texts that arrive with the market data (key -> text).
 */
public interface DisclaimerListener {

    void onDataReceived(Map rawData);
}
