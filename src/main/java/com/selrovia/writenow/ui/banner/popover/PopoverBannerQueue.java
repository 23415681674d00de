/*
 * Shows popover banners one at a time, always the most recently added entry, while older entries
 * wait below it in a list used as a stack. show pushes an entry and calls updateDisplay, which
 * compares the top entry with current: a new top first hides the old banner, and the banner's
 * onHidden callback calls updateDisplay again to show it. dropExpired pops entries and redisplays;
 * the dismiss timer, clicks and swipes all go through it. The one PopoverBanner view is added to
 * host lazily and removed once the stack is empty and nothing is on screen.
 */
package com.selrovia.writenow.ui.banner.popover;

import app.util.CountdownTimer;
import app.util.TimeUtils;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller of popover banner view widget.
 *
 */

public class PopoverBannerQueue {
    private final ViewGroup host;

    private final List<QueuedBanner> queue = new ArrayList<>();
    /**
     * Calls dropExpired when the shown timed banner reaches its expiresAt.
     */
    private final CountdownTimer dismissTimer = CountdownTimer.create(this::dropExpired);

    private PopoverBanner bannerView;
    private QueuedBanner current;
    /**
     * attached records whether bannerView is in host; shown records whether it has been slid in.
     */
    private boolean attached;
    private boolean shown;

    /**
     * Assigns shared container for internal view widget.
     *
     * @param host Container the banner view is added to
     */
    public PopoverBannerQueue(ViewGroup host) {
        this.host = host;
    }

    /**
     * Cancels the dismiss timer & performs all animations to hide the banner.
     */
    private void hideCurrent() {
        // Cancelling first stops a pending timer from popping another entry after this one is
        // gone.
        dismissTimer.cancel();

        if (bannerView != null) {
            bannerView.animateOut();
            shown = false;
        } else {
            // With no view there is no animation to wait for, so updateDisplay runs directly;
            // because shown is false, it shows the new current.
            updateDisplay();
        }
    }

    private void showCurrent() {
        ensureBannerView();
        if (bannerView == null) {
            return;
        }

        bannerView.bindBanner(current.banner);
        bannerView.animateIn();
        shown = true;

        long now = TimeUtils.now();
        // The timer starts for every timed entry; one whose expiry has passed gets 1 ms. An
        // entry added at t=0 with 5000 ms and shown at t=300 gets a 4700 ms delay.
        if (current.timed) {
            dismissTimer.startWithDelay(Math.max(1, current.expiresAt - now));
        }
    }

    /**
     * Shows, switches or hides the banner to match the most recent queue entry.
     */
    private void updateDisplay() {
        QueuedBanner entry = peekLast();
        if (entry == null) {
            current = null;
            // The banner is slid out if visible; onHidden then returns here with shown false, and
            // the view is removed.
            if (shown) {
                hideCurrent();
            } else {
                removeBannerView();
            }
            return;
        }
        // When switching banners, the old one is hidden first; the new one is shown
        // once the hide animation has completed.
        if (current != entry) {
            // current is set before hiding, so the pass triggered by onHidden finds current equal
            // to the top and shows it.
            current = entry;
            hideCurrent();
            return;
        }
        // The current entry is not on screen yet.
        if (!shown) {
            showCurrent();
        }
    }

    private void removeBannerView() {
        if (attached) {
            host.removeView(bannerView);
            bannerView = null;
            attached = false;
        }
    }

    private void ensureBannerView() {
        if (!attached) {
            bannerView = new PopoverBanner(host.getContext());
            bannerView.setListener(new PopoverBanner.Listener() {
                @Override
                public void onAction() {
                    dismissCurrent();
                }

                @Override
                public void onSwipeDismiss() {
                    // Only dismissible banners can be swiped away.
                    if (current != null && current.banner.isDismissible()) {
                        dismissCurrent();
                    }
                }

                @Override
                public void onHidden() {
                    updateDisplay();
                }

                private void dismissCurrent() {
                    if (current != null) { // It will trigger updateDisplay().
                        dropExpired();
                    }
                }
            });

            host.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            attached = true;
        }
    }

    private void dropExpired() {
        // Always pops the top, so callers also use it to remove the banner being shown, not only
        // expired ones.
        removeLast();

        QueuedBanner entry = peekLast();
        // Example with bottom-to-top [A timed, expiring at 900; B]: at now 1000 the call pops B,
        // then A is popped because 1000 > 900. An untimed or unexpired entry stops the loop.
        while (entry != null && entry.timed && TimeUtils.now() > entry.expiresAt) {
            removeLast();
            entry = peekLast();
        }

        updateDisplay();
    }

    private void addEntry(QueuedBanner entry) {
        queue.add(entry);
    }

    /**
     * Returns the most recent banner from queue, or {@code null} if list is empty.
     * @return Entry or {@code null}
     */
    private QueuedBanner peekLast() {
        return queue.isEmpty() ? null : queue.get(queue.size() - 1);
    }

    /**
     * Removes last element in queue if it's not empty.
     */
    private void removeLast() {
        if (!queue.isEmpty()) {
            queue.remove(queue.size() - 1);
        }
    }

    /**
     * Checks if any of enqueued banners has given id.
     * @param bannerId Banner id
     */
    private boolean containsId(int bannerId) {
        // -1 is the config default, so banners without an id are never treated as duplicates.
        if (bannerId == -1) {
            return false;
        }
        for (QueuedBanner entry : queue) {
            if (entry.banner.getBannerId() == bannerId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels all banners with provided id, if any.
     * @param bannerId Banner id
     */
    public void cancelById(int bannerId) {
        boolean topRemoved = false;
        // Walks from the end, so removing index i does not shift the indices still to visit.
        int i = queue.size() - 1;
        while (i >= 0) {
            if (queue.get(i).banner.getBannerId() == bannerId) {
                if (i == queue.size() - 1) {
                    topRemoved = true;
                }
                queue.remove(i);
            }
            i--;
        }

        // The display is updated only when the top entry was among those removed; otherwise the
        // display is left as it was.
        if (topRemoved) {
            updateDisplay();
        }
    }

    /**
     * Drops the most recent banner and clears the queue.
     */
    public void clearAll() {
        // dropExpired updates the display and starts hiding the current banner. The clear then
        // empties the list, and onHidden later finds no entry and removes the view.
        dropExpired();
        queue.clear();
    }

    /**
     * Shows provided banner to user.
     *
     * @param config Banner configuration
     */
    public void show(PopoverBannerConfig config) {
        if (config == null || containsId(config.getBannerId())) {
            return;
        }

        long duration = config.getDurationMillis();
        // A positive duration makes the entry timed: with the default 5000 at now = 10000,
        // expiresAt is 15000. For 0 or less the entry is untimed and expiresAt is never read.
        addEntry(new QueuedBanner(config, duration > 0, TimeUtils.now() + duration));
        updateDisplay();
    }

    private static class QueuedBanner {
        final PopoverBannerConfig banner;
        final boolean timed;
        final long expiresAt;

        public QueuedBanner(PopoverBannerConfig config, boolean timed, long expiresAt) {
            this.banner = config;
            this.timed = timed;
            this.expiresAt = expiresAt;
        }
    }
}
