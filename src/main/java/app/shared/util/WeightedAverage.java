package app.shared.util;

import utils.MessageUtils;

/**
 * This uses weights and returns a weighted average. It ignores zero or undefined
 * values.
 */

public class WeightedAverage
{
  public double weightedSum;
  public double totalWeight;

  public void add( double value, double weight )
  {
    // A zero or max value or weight is skipped. For example, add(10,1) then add(20,3) gives 70/4 =
    // 17.5.
    if( MessageUtils.isZeroOrMax( value ) || MessageUtils.isZeroOrMax( weight ) )
    {
      return;
    }

    weightedSum += value * weight;
    totalWeight += weight;
  }

  public double average()
  {
    // Returns 0 when no sample has been added.
    if( MessageUtils.isZeroOrMax( totalWeight ) )
    {
      return 0;
    }

    return weightedSum / totalWeight;
  }
}
