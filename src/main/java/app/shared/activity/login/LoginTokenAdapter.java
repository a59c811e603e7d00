/*
 * A RecyclerView adapter over a raw list of EncryptedToken items, built on SelectionAdapter's
 * selection handling. Each row inflates the given layout, and binding marks the row's selected
 * state and then shows the token's display name. Lookups by item use equals on the list, so
 * positions follow list order.
 */
package app.shared.activity.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.shared.ui.SelectionAdapter;
import app.auth.EncryptedToken;
import res.LayoutIds;
import res.ViewIds;

import java.util.ArrayList;

public class LoginTokenAdapter extends SelectionAdapter {
    public final LayoutInflater inflater;
    public final ArrayList tokens;
    public final int layoutResId;

    public LoginTokenAdapter(ArrayList userList, Context context) {
        this(userList, context, LayoutIds.login_token_item);
    }

    public LoginTokenAdapter(ArrayList userList, Context context, int layoutResId) {
    	super(0, 0);
    	// A null list becomes an empty list. Any other list is kept as given, so the caller's
    	// later changes show through.
    	this.tokens = userList == null ? new ArrayList(0) : userList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
    }

    @Override
    public int getItemPosition(Object item) {
        // Items must be EncryptedToken; any other type fails the cast.
        return indexOfToken((EncryptedToken) item);
    }

    @Override
    public EncryptedToken getItemAt(int pos) {
        return (EncryptedToken) tokens.get(pos);
    }

    @Override
    public int getItemCount() {
    	return tokens.size();
    }

    /**
     * A linear equals scan that returns the first match, or -1 when the token is absent.
     */
    public int indexOfToken(EncryptedToken token) {
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).equals(token)) {
                return i;
            }
        }
        return -1;
    }

    public void bindTokenView(TokenViewHolder holder, int position) {
        // The selected state is bound first, then the row's title text.
        super.bindSelectedState(holder, position);
        holder.titleView.setText(((EncryptedToken) tokens.get(position)).getDisplayName());
    }

	@Override
	public TokenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View usernameView = inflater.inflate(layoutResId, parent, false);
		return new TokenViewHolder(usernameView, this);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		TokenViewHolder itemHolder = (TokenViewHolder) holder;
		bindTokenView(itemHolder, position);
	}

	public static class TokenViewHolder extends SelectionAdapter.SelectionViewHolder {
		public final TextView titleView;
		public final ImageView iconView;

    	public TokenViewHolder(View itemView, SelectionAdapter adapter) {
    		super(itemView, adapter);
        	titleView = itemView.findViewById(ViewIds.item_title);
        	// The icon view is never looked up, so it is always null.
        	iconView = null;
		}

	}
	
}
