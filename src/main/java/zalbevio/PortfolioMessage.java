/*
 * Builds portfolio requests through static factories. Each factory creates an anonymous subclass
 * whose writeFields appends that request's own tagged fields, adds a one-letter KEY_FIELD value
 * that tells the request kinds apart, and calls prepare before returning. writeBody delegates to
 * writeFields, so the body is whatever the factory captured when it created the message. Statement
 * requests hand body writing to a PortfolioMessageParams, which decides field by field what to
 * leave out.
 */
package zalbevio;

import control.Control;
import app.flags.BitMask;
import fix.tag.FieldTags;
import utils.MessageUtils;
import fix.message.ApiMessage;
import app.notify2.CapabilityChange;
import app.notify2.CapabilitySet;

/**
 * Portfolio requests sent for a portfolio type
 */
public abstract class PortfolioMessage extends ApiMessage {

    /**
     * Every factory here calls this form with a null context; it forwards to the type-only
     * constructor.
     */
    public PortfolioMessage(ZalbeVioType supportedOperation, PortfolioContext context) {
        this(supportedOperation);
    }
    /**
     * Creates one instance for the given operation type.
     * @param supportedOperations - the type whose code identifies the message
     */
    public PortfolioMessage(final ZalbeVioType supportedOperations) {
        super(supportedOperations.code());
    }

    /** The request's own fields, written after the tagged ones. */
    public void writeFields(StringBuffer buffer) {
    }

    /**
     * Routes body writing to writeFields, so each factory's anonymous subclass overrides only that
     * one method.
     */
    @Override
    public void writeBody(StringBuffer out) {
        writeFields(out);
    }

    /** Readies the request for sending (ApiMessage.init: a request id unless it has one). */
    public void prepare() {
        init();
    }

    /**
     * creates a request for sorting
     */
    public static PortfolioMessage createSortedRequest(final ZalbeVioType type, final PortfolioSortOption sortKey, final boolean ascending, final boolean includeClosed) {
        // The body is the sort key followed by the ascending and include-closed flags; nameOf
        // turns a null sortKey into the default option's key.
        PortfolioMessage out = new PortfolioMessage(type, null) {
            @Override
            public void writeFields(StringBuffer buffer) {
                FieldTags.SORT_KEY.append(buffer, PortfolioSortOption.nameOf(sortKey));
                FieldTags.ASCENDING.append(buffer, ascending);
                FieldTags.INCLUDE_CLOSED.append(buffer, includeClosed);
            }
        };
        // In every factory, KEY_FIELD is added before prepare, so it is already present when init
        // runs.
        out.addField(FieldTags.KEY_FIELD.withValue("T"));
        out.prepare();
        return out;
    }

	/**
	 * Each non-null argument adds its fields and null ones are skipped. startsWith and forbidden
	 * both use SYMBOL_COLUMN, marked by SEARCH_TYPE 1 and 0, so with both set the body holds two
	 * pairs, startsWith first. sortKey goes out under the EXCHANGE tag.
	 */
	public static PortfolioMessage createFilterRequest(final ZalbeVioType type, final String startsWith,
													   final String forbidden, final String sortKey) {
		final PortfolioMessage out = new PortfolioMessage(type, null) {
			@Override
			public void writeFields(final StringBuffer buffer) {
				if (sortKey != null)
					FieldTags.EXCHANGE.append(buffer, sortKey);
				if (startsWith != null) {
					FieldTags.SYMBOL_COLUMN.append(buffer, startsWith);
					FieldTags.SEARCH_TYPE.appendInt(buffer, 1);
				}
				if (forbidden != null) {
					FieldTags.SYMBOL_COLUMN.append(buffer, forbidden);
					FieldTags.SEARCH_TYPE.appendInt(buffer, 0);
				}
			}
		};
		out.addField(FieldTags.KEY_FIELD.withValue("E"));
		out.prepare();
		return out;
	}

	/**
     * creates a request for a page with sorting
     */
    public static PortfolioMessage createPageRequest(final ZalbeVioType type, final int page, final PortfolioSortOption sortKey,
                                                     final boolean ascending, final boolean includeClosed) {
        // Same as the sort request, but with the page number written first under ROW_INDEX.
        PortfolioMessage out = new PortfolioMessage(type, null) {
            @Override
            public void writeFields(StringBuffer buffer) {
                FieldTags.ROW_INDEX.appendInt(buffer, page);
                FieldTags.SORT_KEY.append(buffer, PortfolioSortOption.nameOf(sortKey));
                FieldTags.ASCENDING.append(buffer, ascending);
                FieldTags.INCLUDE_CLOSED.append(buffer, includeClosed);
            }
        };
        out.addField(FieldTags.KEY_FIELD.withValue("F"));
        out.prepare();
        return out;
    }

