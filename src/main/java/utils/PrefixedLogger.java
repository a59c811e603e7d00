/*
 * Wraps another Logger and passes every message through BaseLogger.prefixed with a fixed prefix
 * before forwarding it. extLogEnabled, logAll and getErrorDetails are forwarded unchanged.
 */
package utils;

import text.Logger;

public class PrefixedLogger implements Logger
{
	public final Logger delegate;
	public final String prefix;

	public PrefixedLogger(Logger delegate, String prefix)
	{
		this.delegate = delegate;
		this.prefix = prefix;
	}

	public void err(String message, Throwable error)
	{
		this.delegate.err(BaseLogger.prefixed(message, this.prefix), error);
	}

	public void debug(String message)
	{
		this.delegate.debug(BaseLogger.prefixed(message, this.prefix));
	}

	public boolean extLogEnabled()
	{
		return delegate.extLogEnabled();
	}

	public String getErrorDetails(Throwable error)
	{
		return delegate.getErrorDetails(error);
	}

	public void log(String message)
	{
		this.delegate.log(BaseLogger.prefixed(message, this.prefix));
	}

	public boolean logAll()
	{
		return delegate.logAll();
	}

	public void err(String message)
	{
		this.delegate.err(BaseLogger.prefixed(message, this.prefix));
	}

	public void warning(String message)
	{
		this.delegate.warning(BaseLogger.prefixed(message, this.prefix));
	}

	public void log(String message, boolean flag)
	{
		this.delegate.log(BaseLogger.prefixed(message, this.prefix), flag);
	}

	/**
	 * Unlike err(String, Throwable), only the exception's message text is forwarded, so the
	 * delegate receives no Throwable and cannot log its stack trace.
	 */
	@Override public void err(Exception error)
	{
		this.delegate.err(BaseLogger.prefixed(error.getMessage(), this.prefix));
	}
}
