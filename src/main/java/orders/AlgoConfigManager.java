/*
 * Caches algo definitions fetched from the server in two maps: the list of algos offered for a
 * contract, and the parameters of one named algo for a contract or combo. Each lookup checks its
 * map first and, on a hit, answers the callback at once. On a miss it sends a request through
 * Control.sendOrderList, and when the reply arrives it stores the result and answers the callback
 * inside BaseTwsPlatform.runLater. Errors go straight to the callback and store nothing. One
 * shared instance is reached through getInstance, and clearing either runs at once or is queued
 * with runLater, like the cache writes.
 */
package orders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.contract2.ContractDescriptor;

import control.Control;

import text.CoreUtils;

import shared.app.BaseTwsPlatform;

import utils.MessageUtils;

public class AlgoConfigManager {
    /**
     * Keyed by "IBALGO_<algoId>_<combo id or contract descriptor>", with one AlgoConfig.Algo per
     * key; the synchronized wrapper guards single calls, not a get followed by a put.
     */
    public final Map algoParams = Collections.synchronizedMap(new HashMap());
    /**
     * Keyed by ContractDescriptor, holding the collection of algos the reply listed for that
     * contract.
     */
    public final Map contractParams = Collections.synchronizedMap(new HashMap());

    public static AlgoConfigManager instance = new AlgoConfigManager();

    public static AlgoConfigManager getInstance() {
        return instance;
    }

    public AlgoConfigManager() {
    }

    /**
     * Queues the clear with runLater, the same path the reply handlers use to write into the maps.
     */
    public void clearAsync() {
        BaseTwsPlatform.runLater(this::clearCaches);
    }

    public final void clearCaches() {
        algoParams.clear();
        contractParams.clear();
    }

    /**
     * Returns null when answered from the cache, otherwise whatever sendOrderList returns for the
     * new request. An empty cached collection counts as a miss, so it is fetched again. Two calls
     * for the same contract before the first reply each send a request, because the map is filled
     * only when a reply arrives.
     */
    public String fetchContractParams(ContractDescriptor contractDescriptor, AlgoParamsCallback algoParamsCallback) {
        Collection cachedParams = (Collection) contractParams.get(contractDescriptor);
        if (!MessageUtils.isEmptyCollection(cachedParams)) {
            algoParamsCallback.onCached(cachedParams);
            return null;
        } else {
            Control control = Control.getInstance();
            // Unlike requestIbAlgoParameters, no algo id list is passed here and the last flag is
            // false.
            return control.sendOrderList(contractDescriptor, null, false, false, new OrderCallback() {
                @Override
                public void onError(String errorText) {
                    algoParamsCallback.onError(errorText);
                }

                @Override
                public void onResult(AlgoConfig response) {
                    // The cache write and the callback run together in one queued task, so the
                    // callback runs with the entry already stored.
                    BaseTwsPlatform.runLater(() -> {
                        contractParams.put(contractDescriptor, response.getAlgos());
                        algoParamsCallback.onCached(response.getAlgos());
                    });
                }
            });
        }
    }

    /**
     * Answers through onParams, never onCached; a hit is answered synchronously and returns
     * without logging or sending.
     */
    public void requestIbAlgoParameters(ContractDescriptor contractDescriptor, String comboId, String algoId, AlgoParamsCallback algoParamsCallback) {
        // An empty comboId falls back to the contract's descriptor: for algoId "X" and comboId
        // "c1" the key is "IBALGO_X_c1", and with no combo it is "IBALGO_X_" followed by the
        // descriptor text.
        String key = String.format("IBALGO_%s_%s", algoId, !CoreUtils.isNotEmpty(comboId) ? contractDescriptor.getDescriptor() : comboId);
        AlgoConfig.Algo cached = (AlgoConfig.Algo) algoParams.get(key);
        if (cached != null) {
            algoParamsCallback.onParams(cached);
            return;
        }
        MessageUtils.logInfo("AlgoConfigMgr.requestIbAlgoParameters for " + key);
        Control control2 = Control.getInstance();
        control2.sendOrderList(contractDescriptor, new ArrayList(Collections.singletonList(algoId)), false, true, new OrderCallback() {
            @Override
            public void onError(String errorText) {
                algoParamsCallback.onError(errorText);
            }

            @Override
            public void onResult(AlgoConfig response) {
                BaseTwsPlatform.runLater(() -> {
                    // If getAlgo yields null for this id, that null is stored but reads back as a
                    // miss, so the next call sends a request again.
                    AlgoConfig.Algo algo = response.getAlgo(algoId);
                    algoParams.put(key, algo);
                    algoParamsCallback.onParams(algo);
                });
            }
        });
    }

    /**
     * Shared callback for both lookups: fetchContractParams answers through onCached,
     * requestIbAlgoParameters through onParams, and both report failures through onError.
     */
    public interface AlgoParamsCallback {
        void onError(String errorText);

        void onParams(AlgoConfig.Algo algo);

        void onCached(Collection parameters);
    }
}
