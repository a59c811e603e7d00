/*
 * Pairs one strike's contracts with the ChainExpiration they were loaded for.
 */
package chart2;

public class ExpirationStrike {
    public final ChainExpiration expiration;
    public final StrikeContracts strike;

    public ExpirationStrike(ChainExpiration expiration, StrikeContracts strike) {
        this.expiration = expiration;
        this.strike = strike;
    }
}
