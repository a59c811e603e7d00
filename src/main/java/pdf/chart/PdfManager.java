/*
 * Acts as the single hub between the app.pdf session and the PDF screens. Request methods record
 * the caller's PdfResultHandler and reset cached state, then call the session. The session calls
 * back through PdfListener, and each callback is posted to this object's Handler, where the reply
 * is cached and the current handler is notified by key if it handles that key. Only one listener
 * is held, and each request replaces it. In demo mode, a contract request waits for login, and
 * resumePending resubmits it.
 */
package pdf.chart;

import android.os.Handler;

import fix.message.ActionContext;
import app.client.Client;
import app.client.SubscriptionManager;
import com.connection.connect.Environment2;
import control.Control;
import login.UserCredentials;
import pdf.PdfChartUserChanges;
import pdf.PdfProbabilityBasis;
import app.pdf.PdfContractChangeReply;
import app.pdf.PdfExpiry;
import app.pdf.PdfListener;
import app.pdf.PdfMarketData;
import app.pdf.PdfPerformanceDetailsReply;
import app.pdf.PdfRiskReply;
import app.pdf.PdfScannerType;
import app.pdf.PdfStrategiesReply;
import app.pdf.PdfStrategyDetailsReply;
import utils.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PdfManager implements PdfListener {

    /**
     * Raw list of PdfExpiry; it is null after reset until the next contract change arrives.
     */
    private List items = new ArrayList();
    private String contractId;
    private PdfMarketData strategy;
    private PdfRiskReply contract;
    private PdfPerformanceDetailsReply portfolio;
    
    /**
     * Set from the contract reply's isStock and combined with mapChanged in requestProbability.
     */
    private boolean changed;
    private String selectedName;
    /**
     * Bound to the Looper of the thread that constructs the manager, where all cached replies are
     * written and listeners run.
     */
    private final Handler handler = new Handler();
    private PdfStrategiesReply chartData;
    private boolean loading;
    /**
     * Volatile because request methods write it while posted callbacks read it.
     */
    private volatile PdfResultHandler listener;
    private static PdfManager instance;
	private String pendingContractId;
    
    public static PdfManager getInstance() {
        // Null until ensureInstance has run.
        return instance;
    }

	public static void ensureInstance() {
		if (instance == null) {
			instance = new PdfManager();
		}
	}
	
	public static Control getAppController() {
		return Control.getInstance();
	}
    
	/** The PDF request session (app.pdf.PdfManager: sends the requests, parses the replies into this listener). */
	public static app.pdf.PdfManager getSession() {
		return getAppController().getCounters();
	}
	
	public PdfManager() {
		// Registers this object as the session's only reply listener.
		getSession().setListener(this);
	}
    public PdfRiskReply getContract() {
        return contract;
    }

    private void notifyEventImpl(String eventKey) {
		// The local copy keeps the null check and the call on the same handler even if setListener
		// runs in between.
		final PdfResultHandler resultHandler = listener;
        if (resultHandler != null) {
			if(resultHandler.handlesKey(eventKey)) {
		        resultHandler.onLoaded(eventKey);
			}
        }
    }
	/**
	 * Resume pending PDF requests
	 */
	public void resumePending() {
		// Flags the chart subscription to refresh, then resubmits a contract request that was
		// delayed for login.
		final PdfChartSubscription subscription = 
			(PdfChartSubscription) SubscriptionManager.getSubscription(
							SubscriptionManager.pdfChartKey);
		if(subscription != null) {
			subscription.refreshFlags(); 
		}
		final String cid = pendingContractId;
		if(cid != null) {
			// Cleared before resubmitting; if login is still incomplete, requestContract stores
			// the id again.
			pendingContractId = null; 
			// Resubmit the request
			MessageUtils.logWithFlag(
							"Delayed PDF contract request start:"+cid, 
							true);
			requestContract(cid);
		}
	}

    public PdfPerformanceDetailsReply getPortfolio() {
        return portfolio;
    }

    public void applyChanges(PdfChartUserChanges changes, 
					PdfResultHandler listener) {
		this.listener = listener;
		loading = true;
		// A reset drops the cached strategy, so hasUnsavedPdf reports false until new market data
		// arrives.
		if(changes.isReset()) {
			strategy = null;
		}
		getSession().requestChart(changes);
	}

	public void requestContractWithListener(String instrumentId, 
					PdfResultHandler listener) {
		this.listener = listener;
		requestContract(instrumentId);
	}
	
    
    private void requestContract(String instrumentId) {
		// In demo mode without an SSO login or a connection, starts the default login when no
		// login data exists, stores the id and returns; resumePending retries later.
		if (Control.isDemoMode()) {
			if(!Client.getInstance().isSsoLogin() || 
					!getAppController().isConnected()) {
				if(!Client.getInstance().hasLoginData()) {
					Client.getInstance().login(UserCredentials.DEFAULT,
							Environment2.PROB_LAB);
				}
				pendingContractId = instrumentId;
				MessageUtils.logWithFlag("Delaying PDF contract request till login done:"+instrumentId, true);
				return;
			}
		}
    	// Wipes the expiries, selection and strategy of the previous contract before the new id is
    	// recorded.
    	clearRequest();
	    contractId = instrumentId;
		pendingContractId = null;
		getSession().requestUnderlying(instrumentId);
    }
    
    public void requestPdf(PdfResultHandler listener, String expiry, boolean reset) {
        this.listener = listener;
		selectedName = expiry;
		strategy = null;
		loading = true;
        getSession().requestMarketData(selectedName, reset);
        // Posts an immediate price-change notification, so the listener updates with the strategy
        // cleared before the reply comes.
        handler.post(new Runnable() {
			@Override 
			public void run() {
				notifyEventImpl(PdfResultHandler.KEY_PRICE_CHANGE);
			}
		});
    }

    public void requestRates(String instrument, PdfScannerType scanner, PdfResultHandler listener) {
        this.listener = listener;
        List instruments = new ArrayList();
        instruments.add(instrument);
        getSession().requestScan(instruments, scanner, selectedName);
    }
    

	public void requestProbability(PdfResultHandler listener, boolean isUpdate, int pdfMode, boolean mapChanged, PdfScannerType pdfScanner) {
        this.listener = listener;
		chartData = null;
		// & evaluates both flags; the session is told the map changed only when the contract is a
		// stock and mapChanged is true.
		getSession().requestStrategies(isUpdate, pdfMode, PdfProbabilityBasis.MyForecast, changed & mapChanged, pdfScanner);
	}
	
	public void clearRequest() {
		reset(false);
	}

    public void reset(boolean clearUnderlying) {
        contractId = null;
        // Set to null rather than emptied, so getItems callers must handle null.
        items = null;
		selectedName = null;
		clearStrategy();
        if(clearUnderlying) {
			// Only a full reset clears the session's data; clearRequest keeps it.
			getSession().clear();
        }
    }
    
    public void clearStrategy() {
    	strategy = null;
    	chartData = null;
    }

    public PdfStrategiesReply getChartData() {
        return chartData;
    }

	public String getContractId() {
		return contractId;
	}

	/**
	 * Completely release the infrastructure
	 */
	public void release() {
		getSession().resetUnderlying();
		clearRequest();
		listener = null;
	}

	public void setListener(PdfResultHandler listener) {
		this.listener = listener;
	}
	
	public PdfMarketData getStrategy() {
		return strategy;
	}

	public List getItems() {
		return items;
	}
	
	public String getSelectedName() {
		return selectedName;
	}

	public boolean isLoading() {
		return loading;
	}

	@Override
	public void onMarketData(final PdfMarketData reply) {
        // loading is cleared on the callback thread, while the strategy is stored later on the
        // handler thread.
        loading = false;
        handler.post(new Runnable() {
            public void run() {
            	strategy = reply;
                notifyEventImpl(PdfResultHandler.KEY_PRICE_CHANGE);
            }
        });
	}

	@Override
	public void onContractChange(final PdfContractChangeReply contractChangeReply) {
		handler.post(new Runnable() {
	        public void run() {
	            // Arrays.asList gives a fixed-size list; if several expiries are marked default,
	            // the last one becomes selectedName.
	            items = Arrays.asList(contractChangeReply.getExpries());
				contractId = contractChangeReply.getSymbol();
				changed = contractChangeReply.isStock();
				// The previous risk reply is dropped because it belonged to the earlier contract.
				contract = null;
				for(int i = 0, e = items.size(); i < e; i++) {
					PdfExpiry expiry = (PdfExpiry) items.get(i);
					if(expiry.isDefaultExpiry()) {
						selectedName = expiry.getExpiry();
					}
				}
	            notifyEventImpl(PdfResultHandler.KEY_USER_PORTFOLIO);
	        }
	    });
	}

	@Override
	public void onRiskReply(final PdfRiskReply riskReply) {
		handler.post(new Runnable() {
	        public void run() {
				contract = riskReply;
				// riskCommand is the same key as PdfResultHandler.KEY_CONTRACT.
				notifyEventImpl(PdfRiskReply.riskCommand);
			}
		});
	}

	@Override
	public void onDetails(PdfStrategyDetailsReply strategyDetailsReply) {
		// The details reply is not cached; listeners are only notified.
		handler.post(new Runnable() {
	        public void run() {
				notifyEventImpl(PdfStrategyDetailsReply.TYPE);
			}
		});
	}

	@Override
	public void onStrategies(final PdfStrategiesReply pdfStrategiesReply) {
		handler.post(new Runnable() {
	        public void run() {
	            chartData = pdfStrategiesReply;
				notifyEventImpl(PdfStrategiesReply.strategiesCommand);
			}
		});
	}

	@Override
	public void onError(final String command, final String errorId, 
					final Integer errorType, final boolean errorWarning, 
					final ActionContext context) {
		handler.post(new Runnable() {
	        public void run() {
	        	// Errors reach the current listener whatever keys it handles.
	        	PdfResultHandler resultHandler = listener;
				if(resultHandler != null) {
					resultHandler.onError(command, errorId, errorType, errorWarning, context);
				}
			}
		});
	}

	@Override
	public void onPerformance(final PdfPerformanceDetailsReply performanceDetailsReply) {
		handler.post(new Runnable() {
	        public void run() {
	            portfolio = performanceDetailsReply;
				notifyEventImpl(PdfResultHandler.KEY_PORTFOLIO);
			}
		});
	}
}
