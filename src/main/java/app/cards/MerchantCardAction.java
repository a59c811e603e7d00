/*
 * Card action model that adds stored debit cards and a merchant list on top of the requests
 * inherited from CardAction. The merchant list is loaded lazily from the client and cached until
 * an approved merchant update clears it. Update results follow the same pending-and-replay rule as
 * the inherited results, but are kept in a plain field. Listeners must implement
 * MerchantCardListener, because setListener casts to it. buildCards turns the stored card entries
 * into MaskedCard objects and repeats a single stored card into 30 entries when simulateMultiple
 * is set.
 */
package app.cards;

import AlvoVik.LorvaViaClient;
import AlvoVik.IPlatformAccessor;

import app.lorvavia.LorvaViaModel;
import app.lorvavia.ModelRegistry;

import lorvavia.impl.DebitCardEntry;
import lorvavia.impl.DebitCardMerchant;

import text.AppLog;

import java.util.ArrayList;

public class MerchantCardAction extends CardAction {

	public static String cardCode = LorvaViaModel.registerId("CRD");
	public static boolean simulateMultiple = false;

	/**
	 * Latest update result not yet delivered to a listener; each new result overwrites it, and
	 * delivery sets it to null.
	 */
	private UpdateMerchantsAction.UpdateMerchantsResult pendingUpdate;
	/**
	 * Cache for getMerchants; null means the list must be loaded again.
	 */
	private ArrayList<MerchantInfo> merchants;

	public interface MerchantCardListener extends CardAction.CardActionListener {
		public void onMerchantsUpdated(UpdateMerchantsAction.UpdateMerchantsResult result);
	}

	public MerchantCardAction(ModelRegistry registry, String uuid) {
		super(registry, uuid);
	}

	/** @return the stored debit cards */
	public MaskedCard[] getCards() {
		return buildCards(getAccessor());
	}

	/**
	 * Loads once and caches the list: primary merchants come first, then the rest, each group
	 * keeping the client's order. Example: [A, B(primary), C] becomes [B, A, C]. A null reply is
	 * cached as an empty list and is not retried until an approved update clears the cache.
	 */
	public ArrayList<MerchantInfo> getMerchants() {
		MerchantInfo merchantInfo;
		if (merchants == null) {
			// This local list shadows the field, so the cache is reached only through
			// this.merchants inside the block.
			ArrayList<DebitCardMerchant> merchants = getKeyApi().getStoredDebitCardMerchants(AppLog.isExtLogEnabled(), getAccessor());

			if (merchants != null) {
				this.merchants = new ArrayList<MerchantInfo>(merchants.size());

				for (int i = 0; i < merchants.size(); i++) {
					DebitCardMerchant d = merchants.get(i);
					if (d.primary) {
						merchantInfo = new MerchantInfo(d);
						this.merchants.add(merchantInfo);
					}
				}
				for (int i = 0; i < merchants.size(); i++) {
					DebitCardMerchant d = merchants.get(i);
					if (!d.primary) {
						merchantInfo = new MerchantInfo(d);
						this.merchants.add(merchantInfo);
					}
				}
			} else {
				this.merchants = new ArrayList<MerchantInfo>(0);
			}
		}
		return merchants;
	}

	private void notifyUpdateMerchantsResult() {
		// The cast relies on the listener having been set through setListenerAndNotify or the
		// override below; a present listener is called even when no update is pending and then
		// receives null.
		MerchantCardListener l = (MerchantCardListener) getListener();
		if (l != null) {
			l.onMerchantsUpdated(pendingUpdate);
			pendingUpdate = null;
		} else if (pendingUpdate != null) {
			// A warning is always logged.
			logger.warn("notifyUpdateMerchantsResult notification is" +
				" skipped due to missing listener" + getModelState());
		}
	}

	public void setListenerAndNotify(final MerchantCardListener listener) {
		// Calls CardAction's setListener directly, which replays the inherited results without
		// re-entering the override below.
		super.setListener(listener);
		if (listener != null)
			notifyUpdateMerchantsResult();
	}

	@Override
	public void setListener(final CardAction.CardActionListener listener) {
		// A listener that is not a MerchantCardListener throws ClassCastException here; null
		// passes the cast and simply detaches.
		setListenerAndNotify((MerchantCardListener) listener);
	}

	public void updateMerchants() {
		startModelTransaction();
		UpdateMerchantsAction pendingAction = new UpdateMerchantsAction(getKeyApi(), getModelName(),
				 new UpdateMerchantsAction.UpdateMerchantsListener() {

			@Override
			public void onResult(UpdateMerchantsAction.UpdateMerchantsResult result) {
				pendingUpdate = result;
				// An approved update drops the cached list so that the next getMerchants reloads
				// it from the client.
				if (pendingUpdate.getApproved()) {
					merchants = null;
				}
				notifyUpdateMerchantsResult();
			}

		});
		pendingAction.start();
	}

	public static MaskedCard[] buildCards(IPlatformAccessor accessor) {
		MaskedCard cards[];
		ArrayList<DebitCardEntry> storedCards = LorvaViaClient.getStoredDebitCards(AppLog.isExtLogEnabled(), accessor);

		if (storedCards != null) {

			// Only a single stored card is expanded: entry 0 wraps the real card, and entries 1 to
			// 29 are new cards whose number is the original plus "@" and the index, each copying
			// the original's flag.
			if ((storedCards.size() == 1) && simulateMultiple) {
				int TOTAL_CARDS = 30;
				MaskedCard card = new MaskedCard(storedCards.get(0));
				cards = new MaskedCard[TOTAL_CARDS];
				cards[0] = card;
				for (int i = 1; i < TOTAL_CARDS; i++) {
					String n = card.getNumber() + '@' + i;
					boolean e = card.isDisabled();
					cards[i] = new MaskedCard(n, e);
				}
			} else {
				cards = new MaskedCard[storedCards.size()];
				for (int i = 0; i < cards.length; i++) {
					cards[i] = new MaskedCard(storedCards.get(i));
				}
			}

		} else {
			// A null reply yields an empty array, never null.
			cards = new MaskedCard[0];
		}
		return cards;
	}

	@Override
	public String getModelName() {
		return cardCode;
	}

}
