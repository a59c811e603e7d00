package app.pdf;

import app.command.ApiRequest;
import app.command.CommandFlags;
import fix.message.ActionContext;

/**
 * The Class PdfMessageHandler.used by pdfmanager to handle replies from api.
 */
public class PdfMessageHandler extends ApiRequest implements CommandFlags {
    /** The m_manager. */
    public final PdfManager m_manager;

    /**
     * Instantiates a new PDF message handler.
     * 
     * @param manager the manager
     */
    public PdfMessageHandler(final PdfManager manager) {
        // Every callback is forwarded to the manager, which owns all state and listener
        // notification.
        m_manager = manager;
    }

    /**
     * Checks if is pDF command.
     * 
     * @param commandCode the command code
     * 
     * @return true, if is pDF command
     */
    public static boolean isPdfCommand(final String commandCode) {
        return PdfManager.isPdfMessage(commandCode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void failWithMessage(final String message) {
        // No context is available here, so the error is routed with null type and null context.
        m_manager.dispatch(message, null, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFailure(final String error, final ActionContext context) {
        // Tag 35 of the context is used as the reply's message type when routing the failure.
        m_manager.dispatch(error, context.getString(35), context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispatch(final ActionContext message) {
        // The route is chosen by the message's own tag 35, not by the request that was sent.
        m_manager.dispatchById(message);
    }
}
