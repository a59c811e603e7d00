/*
 * Presents a ScannerContent as a ScannerRecord whose page type is SCANNER. Only the name and code
 * come from the content, the code being the content's JSON rendered as text.
 */
package app.shared.fenlemex;

import fenlemex.ScannerRecord;

import app.rules.ScannerContent;

import java.util.Collections;
import java.util.List;

import sab.gt.shared.activity.quotes.QuotePageType;

public class ScannerRequestAdapter implements ScannerRecord {

    public final ScannerContent content;

    public ScannerRequestAdapter(ScannerContent content) {
        this.content = content;
    }

    /**
     * Id and label are always null and both setters ignore their input, so the adapter carries no
     * identity of its own.
     */
    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void setTitle(String title) {

    }

    @Override
    public void setSymbol(String symbol) {
    }

    @Override
    public QuotePageType getPageType() {
        return QuotePageType.SCANNER;
    }

    /**
     * Filters and items are always the immutable empty lists from Collections.emptyList, so
     * callers cannot add to them.
     */
    @Override
    public List getFilters() {
        return Collections.emptyList();
    }

    @Override
    public List getItems() {
        return Collections.emptyList();
    }

    @Override
    public String getName() {
        return content.getName();
    }

    @Override
    public String getCode() {
        return content.toJson().toString();
    }

    @Override
    public boolean isValid() {
        return false;
    }
}
