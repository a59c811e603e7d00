package app.activity.navmenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.activity.base.BaseActivity;
import app.shared.ui.SelectionAdapter;
import sab.gt.activity.lorvavia.debitcard.BitmapFragment;
import sab.gt.app.R;

/**
 * The rows of the navigation drawer. Expandable rows show their children when tapped; rows that
 * lead to a screen go to the {@link NavMenuListener}, the other typed rows to the click listener of
 * the menu ({@link AbstractNavMenu#onItemClick}).
 */
public class NavMenuItemsAdapter extends SelectionAdapter<NavMenuItem> {

    /** What the rows of the drawer ask the menu to do. */
    public interface NavMenuListener {
        void onTwoFactorAction(MenuItemTwoFactorHolder.Action action);

        void onItemSelected(Object item);

        void openUrl(String url);

        void onAccountMetricsClick();
    }

    public final BaseActivity activity;
    public final AbstractNavMenu navMenu;
    private final List<NavMenuItem> m_topItems = new ArrayList<>();
    private final List<NavMenuItem> m_rows = new ArrayList<>();
    private final Set<NavMenuItem> m_expanded = new HashSet<>();
    private NavMenuListener m_listener;

    /** The row animation in progress; AnimationEndListener resets it before the row is rebound. */
    public final RowAnimation animationHelper = new RowAnimation();

    public NavMenuItemsAdapter(BaseActivity activity, AbstractNavMenu navMenu) {
        this.activity = activity;
        this.navMenu = navMenu;
    }

    /** Which row animates and its animator; a bound row at rest has no entry here. */
    public static final class RowAnimation {
        private NavMenuItem m_item;
        private android.animation.Animator m_animator;

        public void start(NavMenuItem item, android.animation.Animator animator) {
            reset();
            m_item = item;
            m_animator = animator;
            animator.start();
        }

        public boolean isAnimating(NavMenuItem item) {
            return m_item != null && m_item == item;
        }

        public void reset() {
            m_item = null;
            m_animator = null;
        }
    }

