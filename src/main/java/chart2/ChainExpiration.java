/*
 * Holds the strike list of one expiration of an OptionChain, fetched on demand. load sends a
 * contract request for the expiration's id through Control. When the contracts arrive, it stores
 * the underlying price and the strikes. It then rebuilds strikeEntries with one ExpirationStrike
 * per strike, each pointing back to this object, marks itself loaded and reports success. Until
 * then strikes and underlyingPrice are null and strikeEntries is empty.
 */
package chart2;

import java.util.ArrayList;
import java.util.List;

import control.Control;

public class ChainExpiration {
    public List<StrikeContracts> strikes;
    public String underlyingPrice;
    public boolean loaded;
    public final List<ExpirationStrike> strikeEntries = new ArrayList<>();
    public final ExpirationData expiration;
    public final OptionChain chain;

    public ChainExpiration(OptionChain chain, ExpirationData expiration) {
        this.chain = chain;
        this.expiration = expiration;
    }

    public List<StrikeContracts> getStrikes() {
        return strikes;
    }

    public String getUnderlyingPrice() {
        return underlyingPrice;
    }

    public void load(ChainLoadListener listener) {
        // Once loaded is true, later calls report success right away and send no request.
        if (loaded) {
            if (listener != null) {
                listener.onSuccess();
            }

            return;
        }

        OptionRequest request = OptionRequest.createContractRequest(expiration.getId());
        Control.getInstance().sendOrderResponse(request, new ContractsListener() {
            @Override
            public void onError(String errorMessage) {
                if (listener!= null) {
                    listener.onError(errorMessage);
                }
            }

            @Override
            public void onContracts(String underlyingPrice, List<StrikeContracts> data) {
                setUnderlyingPrice(underlyingPrice);
                setStrikes(data);

                // Cleared before refilling, so the entries match only the latest reply.
                strikeEntries.clear();
                for (StrikeContracts strike : data) {
                    ExpirationStrike entry = new ExpirationStrike(ChainExpiration.this, strike);
                    strikeEntries.add(entry);
                }

                // loaded is set only after every field is filled, so onSuccess sees complete data.
                // An error leaves loaded false, so a later load sends a new request.
                setLoaded(true);

                if (listener!= null) {
                    listener.onSuccess();
                }
            }
        });
    }

    private void setUnderlyingPrice(String underlyingPrice) {
        this.underlyingPrice = underlyingPrice;
    }

    private void setStrikes(List<StrikeContracts> strikes) {
        this.strikes = strikes;
    }

    private void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
