package chart2;

/**
 * Receives the option exercise summary.
 */
public interface SummaryListener {
    void onError(String errorMessage);
    void onSummary(OptionExerciseFilterViewModel data);
}