    /**
     * Packs the arguments into a PortfolioMessageParams and adds the routing fields. KEY_FIELD is
     * U when mask equals BitMask.MINUS_TWO and S otherwise.
     */
    public static PortfolioMessage createStatementRequest(final ZalbeVioType type, final String symbol, final BitMask mask, final int pos,
                                                          final int rowLimit, final String exchange, final PortfolioSortOption sortKey,
                                                          final Boolean ascending, final Boolean includeClosed, final Integer startRow,
                                                          final Integer rowCount, String account, String model, String profile, Integer rank,
                                                          final Boolean comboPosition, String label) {
        // The anonymous subclass captures this params object, so its routing fields must be set
        // before the message body is written.
        final PortfolioMessageParams params = new PortfolioMessageParams(symbol, mask, pos, rowLimit, exchange, sortKey, ascending, includeClosed, startRow, rowCount, comboPosition, label);

		params.setRoutingFields(account, model, profile, rank);

		final PortfolioMessage stream = new PortfolioMessage(type, null) {
            @Override
            public void writeFields(StringBuffer buffer) {
            	params.writeTo(buffer);
            }
        }; 

        if (BitMask.MINUS_TWO.equals(mask)) {
            stream.addField(FieldTags.KEY_FIELD.withValue("U"));
        } else {
            stream.addField(FieldTags.KEY_FIELD.withValue("S"));
        }

        stream.prepare();
		// The summary flag is added after prepare, and only when the cache manager reports a
		// summary request at creation time.
		if (Control.getInstance().getCacheManager().isSummaryRequested()) {
        	stream.addField(FieldTags.SUMMARY_FLAG.withValue(true));
        }

        return stream;
    }

    /**
     * The body is the page under ROW_INDEX and the contract id under CONTRACT_KEY.
     */
    public static PortfolioMessage createPositionRequest(final ZalbeVioType type, final int page, final String contractId) {
        PortfolioMessage out = new PortfolioMessage(type, null) {
            @Override
            public void writeFields(StringBuffer buffer) {
                FieldTags.ROW_INDEX.appendInt(buffer, page);
                FieldTags.CONTRACT_KEY.append(buffer, contractId);
            }
        };
        out.addField(FieldTags.KEY_FIELD.withValue("J"));
        out.prepare();
        return out;
    }

    /**
     * The body is the symbol under SYMBOL_COLUMN and the name under NAME_FIELD.
     */
    public static PortfolioMessage createNamedRequest(final ZalbeVioType type, final String symbol, final String name) {
        PortfolioMessage out = new PortfolioMessage(type, null) {
            @Override
            public void writeFields(StringBuffer buffer) {
                FieldTags.SYMBOL_COLUMN.append(buffer, symbol);
                FieldTags.NAME_FIELD.append(buffer, name);
            }
        };
        out.addField(FieldTags.KEY_FIELD.withValue("V"));
        out.prepare();
        return out;
    }

    public static PortfolioMessage createViewportMoveRequest(final ZalbeVioType type,
            final int viewportPosition) {
        // The global pause only triggers a warning; the request is still built and returned.
        if (Control.isGlobalPaused()) {
            MessageUtils.logWarning("ZalbeVioMessage createViewportMoveRequest() viewportPosition=" + viewportPosition);
        }
        final PortfolioMessage out = new PortfolioMessage(type, null) {
            @Override
            public void writeFields(final StringBuffer buffer) {
                FieldTags.ROW_INDEX.appendInt(buffer, viewportPosition);
            }
        };
        out.addField(FieldTags.KEY_FIELD.withValue("M"));
        out.prepare();
        return out;
    }
    
	/**
	 * Parameters of a statement request, written into the message body
	 */
	public static class PortfolioMessageParams {
		
		public final String symbol;
	    public final BitMask securityType;
	    public final int count, index;
	    public final String exchange, sortKey;
	    public final Boolean ascending, includeClosed;
	    public final int rowCount, startRow;
	    public final Boolean comboPosition;
		public final String label;
		
