/*
 * Shows a failure screen: a fixed title and message, the error icon, an optional check image and a
 * list of reasons taken from the string array passed to createFragment. The image can arrive
 * before or after the view exists. setCheckImage stores it and refreshes only while views are
 * bound, and onCreateViewGuarded applies the stored value through initCheckUI. View references are
 * cleared in onDestroyViewGuarded and the image in onDestroyGuarded. The done button runs the
 * activity's back behaviour.
 */
package sab.gt.activity.lorvavia.depositcheck;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import sab.gt.activity.lorvavia.LorvaViaAlertFragment;
import sab.gt.activity.lorvavia.LorvaViaBaseFragment;
import sab.gt.app.R;

public class LorvaViaCheckFailedFragment extends LorvaViaBaseFragment {
    private static final String REASONS = "LorvaViaCheckFailedFragment.reasons";
    private ImageView m_resultIV;
    private ImageView m_checkIV;
    /**
     * Outlives the view, so a recreated view shows the same image; it is not saved in a bundle, so
     * it does not survive recreation of the fragment.
     */
    private @Nullable Bitmap m_image;

    public static LorvaViaCheckFailedFragment createFragment(String[] messages) {
        LorvaViaCheckFailedFragment rv = new LorvaViaCheckFailedFragment();
        Bundle args = new Bundle();
        args.putStringArray(REASONS, messages);
        rv.setArguments(args);
        return rv;
    }

    /**
     * Requires both image views to be bound. It shows the result icon and the check image together
     * when there is a bitmap and hides both otherwise. In that case it also clears the image
     * view's bitmap so the view no longer holds the old one.
     */
    private void initCheckUI() {
        if (m_image != null) {
            m_resultIV.setVisibility(View.VISIBLE);
            m_checkIV.setImageBitmap(m_image);
            m_checkIV.setVisibility(View.VISIBLE);
        }
        else {
            m_resultIV.setVisibility(View.GONE);
            m_checkIV.setImageBitmap(null);
            m_checkIV.setVisibility(View.GONE);
        }
    }

    @Override  public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.lorvavia_check_failed_fragment, container, false);
        TextView textView = root.findViewById(R.id.titleTextView);
        textView.setText(R.string.LORVAVIA_DEPOSITCHECK_FAILED_TITLE);
        textView = root.findViewById(R.id.messageTextView);
        textView.setText(R.string.LORVAVIA_DEPOSITCHECK_FAILED_MESSAGE);
        m_resultIV = root.findViewById(R.id.resultImageView);
        m_resultIV.setImageResource(LorvaViaAlertFragment.errorImage());
        m_checkIV = root.findViewById(R.id.checkImageView);
        // Applies any image that was set before the view existed.
        initCheckUI();
        RecyclerView messageList = root.findViewById(R.id.reasonRecyclerView);
        Bundle args = getArguments();
        // Reasons come from the arguments, so unlike the image they are restored when the fragment
        // is recreated.
        String[] reasons = args.getStringArray(REASONS);
        messageList.setAdapter(new ReasonsAdapter(getContext(), reasons));
        View dismissButton = root.findViewById(R.id.doneButton);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override  public void onClick(View view) {
                // Done behaves like the back button and leaves this screen.
                getActivity().onBackPressed();
            }
        });
        return root;
    }

    @Override public void onDestroyGuarded() {
        super.onDestroyGuarded();
        m_image = null;
    }

    @Override public void onDestroyViewGuarded() {
        super.onDestroyViewGuarded();
        m_resultIV = null;
        m_checkIV = null;
    }

    /**
     * @param checkImage updates the UI if the view exists.
     */
    public void setCheckImage(Bitmap checkImage) {
        m_image = checkImage;
        // m_checkIV is null before onCreateViewGuarded and after onDestroyViewGuarded; then only
        // the field changes, and the next view creation shows it.
        if (m_checkIV != null) {
            initCheckUI();
        }
    }

    /**
     * Shows each reason as one row of the platform's simple list item layout, with position i
     * bound to m_reasons[i].
     */
    public static class ReasonsAdapter extends RecyclerView.Adapter {
        public final LayoutInflater m_inflater;
        public final String[] m_reasons;

        public ReasonsAdapter(Context context, String[] reasons) {
            // The inflater comes from the system service of the given context.
            m_inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            m_reasons = reasons;
        }

        public void bindReason(ReasonViewHolder holder, int position) {
            holder.reasonText.setText(m_reasons[position]);
        }

        @Override  public ReasonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rv = m_inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            return new ReasonViewHolder(rv);
        }

        @Override  public int getItemCount() {
            // One row per array entry; an empty array shows no rows.
            return m_reasons.length;
        }

        @Override  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindReason((ReasonViewHolder) holder, position);
        }

        /**
         * Looks up the platform layout's text1 view once so binding does not search for it each
         * time.
         */
        public static class ReasonViewHolder extends RecyclerView.ViewHolder {
            public final TextView reasonText;

            public ReasonViewHolder(View itemView) {
                super(itemView);
                reasonText = itemView.findViewById(android.R.id.text1);
            }
        }
    }
}
