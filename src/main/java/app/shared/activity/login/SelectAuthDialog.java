/*
 * Bottom-sheet dialog that lists second-factor authentication methods passed in the extras and
 * reports the user's choice to a SelectAuthListener. The listed methods are copied into a new
 * list, and an OTHER entry is appended when the app config allows it. Each entry is rendered by
 * AuthMethodAdapter. A tap routes to onOtherSelected or onMethodSelected and then dismisses the
 * dialog. Cancelling with back or an outside touch reports onCancel instead.
 */
package app.shared.activity.login;

import app.shared.persistent.AppConfig;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import res.Drawables;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;

import java.util.ArrayList;
import java.util.List;

import app.shared.ui.WrappingBottomSheetDialog;
import app.shared.util.BaseUIUtil;

import app.compat.AndroidResources;
import app.auth.EncryptedToken;
import text.CoreUtils;
import utils.MessageUtils;

public class SelectAuthDialog extends WrappingBottomSheetDialog {

    public final AuthMethodAdapter adapter;
    public final SelectAuthListener listener;

    /**
     * extras must hold a list of EncryptedToken under the second-factor key; it is copied so that
     * appending OTHER leaves the bundle's list untouched.
     */
    public SelectAuthDialog(SelectAuthListener listener, Bundle extras) {
        super(listener.context());
        this.listener = listener;

        LayoutInflater inflater = getLayoutInflater();
        View contentView = inflater.inflate(LayoutIds.select_auth_dialog, null);
        ((TextView) contentView.findViewById(ViewIds.dialog_title)).setText(StringIds2.select_auth_title);
        ((TextView) contentView.findViewById(ViewIds.dialog_message)).setText(StringIds2.select_auth_message);

        List<EncryptedToken> secondFactorAuthList = (List<EncryptedToken>) extras.getSerializable("sab.gt.auth.second_factor.list");
        MessageUtils.logInfo("SelectAuthDialog openeing with:" + secondFactorAuthList);
        List<EncryptedToken> authList = new ArrayList<>(secondFactorAuthList);
        // OTHER is added last, so it always appears at the bottom of the list.
        if (AppConfig.instance.allowOtherSecondFactor()) {
            authList.add(EncryptedToken.OTHER);
        }
        adapter = new AuthMethodAdapter(inflater, authList);

        ListView listView = (ListView) contentView.findViewById(ViewIds.auth_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onItemClick);
        listView.setDivider(null);

        setOnCancelListener(this::onCancelDialog);

        setContentView(contentView);

        // Relies on setContentView placing the content two levels below the view that carries the
        // bottom-sheet behavior.
        View contentViewWrapper = (View) contentView.getParent();
        View wrapper = (View) contentViewWrapper.getParent();
        BottomSheetBehavior<View> bottomSheetBehavior = BottomSheetBehavior.from(wrapper);
        // A peek height as large as the screen's biggest dimension makes the collapsed sheet show
        // its whole content without dragging.
        bottomSheetBehavior.setPeekHeight(BaseUIUtil.getMaxScreenDimension(contentView.getContext()));
    }

    /**
     * The listener is called before dismiss(). Because dismiss() is not a cancel, onCancel does
     * not also fire after a selection.
     */
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        EncryptedToken authMethod = adapter.getItem(i);

        if (CoreUtils.objectsEqual(authMethod, EncryptedToken.OTHER)) {
            listener.onOtherSelected();
            dismiss();
        } else {
            listener.onMethodSelected(authMethod);
            dismiss();
        }
    }

    /**
     * Runs only on user cancellation (back press or outside touch), not when an item click
     * dismisses the dialog.
     */
    public final void onCancelDialog(DialogInterface dialogInterface) {
        listener.onCancel();
    }

    public interface SelectAuthListener {

        Context context();

        void onCancel();

        void onMethodSelected(EncryptedToken authMethod);

        void onOtherSelected();

    }

    /**
     * Adapter over the fixed method list, in which each row id is simply its position.
     */
    public static class AuthMethodAdapter extends BaseAdapter {

        public final List<EncryptedToken> items;
        public final LayoutInflater inflater;

        public AuthMethodAdapter(LayoutInflater inflater, List<EncryptedToken> items) {
            this.items = items;
            this.inflater = inflater;
        }

        @Override
        public EncryptedToken getItem(int i) {
            return items.get(i);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Inflates only when no recycled row is supplied; both the text and the icon are
            // rebound every time, so recycled rows never show stale data.
            if (view == null) {
                view = inflater.inflate(LayoutIds.select_auth_item, viewGroup, false);
            }
            TextView title = (TextView) view.findViewById(ViewIds.auth_item_text);
            ImageView icon = (ImageView) view.findViewById(ViewIds.auth_item_icon);

            EncryptedToken authMethod = getItem(position);
            // OTHER has no display name of its own, so it gets a localized label and a generic
            // icon. Real methods show their own display name.
            boolean isOther = CoreUtils.objectsEqual(authMethod, EncryptedToken.OTHER);
            title.setText(
                    isOther ? AndroidResources.getString(StringIds2.other_auth_method) :
                            authMethod.getDisplayName()
            );
            icon.setImageResource(
                    isOther ? Drawables.ic_other_auth : Drawables.ic_auth_method
            );

            return view;
        }
    }
}