		/**
		 * Routing fields stay null until setRoutingFields. writeTo reads them at write time, so
		 * later changes show up in the body.
		 */
		public String account, model, profile;
		public Integer rank;

		/**
		 * Forwards to the twelve-argument constructor below.
		 */
		public PortfolioMessageParams(String symbol, BitMask securityType, int count,
					int index, String exchange, PortfolioSortOption sortKey,
					Boolean ascending, Boolean includeClosed, Integer startRow, Integer rowCount,
					Boolean comboPosition, String label, PortfolioExtras extras) {
			this(symbol, securityType, count, index, exchange, sortKey, ascending, includeClosed, startRow, rowCount,
					comboPosition, label);
		}

		public PortfolioMessageParams(String symbol, BitMask securityType, int count,
					int index, String exchange, PortfolioSortOption sortKey,
					Boolean ascending, Boolean includeClosed, Integer startRow, Integer rowCount,
					Boolean comboPosition, String label) {
			this.symbol = symbol;
			this.securityType = securityType;
			this.count = count;
			this.index = index;
			this.exchange = exchange;
			// A null sort option becomes the default option's key, resolved at construction, so
			// the stored sortKey is never null.
			this.sortKey = sortKey != null ? sortKey.getKey() : PortfolioSortOption.getDefault().getKey();
			this.ascending = ascending;
			this.includeClosed = includeClosed;
			// A null start row or row count becomes -1, which writeTo reads as absent. Example:
			// startRow 0 with rowCount null stores -1 for the count, and neither START_ROW nor
			// ROW_COUNT is written.
			this.startRow = startRow == null ? -1 : startRow;
			this.rowCount = rowCount == null ? -1 : rowCount;		
			this.comboPosition = comboPosition;
			this.label = label;
		}

		/**
		 * Writes the symbol first. Each optional field follows only when it passes its check: the
		 * security type when BitMask.isValid, the count when positive, the index when zero or
		 * more.
		 */
		public void writeTo(StringBuffer out) {
			FieldTags.SYMBOL.withValue(symbol).appendTo(out);

	        if (BitMask.isValid(securityType)) {
	            FieldTags.BITMASK.append(out, BitMask.toBase64(securityType));
	        }

	        if (count > 0) {
	            FieldTags.COUNT.appendInt(out, count);
	        }

	        if (index >= 0) {
	            FieldTags.ROW_INDEX.appendInt(out, index);
	        }

	        FieldTags.EXCHANGE_CODE.append(out, exchange);

	        // sortKey is never null after construction, so the three sort fields go out together
	        // exactly when ascending and includeClosed are both non-null.
	        if (sortKey != null && ascending != null && includeClosed != null) {
	            FieldTags.SORT_KEY.append(out, sortKey);
	            FieldTags.ASCENDING.append(out, ascending);
	            FieldTags.INCLUDE_CLOSED.append(out, includeClosed);
	        }

	        // Both values must be zero or more, so a missing one drops the pair.
	        if (startRow >= 0 && rowCount >= 0) {
	            FieldTags.START_ROW.appendInt(out, startRow);
	            FieldTags.ROW_COUNT.appendInt(out, rowCount);
	        }

			FieldTags.ACCOUNT.append(out, account);
			FieldTags.MODEL.append(out, model);
			
			// The profile is written under the EXCHANGE tag, and only when non-null; the same null
			// check applies to rank.
			if (profile != null) {
				FieldTags.EXCHANGE.append(out, profile);
			}
			
			if (rank != null) {
				FieldTags.RANK_LIMIT.appendInt(out, rank);
			}

			// Combo position is sent only when it is given and the cache manager has not disabled
			// it. It goes out as a serialized capability set holding one boolean under combopos.
			if (comboPosition != null && !Control.getInstance().getCacheManager().isComboPositionDisabled()) {
	            CapabilitySet capabilities = new CapabilitySet();
	            capabilities.putBoolean("combopos", comboPosition);
	            FieldTags.COMBO_POSITION.append(out, CapabilityChange.serializeCapabilities(capabilities));
	        }

	        FieldTags.LABEL.append(out, label);
			
		}

		/**
		 * Changes this params object in place; call it before the owning message writes its body.
		 */
		public void setRoutingFields(String account, String model, String profile, Integer rank) {
			this.account = account;
			this.model = model;
			this.profile = profile;
			this.rank = rank;
		}
		
		
	}
	

   
	
}
