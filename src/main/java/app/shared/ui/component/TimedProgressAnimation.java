package app.shared.ui.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import control.ContractKey;
import control.Control;
import control.Record;

/**
 * The life of a snapshot quote on the bid/ask panel: while the record's last snapshot is younger than the
 * snapshot interval its bid/ask backgrounds fade out over the time left and its quote counts as valid; when the
 * time is up the bid/ask views are dimmed and the caller's callback runs (the refresh button comes back).
 * Streaming records (market data not snapshot-only: ContractKey.isSnapshotOnly) are always valid and never animate.
 */
public class TimedProgressAnimation {
    private static final float STALE_ALPHA = 0.5f;

    private final View[] backgrounds;
    private final View[] quoteViews;
    private ValueAnimator animator;
    private long animatedSnapshotTime;

    /**
     * Ids in the order: bid background, ask background, then bid price, volume, exchange, label, second-row price,
     * then the same five of the ask side. -1 marks a slot with no view.
     */
    public TimedProgressAnimation(View root, int bidBackground, int askBackground,
                                  int bidPrice, int bidVolume, int bidX, int bidLabel, int bidPriceT,
                                  int askPrice, int askVolume, int askX, int askLabel, int askPriceT) {
        backgrounds = find(root, bidBackground, askBackground);
        quoteViews = find(root, bidPrice, bidVolume, bidX, bidLabel, bidPriceT, askPrice, askVolume, askX, askLabel, askPriceT);
    }

    private static View[] find(View root, int... ids) {
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = ids[i] != -1 ? root.findViewById(ids[i]) : null;
        }
        return views;
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    /**
     * @return whether the record's quote is valid: true for streaming data and for a snapshot younger than the
     * snapshot interval (its animation is started unless already running for that snapshot); false otherwise.
     * onFinished runs when a started animation ends.
     */
    public boolean startIfNeeded(Record record, final Runnable onFinished) {
        if (record == null) {
            return false;
        }
        if (!ContractKey.isSnapshotOnly(record.getMarketDataAvailability())) {
            stop();
            setAlpha(quoteViews, 1f);
            return true;
        }
        long snapshotTime = record.getSnapshotTime();
        long left = snapshotTime + Control.getInstance().getSnapshotInterval() - System.currentTimeMillis();
        if (snapshotTime == 0L || left <= 0L) {
            stop();
            setAlpha(quoteViews, STALE_ALPHA);
            return false;
        }
        if (isRunning() && animatedSnapshotTime == snapshotTime) {
            return true;
        }
        stop();
        animatedSnapshotTime = snapshotTime;
        setAlpha(quoteViews, 1f);
        final ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f);
        anim.setDuration(left);
        anim.addUpdateListener(a -> setAlpha(backgrounds, (Float) a.getAnimatedValue()));
        anim.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setAlpha(backgrounds, 1f);
                if (!cancelled) {
                    setAlpha(quoteViews, STALE_ALPHA);
                    if (onFinished != null) {
                        onFinished.run();
                    }
                }
            }
        });
        animator = anim;
        anim.start();
        return true;
    }

    public void stop() {
        ValueAnimator anim = animator;
        animator = null;
        if (anim != null) {
            anim.cancel();
        }
    }

    private static void setAlpha(View[] views, float alpha) {
        for (View v : views) {
            if (v != null) {
                v.setAlpha(alpha);
            }
        }
    }
}
