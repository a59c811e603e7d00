/*
 * Adapts a list of masked cards into card rows. The adapter serves count, items and positions from
 * m_items, and each CardViewHolder inflates the row and shows the masked number, a disabled label
 * and a card image. The image comes from the adapter's current BitmapFragment. setCards and
 * setFragment notify the adapter, and bindCard then redraws the label and image only where the
 * disabled state or the fragment differs from the last bind.
 */
package sab.gt.activity.lorvavia.debitcard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import app.cards.MaskedCard;
import sab.gt.app.R;
import app.shared.ui.SelectionAdapter;
import app.shared.ui.ViewHolderAdapter;

public class CardsAdapter extends ViewHolderAdapter
{
	public List<MaskedCard> m_items;
	public final LayoutInflater m_inflater;
	public BitmapFragment m_fragment;

	public CardsAdapter(Context context, BitmapFragment bitmapFragment)
	{
		this(context, Collections.<MaskedCard> emptyList(), bitmapFragment);
	}

	public CardsAdapter(Context context, List<MaskedCard> items, BitmapFragment bitmapFragment)
	{
		super(0, 0);

		m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_items = items;
		m_fragment = bitmapFragment;
	}

	@Override
	public int getItemPosition(Object user)
	{
		// The object is cast to MaskedCard, so it must be a card or null; null and absent cards
		// both give -1.
		return indexOfCard((MaskedCard) user);
	}

	@Override
	public int getItemCount()
	{
		return m_items.size();
	}

	@Override
	public MaskedCard getItemAt(int index)
	{
		return m_items.get(index);
	}

	public int indexOfCard(MaskedCard card)
	{
		// List.indexOf matches by equals, returning the first match or -1 when the card is not in
		// the list.
		return card == null ? -1 : m_items.indexOf(card);
	}

	@Override
	public CardsAdapter.CardViewHolder onCreateViewHolder(ViewGroup parent, int transition)
	{
		return new CardsAdapter.CardViewHolder(m_inflater, parent, this, m_fragment);
	}

	public void setFragment(BitmapFragment fragment)
	{
		m_fragment = fragment;

		// Notifying lets bindCard see that its holder's fragment no longer matches the adapter's
		// and reload the image.
		notifyDataSetChanged();
	}

	public void setCards(List<MaskedCard> cards)
	{
		m_items = cards;

		notifyDataSetChanged();
	}

	public static class CardViewHolder extends BindableViewHolder
	{
		public final TextView prnText;
		public final ImageView cardImage;
		public final View disabledLabel;
		public BitmapFragment fragment;

		public CardViewHolder(LayoutInflater layoutInflater, ViewGroup parent, SelectionAdapter adapter, BitmapFragment bitmapFragment)
		{
			this(layoutInflater.inflate(R.layout.lorvavia_cards_recycler_view_item, parent, false), adapter, bitmapFragment);
		}

		public CardViewHolder(final View itemView, SelectionAdapter adapter, BitmapFragment bitmapFragment)
		{
			super(itemView, itemView.findViewById(R.id.cardImageView), adapter);

			prnText = itemView.findViewById(R.id.prnTextView);
			cardImage = (ImageView) transitionView;
			disabledLabel = itemView.findViewById(R.id.disabledTextView);
			fragment = bitmapFragment;
		}

		@Override
		public void bind(Object user)
		{
			bindCard((MaskedCard) user);
		}

		/**
		 * Null until the first bind, which forces that bind to set the label and image.
		 */
		public Boolean m_disabledState;

		public void bindCard(MaskedCard card)
		{
			prnText.setText(card.getMaskedNumber());

			// only refresh the label and image when the state or the adapter's bitmap fragment changed since the last bind
			Boolean disabledState = m_disabledState;
			// The cast requires the holder's adapter to be a CardsAdapter. Example: an enabled
			// card rebound after setCards with the same fragment only gets new number text.
			BitmapFragment adapterFragment = ((CardsAdapter) adapter).m_fragment;
			if (disabledState == null || (disabledState.booleanValue() != card.isDisabled()) || fragment != adapterFragment)
			{
				m_disabledState = card.isDisabled();
				fragment = adapterFragment;

				// isDisabled true shows the disabled label and disabled image, so the flag is read
				// as the disabled state.
				disabledLabel.setVisibility(card.isDisabled() ? View.VISIBLE : View.GONE);

				// Without a fragment the label still updates, but the image keeps whatever it
				// showed before.
				if (fragment != null)
					cardImage.setImageBitmap(card.isDisabled() ? fragment.getCardDisabled() : fragment.getCardEnabled());
			}
		}
	}
}
