/*
 * Hosts four entry buttons (register, register badge, authenticate and banking) and forwards each
 * click to a Listener, ignoring clicks while none is set. Visibility comes from a bit mask: each
 * button has its own bit and is shown when that bit is set in m_buttonFlags. The setters may be
 * called before or after the view exists. They store their values in fields that onCreateView and
 * onViewCreated apply, and they update the live views directly once these exist.
 */
package app.shared.activity.login;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import control.Control;

import res.ColorIds;
import res.DimenRes;
import res.Drawables;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import app.compat.AndroidResources;

public class LorvaViaEntryPointFragment extends Fragment {

    /**
     * Bit flags combined with | for setButtonFlags; REGISTER | BANKING = 0x5, for example, shows
     * only the register and banking buttons.
     */
    public static final int REGISTER = 0x1;
    public static final int AUTHENTICATE = 0x2;
    public static final int BANKING = 0x4;
    public static final int REGISTER_BADGE = 0x8;

    /**
     * -1 has every bit set, so all four buttons are visible until setButtonFlags is called.
     */
    private int m_buttonFlags = -1;
    private Listener m_listener;
    private View m_registerContainer;
    private Button m_registerBadgeBtn;
    private Button m_authenticateBtn;
    private Button m_bankingBtn;
    /**
     * 0 means no override, and the layout's own text or icon is kept.
     */
    private int m_registerBadgeText = 0;
    private int m_bankingText = 0;
    private int m_bankingIcon = 0;

    /**
     * Mobile builds resolve the icon from a theme attribute so it follows the current theme; other
     * builds use a fixed drawable.
     */
    private int getLorvaViaIcon() {
        if (Control.isMobileBuild()) {
            // icon comes from the theme attribute
            TypedValue value = new TypedValue();
            requireContext().getTheme().resolveAttribute(ColorIds.n0, value, true);
            return value.resourceId;
        }
        return Drawables.W0;
    }

    /**
     * Loads drawableRes, sizes it to a square of the DimenRes.Y dimension and places it at the
     * start edge (left in left-to-right layouts, right in right-to-left ones); the other three
     * compound drawable slots are set to none.
     */
    public static void setupCompoundDrawable(TextView Button, int drawableRes) {
        Context applicationContext = Button.getContext();

        Drawable drawable = ContextCompat.getDrawable(applicationContext, drawableRes);
        int iconSize = applicationContext.getResources().getDimensionPixelSize(DimenRes.Y);

        drawable.setBounds(0, 0, iconSize, iconSize);
        Button.setCompoundDrawablesRelative(drawable, null, null, null);
    }

    private static void setupCompoundDrawableIfNeeded(TextView Button, int drawableRes) {
        setupCompoundDrawable(Button, drawableRes);
    }

    private void updateButton(View view, int option) {
        // A nonzero AND shows the view. With flags 0x5, option BANKING (0x4) gives 4, so the
        // button is visible, while AUTHENTICATE (0x2) gives 0, so it is gone.
        view.setVisibility((option & m_buttonFlags) > 0 ? View.VISIBLE : View.GONE);
    }

    private void updateButtons() {
        updateButton(m_registerContainer, REGISTER);
        updateButton(m_authenticateBtn, AUTHENTICATE);
        updateButton(m_bankingBtn, BANKING);
        updateButton(m_registerBadgeBtn, REGISTER_BADGE);
    }

    public int getButtonFlags() {
        return m_buttonFlags;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.n0, container, false);

        // register
        m_registerContainer = root.findViewById(ViewIds.mi);
        final Button registerBtn = m_registerContainer.findViewById(ViewIds.li);
        setupCompoundDrawableIfNeeded(registerBtn, getLorvaViaIcon());
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onRegister();
                }
            }
        });

        // register badge
        m_registerBadgeBtn = root.findViewById(ViewIds.ki);
        // Applies a badge text stored by setRegisterBadge before the view existed.
        if (m_registerBadgeText != 0) {
            m_registerBadgeBtn.setText(m_registerBadgeText);
        }

        m_registerBadgeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onRegisterBadge();
                }
            }
        });

        // authenticate
        m_authenticateBtn = root.findViewById(ViewIds.b4);
        m_authenticateBtn.setText(AndroidResources.getStringWithArgs(StringIds2.Y9, "${keyApp}"));
        setupCompoundDrawableIfNeeded(m_authenticateBtn, getLorvaViaIcon());
        m_authenticateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onAuthenticate();
                }
            }
        });

        // banking
        m_bankingBtn = root.findViewById(ViewIds.h8);
        if (m_bankingText != 0) {
            m_bankingBtn.setText(m_bankingText);
        }
        if (m_bankingIcon != 0) {
            setupCompoundDrawableIfNeeded(m_bankingBtn, m_bankingIcon);
        }
        m_bankingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onBanking();
                }
            }
        });

        // Clearing the tint keeps the theme-resolved icons in their own colours instead of the
        // button's tint colour.
        if (Control.isMobileBuild()) {
            registerBtn.setCompoundDrawableTintList(null);
            m_authenticateBtn.setCompoundDrawableTintList(null);
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies flags that setButtonFlags may have stored before the views existed.
        updateButtons();
    }

    /**
     * With a live view, only changed values are applied; the new values are always stored so that
     * a later onCreateView uses them.
     */
    public void setBankingButton(int text, int icon) {
        if (m_bankingBtn != null) {
            if (m_bankingText != text) {
                m_bankingBtn.setText(text);
            }

            if (m_bankingIcon != icon) {
                setupCompoundDrawableIfNeeded(m_bankingBtn, icon);
            }
        }
        m_bankingText = text;
        m_bankingIcon = icon;
    }

    /**
     * Before onCreateView the flags are only stored; a non-null m_registerContainer shows that the
     * views exist.
     */
    public void setButtonFlags(int flags) {
        m_buttonFlags = flags;
        if (m_registerContainer != null) {
            updateButtons();
        }
    }

    public void setOnLorvaViaEntryPointFragmentListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * Stored for a later onCreateView and applied at once when the button already exists.
     */
    public void setRegisterBadge(int text) {
        m_registerBadgeText = text;
        if (m_registerBadgeBtn != null) {
            m_registerBadgeBtn.setText(text);
        }
    }

    public interface Listener {
        void onAuthenticate();

        void onRegister();

        void onRegisterBadge();

        void onBanking();
    }
}
