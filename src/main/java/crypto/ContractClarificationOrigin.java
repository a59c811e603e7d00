/*
 * Origins for contract clarification requests; the three list variants each name a non-list
 * fallback.
 */
package crypto;

import control.Control;

public enum ContractClarificationOrigin {

    CONTRACT("contract"),
    POSITION("position"),
    ORDER("order"),

    CONTRACT_LIST("contract_list", CONTRACT),
    POSITION_LIST("position_list", POSITION),
    ORDER_LIST("order_list", ORDER);


    private final String m_origin;
    private final ContractClarificationOrigin m_nonListOrigin;

    private ContractClarificationOrigin(String origin){
        this(origin, null);
    }

    private ContractClarificationOrigin(String origin, ContractClarificationOrigin nonListOrigin){
        m_origin = origin;
        m_nonListOrigin = nonListOrigin;
    }

    /**
     * Checked on every call: when the cache manager lacks list-origin support, a list variant
     * reports its fallback, e.g. CONTRACT_LIST gives "contract" instead of "contract_list".
     */
    public String origin(){
        if( m_nonListOrigin != null
            && !Control.getInstance().getCacheManager().supportsListOrigins()
        ){
            return m_nonListOrigin.m_origin;
        }else{
            return m_origin;
        }
    }
}
