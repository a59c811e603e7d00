package app.pdf;

import app.command.CommandHandler;
import app.command.NamedCommand;
import fix.message.ApiMessage;

public abstract class PdfRequest extends ApiMessage implements NamedCommand, CommandHandler {
    /** The command type key. */
    public static String commandTypeKey = "PDF_COMMAND_TYPE"; //$NON-NLS-1$

    /**
     * Instantiates a new pdf request.
     *
     * @param commandCode the command code
     */
    public PdfRequest(final String commandCode) {
        // The command code is passed up before initialize() runs, so subclasses can rely on the
        // base message being set up.
        super(commandCode);
        initialize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // All PDF requests share this single name, so a command lookup by name cannot tell one PDF
        // request type from another.
        return commandTypeKey;
    }
}
