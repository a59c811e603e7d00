package spreadapi;

import java.util.List;

/**
 * Reply of the calendar spreads request: the spread sections (chain.SectionData) or a failure text.
 */
public interface SpreadListener {

    void onSuccess(List spreads);

    void onFailure(String failureMessage);
}
