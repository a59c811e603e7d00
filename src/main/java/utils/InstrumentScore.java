package utils;

import java.util.List;

import control.Record;

/**
 * The score of one instrument in a factor snapshot, with its score per factor (in factor order).
 */
public class InstrumentScore {

    public final Record record;
    public final Double score;
    public final List<Double> factorScores;

    public InstrumentScore(Record record, Double score, List<Double> factorScores) {
        this.record = record;
        this.score = score;
        this.factorScores = factorScores;
    }

    public Record getRecord() {
        return record;
    }

    public Double getScore() {
        return score;
    }

    public List<Double> getFactorScores() {
        return factorScores;
    }
}
