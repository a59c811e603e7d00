package app.shared.activity.orders;

import java.io.Serializable;

/**
 * Account and size an order entry opens with (intent extra "sab.gt.act.order.account.data"; the OCA screen
 * passes the staged order's account and size). Kotlin callers name it LinkRouter.
 */
public class PredefinedAccount implements Serializable {

    private final String m_accountId;
    private final String m_alias;
    private final Double m_size;

    public PredefinedAccount(String accountId, String alias, Double size) {
        m_accountId = accountId;
        m_alias = alias;
        m_size = size;
    }

    public String accountId() { return m_accountId; }

    public String alias() { return m_alias; }

    public Double size() { return m_size; }
}