    /**
     * The debit card images (retained, headless): the one the activity holds under the "bitmap" tag, else a new one
     * added there, as LorvaViaCardPreAuthController keeps it; null while the activity's state is saved.
     */
    public BitmapFragment crateBitmapFragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        BitmapFragment fragment = (BitmapFragment) manager.findFragmentByTag("bitmap");
        if (fragment == null && !manager.isStateSaved()) {
            fragment = new BitmapFragment();
            fragment.setRetainInstance(true);
            manager.beginTransaction().add(fragment, "bitmap").commitNow();
        }
        return fragment;
    }

    /** The descriptor (title, icon, target) behind a row, if it has one. */
    public static NavMenuItemDescriptor descriptorOf(NavMenuItem item) {
        if (item instanceof NavMenuSection) {
            return ((NavMenuSection) item).getDescriptor();
        }
        if (item instanceof BaseMenuItem) {
            return ((BaseMenuItem) item).getItem();
        }
        return null;
    }

    public void setNavMenuListener(NavMenuListener listener) {
        m_listener = listener;
    }

    public void setItems(List items) {
        m_topItems.clear();
        if (items != null) {
            for (Object item : items) {
                m_topItems.add((NavMenuItem) item);
            }
        }
        m_expanded.retainAll(m_topItems);
        rebuildRows();
    }

    private void rebuildRows() {
        m_rows.clear();
        for (NavMenuItem item : m_topItems) {
            m_rows.add(item);
            if (m_expanded.contains(item)) {
                for (Object child : item.getChildren()) {
                    m_rows.add((NavMenuItem) child);
                }
            }
        }
        clearSelectionMaps();
        notifyDataSetChanged();
    }

    public int indexOfItem(NavMenuItem item) {
        int index = m_rows.indexOf(item);
        return index >= 0 ? index : RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemPosition(NavMenuItem item) {
        return indexOfItem(item);
    }

    @Override
    public NavMenuItem getItemAt(int position) {
        return m_rows.get(position);
    }

    @Override
    public int getItemCount() {
        return m_rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return m_rows.get(position).getType().getValue();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BasicItemHolder(LayoutInflater.from(parent.getContext()), parent, this, R.layout.nav_menu_item_basic_impact);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BasicItemHolder) {
            ((BasicItemHolder) holder).bindValue(m_rows.get(position));
        }
        if (holder instanceof SelectionViewHolder) {
            bindSelectedState((SelectionViewHolder) holder, position);
        }
    }

    /** Expandable rows open or close; rows with a screen behind them go to the menu listener. */
    @Override
    public void onItemToggled(int position, NavMenuItem item) {
        if (item.getChildCount() > 0 && item.getType() == NavMenuItem.Type.EXPANDABLE) {
            if (!m_expanded.remove(item)) {
                m_expanded.add(item);
            }
            rebuildRows();
            return;
        }
        switch (item.getType()) {
            case BASIC_TWS:
            case EXPANDED:
            case EXPANDED_ACCOUNT:
            case EXPANDED_TRANSFERS:
            case EXPANDED_RESEARCH:
            case EXPANDED_HELP:
            case EXPANDED_TRADE:
            case FRIEND_REFERRAL:
            case IMPACT_FRIEND_REFERRAL:
            case PENDING_TASKS_OPEN_URL:
            case PENDING_TASKS_OPEN_URL_IMPACT:
            case ACCOUNT_MENU_GENERAL_ITEM: {
                NavMenuItemDescriptor descriptor = descriptorOf(item);
                if (descriptor != null && m_listener != null) {
                    m_listener.onItemSelected(descriptor);
                }
                break;
            }
            case IMPACT_ACCOUNT_SUMMARY:
            case ACCOUNT_SUMMARY:
                if (m_listener != null) {
                    m_listener.onAccountMetricsClick();
                }
                break;
            default:
                break;
        }
    }

    /** Shows a link row (caption and icon of its descriptor) once its link is known. */
    public void bindIconRow(ViewGroup container, ImageView icon, TextView caption, NavMenuItemDescriptor item) {
        container.setVisibility(View.VISIBLE);
        if (item != null) {
            caption.setText(item.getTitle());
            Integer iconRes = item.getIconRes();
            if (iconRes != null && iconRes != 0) {
                icon.setImageResource(iconRes);
            }
        }
    }

    /** The account rows show the current account again. */
    public void refreshAccountSelectors() {
        notifyRowsOfTypes(NavMenuItem.Type.ACCOUNT_SELECTOR, NavMenuItem.Type.IMPACT_ACCOUNT_SUMMARY, NavMenuItem.Type.ACCOUNT_SUMMARY);
    }

    /** Rows whose content changes with the session (pending tasks, paused session, balances). */
    public void refreshReloadables() {
        notifyRowsOfTypes(NavMenuItem.Type.PENDING_TASKS_OPEN_URL, NavMenuItem.Type.PENDING_TASKS_OPEN_URL_IMPACT,
                NavMenuItem.Type.SESSION_PAUSED, NavMenuItem.Type.ALL_BALANCES, NavMenuItem.Type.EXCESS_LIQUIDITY);
    }

    private void notifyRowsOfTypes(NavMenuItem.Type... types) {
        for (int i = 0; i < m_rows.size(); i++) {
            NavMenuItem.Type type = m_rows.get(i).getType();
            for (NavMenuItem.Type t : types) {
                if (type == t) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    public void destroy() {
        m_listener = null;
        m_topItems.clear();
        m_rows.clear();
        m_expanded.clear();
    }
    /**
     * Holder of an account summary row with deposit and withdraw buttons (the task of
     * {@link NavMenuPagerAdapter} shows and hides them); a subclass gives the two buttons and binds
     * its own extra views.
     */
    public abstract static class AccountSummaryBaseHolder extends RecyclerView.ViewHolder {
        public AccountSummaryBaseHolder(View itemView) {
            super(itemView);
        }

        public abstract View getDepositButton();

        public abstract View getWithdrawButton();

        /** Binds the row's views beyond the two buttons. */
        public abstract void onBindExtras();

        /** Shows both buttons, enabled. */
        public void refreshButtons() {
            setButtonsShown(true);
        }

        /** Hides both buttons. */
        public void hideButtonsOf() {
            setButtonsShown(false);
        }

        private void setButtonsShown(boolean shown) {
            for (View button : new View[]{getDepositButton(), getWithdrawButton()}) {
                if (button != null) {
                    button.setVisibility(shown ? View.VISIBLE : View.GONE);
                    button.setEnabled(shown);
                }
            }
        }
    }
}
