/*
 * Feeds the welcome carousel to a RecyclerView as a long looping list, mapping positions onto the
 * chosen page set by remainder. Each page view shows its image, and on the final page only, an
 * arrow. The arrow's top and bottom margins come from a one-time measurement of the root layout,
 * after which all items are bound again.
 */
package carousel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import sab.gt.app.R;
import app.shared.util.BaseUIUtil;



import utils.MessageUtils;

public class CarouselPagerAdapter extends RecyclerView.Adapter {

    public final LayoutInflater inflater;

    public final CarouselPage[] pages;
    public int arrowTopGap;
    public int arrowBottomGap;

    public CarouselPagerAdapter(Context context, final View root) {
        pages = CarouselPage.getPagesForMode();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed on its first call, so the gaps are measured once and later layout
                // changes do not update them.
                root.removeOnLayoutChangeListener(this);

                int rootHeight = root.getHeight();
                View signUp = root.findViewById(R.id.sign_up);
                arrowBottomGap = rootHeight - signUp.getTop();

                View descriptionView = root.findViewById(R.id.description);
                arrowTopGap = descriptionView.getBottom();
                // Each gap grows by a tenth of the free space between the description and the
                // sign-up view. With a root of 1000, a sign-up top of 800 and a description bottom
                // of 300, the gaps start at 300 and 200. Padding is then 500, and the gaps end at
                // 350 and 250.
                int padding = rootHeight - arrowTopGap - arrowBottomGap;

                arrowTopGap += padding / 10;
                arrowBottomGap += padding / 10;

                MessageUtils.logError("CarouselPagerAdapter onLayoutChange: rootHeight=" + rootHeight + "; arrowBottomGap=" +
                        arrowBottomGap + "; arrowTopGap=" + arrowTopGap);
                // Rebinding every item applies the new margins to holders already on screen.
                CarouselPagerAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void bindPage(PageViewHolder holder, int position) {
        // With five pages, position 7 shows pages[2].
        holder.bind(pages[position % pages.length]);
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.impact_welcome_carousel_page, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A hundred copies of the page set let the user keep swiping; five pages give 500 items.
        return pages.length * 100;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPage((PageViewHolder) holder, position);
    }

    public class PageViewHolder extends RecyclerView.ViewHolder {
        public final ImageView pageImage;
        public final ImageView arrowImage;

        public PageViewHolder(View view) {
            super(view);
            pageImage = (ImageView) view.findViewById(R.id.imageView);
            arrowImage = (ImageView) view.findViewById(R.id.arrow);
            // Mirrors the arrow horizontally in right-to-left layouts.
            float m = BaseUIUtil.isRtlLayout() ? -1 : 1;
            arrowImage.setScaleX(m);
        }

        public void bind(CarouselPage page) {
            pageImage.setImageResource(page.getImageResId());
            ViewGroup.MarginLayoutParams arrowMargins = (ViewGroup.MarginLayoutParams) arrowImage.getLayoutParams();
            // Holders bound before the first layout pass get gaps of 0 until the gaps are
            // measured and the pages are bound again.
            arrowMargins.topMargin = arrowTopGap;
            arrowMargins.bottomMargin = arrowBottomGap;
            arrowImage.setLayoutParams(arrowMargins);
            // The arrow is visible only on the final page and otherwise removed from the layout.
            BaseUIUtil.setVisibleOrGone(arrowImage, page.isFinalPage());
        }
    }
}
