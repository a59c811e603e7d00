/*
 * Passes the text of each log, err, debug and warning message through BaseUIUtil.buildSymbolList
 * before BaseLogger prefixes and logs it. err(Exception) is not overridden, so exception messages
 * reach the log unchanged.
 */
package utils;

import app.shared.util.BaseUIUtil;

public class UiLogger extends BaseLogger
{
    public UiLogger(final String s) {
        super(s);
    }
    
    @Override
    public void err(final String s) {
        // BaseLogger receives the converted text, so the prefix is added after the conversion.
        super.err(BaseUIUtil.buildSymbolList(s));
    }
    
    @Override
    public void err(final String s, final Throwable t) {
        super.err(BaseUIUtil.buildSymbolList(s), t);
    }
    
    @Override
    public void log(final String s) {
        super.log(BaseUIUtil.buildSymbolList(s));
    }
    
    @Override
    public void log(final String s, final boolean b) {
        super.log(BaseUIUtil.buildSymbolList(s), b);
    }
    
    @Override
    public void debug(final String s) {
        super.debug(BaseUIUtil.buildSymbolList(s));
    }
    
    @Override
    public void warning(final String s) {
        super.warning(BaseUIUtil.buildSymbolList(s));
    }
}
