/*
 * Adapts request outcomes to a PortfolioCallback: each incoming ActionContext is wrapped in a new
 * PortfolioRowData and handed to one callback method. dispatch goes to onPortfolioRefreshed,
 * onFailure goes to onPortfolioKeyed together with its session id, and failWithMessage does
 * nothing. PortfolioOpenAdapter reroutes dispatch to onPortfolioOpened. The basic and filter
 * variants keep the base routing; the filter one only adds the FilterCommand type.
 */
package zalbevio;

import app.command.ApiRequest;
import app.command.CommandFlags;
import command.FilterCommand;
import app.command.NamedCommand;
import fix.message.ActionContext;

/**
 * Request that forwards the received portfolio records to a portfolio callback
 */
public class PortfolioCallbackAdapter extends ApiRequest implements CommandFlags, NamedCommand {

    public final PortfolioCallback listener;

    /**
     * Constructs an instance of this class.
     *
     * @param listener the callback that receives the portfolio records
     */
    public PortfolioCallbackAdapter(PortfolioCallback listener) {
        this.listener = listener;
    }

    @Override
    public void failWithMessage(final String description) {
    }

    @Override
    public void onFailure(final String sessionId, final ActionContext record) {
        listener.onPortfolioKeyed(sessionId, new PortfolioRowData(record));
    }

    @Override
    public void dispatch(final ActionContext record) {
        listener.onPortfolioRefreshed(new PortfolioRowData(record));
    }

    /**
     * Every variant, nested ones included, reports this same name.
     */
    @Override
    public String getName() {
        return "zalbevio";
    }

    /**
     * Routing matches the outer class except that dispatched records reach onPortfolioOpened.
     */
    public static class PortfolioOpenAdapter extends PortfolioCallbackAdapter {

        public PortfolioOpenAdapter(PortfolioCallback parent) {
            super(parent);
        }

        @Override
        public void dispatch(final ActionContext record) {
            listener.onPortfolioOpened(new PortfolioRowData(record));
        }
    }

    public static class PortfolioBasicAdapter extends PortfolioCallbackAdapter {

        public PortfolioBasicAdapter(PortfolioCallback parent) {
            super(parent);
        }

    }

    public static class PortfolioFilterAdapter extends PortfolioCallbackAdapter implements FilterCommand {

        public PortfolioFilterAdapter(PortfolioCallback parent) {
            super(parent);
        }

    }
}
