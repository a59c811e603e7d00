package app.contract2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import contract.ContractMessage;
import control.Control;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import sab.gt.app.launch.StandInLogin;

/**
 * Contract search (job 14) against the stand-in: the request ContractSelector.sendSearch sends ("f") and its reply read
 * as ContractSelector reads it (ContractSearchResult): the match, its section, and the "conid@exchange" the selection
 * goes on with (ContractSelector.getSearchContract).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class ContractSearchJobTest {
    private StandInLogin app;

    @After
    public void stop() {
        if (app != null) app.close();
    }

    @Test
    public void searchFindsTheContractAndItsSection() throws Exception {
        app = new StandInLogin();
        app.openLoginScreen();
        assertNotNull("no main screen", app.login("demo", "demo123"));

        AtomicReference<ContractSearchResult> reply = new AtomicReference<>();
        Control.getInstance().sendMessage(ContractMessage.create("ACM", ContractMessage.SearchBy.SYMBOL, null,
                ContractMessage.SearchType.TRADITIONAL, null, null, null), response -> reply.set(ContractSearchResult.fromResponse(response)));
        assertTrue("no search reply", app.follow(10000, () -> reply.get() != null));

        assertEquals(1, reply.get().getItems().size());
        OptionChain acme = (OptionChain) reply.get().getItems().get(0);
        assertEquals("ACME", acme.getSymbol());
        assertEquals("Acme Corporation", acme.getCompanyName());
        assertEquals("100001@NASDAQ", acme.getPriority() + "@" + acme.getExchangeKey());
        assertEquals("STK", ((contract.ContractDetails) acme.getContracts().get(0)).getEntries());
    }
}
