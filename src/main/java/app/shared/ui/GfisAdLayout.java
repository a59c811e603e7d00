/*
 * Frame that shows one inflated ad layout and, once the gfis link has loaded, opens that link's
 * resolved URL on click. Its single child is added in initView through super.addView. Every public
 * add or remove overload here throws, so outside code cannot change the content. Visibility
 * follows the cache manager's attribution flag, both at start and on every later setVisibility
 * call. The click listener is attached through the handler only after the LinksCacheManager
 * callback reports success.
 */
package app.shared.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import control.AllowedFeatures;
import control.LinksCacheManager;
import control.Control;

import res.LayoutIds;

import java.util.Map;

import api.LinkType;
import api.LinkItem;
import api.LinksListener;

import shared.app.BaseClient;

import utils.MessageUtils;

public class GfisAdLayout extends FrameLayout {
    public LinkItem adCallback;
    /**
     * Created in initView on the thread that builds the view, so runnables posted from the links
     * callback run on that thread.
     */
    public Handler handler;

    @Override
    public void addView(View child) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int index) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void addView(View child, int width, int height) {
        throw new UnsupportedOperationException("addView not supported for GfisAdLayout");
    }

    @Override
    public void removeAllViews() {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeView(View view) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeViewAt(int index) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    @Override
    public void removeViews(int start, int count) {
        throw new UnsupportedOperationException("removeView not supported for GfisAdLayout");
    }

    public GfisAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public final void initView() {
        this.handler = new Handler();
        // The view is shown only when attribution is enabled.
        setVisibility(Control.getInstance().getCacheManager().isGfisAttributionEnabled() ? View.VISIBLE : View.GONE);
        // Internal builds inflate a different layout. The view is inflated without a parent and
        // attached below with default frame params.
        View adView = View.inflate(getContext(), AllowedFeatures.isInternalBuild() ? LayoutIds.gfis_ad_internal : LayoutIds.gfis_ad, null);
        FrameLayout.LayoutParams params = generateDefaultLayoutParams();
        loadAd();
        // super.addView goes around this class's throwing overloads. Index -1 appends the view at
        // the end.
        super.addView(adView, -1, params);
    }

    public final void loadAd() {
        LinksCacheManager.getInstance().requestLinks(LinkType.gfis, new LinksListener() {
            @Override
            public void onLinksLoaded(Map links) {
                // Can be null if no link of that type is present; the click handler then does
                // nothing.
                GfisAdLayout.this.adCallback = LinksCacheManager.findLinkForDescriptorType(LinkType.gfis, links);
                GfisAdLayout.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        attachClickListener();
                    }

                    private void attachClickListener() {
                        GfisAdLayout.this.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openAd(v);
                            }

                            public void openAd(View v) {
                                if (GfisAdLayout.this.adCallback != null) {
                                    BaseClient.getInstance().loginWithUser(GfisAdLayout.this.adCallback.getResolvedUrl());
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(String err) {
                // Nothing else happens on failure: no click listener is attached, so taps are
                // ignored.
                MessageUtils.logError("Failed to get " + LinkType.gfis);
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        // Only VISIBLE is rewritten, and it becomes GONE when attribution is off. GONE and
        // INVISIBLE pass through unchanged.
        if (visibility == VISIBLE) {
            visibility = Control.getInstance().getCacheManager().isGfisAttributionEnabled() ? VISIBLE : GONE;
        }
        super.setVisibility(visibility);
    }
}
