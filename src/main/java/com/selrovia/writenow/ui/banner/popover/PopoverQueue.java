/*
 * Keeps a stack of popover requests for one container and shows only the newest, in a single
 * PopoverBanner view that is added lazily. show pushes an entry and calls updateCurrent. When the
 * top changes, the showing banner is hidden first. The new top is bound and shown only when
 * updateCurrent runs again with nothing shown, as the onDismissed callback does. Timed entries arm
 * the shared CountdownTimer; when it fires, it pops the top through refreshQueue, just as an
 * action tap or an allowed swipe does. The current, shown and attached flags carry this state
 * between calls.
 */
package com.selrovia.writenow.ui.banner.popover;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.util.CountdownTimer;
import app.util.TimeUtils;

public class PopoverQueue {
    /**
     * Created by attachView and set back to null by detachView, so it is null whenever attached is
     * false.
     */
    private PopoverBanner banner;
    private boolean attached;
    /**
     * The entry updateCurrent last took as top; it is set before the old banner finishes hiding,
     * so it can differ from what the view is bound to.
     */
    private QueuedBanner current;
    private final ViewGroup container;
    /**
     * Used as a stack: the last element is the entry on screen or about to be, and show pushes
     * newer entries above older ones.
     */
    private final List queue = new ArrayList();
    /**
     * True from displayCurrent until hideBanner; updateCurrent uses it to choose between hiding
     * the view and detaching it.
     */
    private boolean shown;
    private final CountdownTimer timer;

    /**
     * Pairs a spec with its deadline; expiresAt is read only when timed is true.
     */
    private static class QueuedBanner {
        final PopoverSpec banner;
        final boolean timed;
        final long expiresAt;

        public QueuedBanner(PopoverSpec banner, boolean timed, long expiresAt) {
            this.banner = banner;
            this.timed = timed;
            this.expiresAt = expiresAt;
        }
    }

    public PopoverQueue(ViewGroup viewGroup) {
        PopoverQueue queue = this;
        // The timer's only callback is refreshQueue, so expiry pops the top entry the same way an
        // action tap does.
        this.timer = CountdownTimer.create(() -> queue.refreshQueue());
        this.container = viewGroup;
    }

    /**
     * Package-level helpers through which the anonymous listener reaches this queue's private
     * state.
     */
    static QueuedBanner getCurrent(PopoverQueue popoverQueue) {
        return popoverQueue.current;
    }

    static void refreshFromQueue(PopoverQueue popoverQueue) {
        popoverQueue.refreshQueue();
    }

    static void advanceAfterDismiss(PopoverQueue popoverQueue) {
        popoverQueue.updateCurrent();
    }

    private void attachView() {
        // Returns early when already attached, so displayCurrent can call it on every show.
        if (this.attached) {
            return;
        }
        PopoverBanner popoverBanner = new PopoverBanner(this.container.getContext());
        this.banner = popoverBanner;
        popoverBanner.setListener(new PopoverBanner.Listener() {
            private void dismissCurrent() {
                // Callbacks arriving after the stack has emptied find no current entry and do
                // nothing.
                if (PopoverQueue.getCurrent(PopoverQueue.this) != null) {
                    refreshFromQueue(PopoverQueue.this);
                }
            }

            @Override
            public void onDismissed() {
                // Once hideBanner has cleared shown, this updateCurrent call displays the new top
                // or, on an empty stack, detaches the view.
                advanceAfterDismiss(PopoverQueue.this);
            }

            @Override
            public void onAction() {
                dismissCurrent();
            }

            @Override
            public void onSwipeDismissed() {
                // Swipes on specs built with dismissable(false) are ignored; such entries still
                // leave through onAction, the timer, removeById or clear.
                if (PopoverQueue.getCurrent(PopoverQueue.this) == null || !PopoverQueue.getCurrent(PopoverQueue.this).banner.isDismissable()) {
                    return;
                }
                dismissCurrent();
            }
        });
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with the height fitting the
        // banner.
        this.container.addView(this.banner, new ViewGroup.LayoutParams(-1, -2));
        this.attached = true;
    }

    // Drops the top banner and any expired timed banners beneath it, then shows what remains.
    private void refreshQueue() {
        // The top is dropped whether or not it has expired, which is how taps and timer expiry
        // dismiss it.
        removeLast();
        // Entries beneath are popped only while timed and past expiry. Example: [A untimed, B
        // expiring 4000, C] at now 5000 drops C and B, then stops at A. At now equal to expiresAt
        // the entry stays.
        for (QueuedBanner peekLast = peekLast(); peekLast != null && peekLast.timed && TimeUtils.now() > peekLast.expiresAt; peekLast = peekLast()) {
            removeLast();
        }
        updateCurrent();
    }

    private void detachView() {
        if (this.attached) {
            this.container.removeView(this.banner);
            this.banner = null;
            this.attached = false;
        }
    }

    private boolean containsId(int id) {
        // -1 is PopoverSpec's default id, so entries without an id never count as duplicates and
        // can be queued repeatedly.
        if (id == -1) {
            return false;
        }
        for (QueuedBanner queuedBanner : (List<QueuedBanner>) this.queue) {
            if (queuedBanner.banner.getId() == id) {
                return true;
            }
        }
        return false;
    }

    private void hideBanner() {
        // Cancelling first keeps the old entry's deadline from popping the entry that replaces it.
        // With no view attached there is nothing to hide, so control goes straight back to
        // updateCurrent, which then displays the top.
        this.timer.cancel();
        PopoverBanner popoverBanner = this.banner;
        if (popoverBanner != null) {
            popoverBanner.hide();
            this.shown = false;
            return;
        }
        updateCurrent();
    }

    private QueuedBanner peekLast() {
        if (this.queue.isEmpty()) {
            return null;
        }
        List list = this.queue;
        return (QueuedBanner) list.get(list.size() - 1);
    }

    private void removeLast() {
        if (!this.queue.isEmpty()) {
            List list = this.queue;
            list.remove(list.size() - 1);
        }
    }

    private void push(QueuedBanner queuedBanner) {
        this.queue.add(queuedBanner);
    }

    /**
     * Empty stack: hide a showing banner, or detach the view if already hidden. New top: record it
     * and hide the old banner first. Same top, not shown: display it. Same top, already shown:
     * nothing.
     */
    private void updateCurrent() {
        QueuedBanner peekLast = peekLast();
        if (peekLast == null) {
            this.current = null;
            if (this.shown) {
                hideBanner();
                return;
            } else {
                detachView();
                return;
            }
        }
        if (this.current != peekLast) {
            this.current = peekLast;
            hideBanner();
        } else if (this.shown) {
        } else {
            displayCurrent();
        }
    }

    private void displayCurrent() {
        attachView();
        PopoverBanner popoverBanner = this.banner;
        if (popoverBanner != null) {
            // current is non-null here, since updateCurrent calls this only after setting it to
            // the top.
            popoverBanner.bind(this.current.banner);
            this.banner.show();
            this.shown = true;
            // Example: expiresAt 6000 at now 2500 arms the timer for 3500.
            long now = TimeUtils.now();
            // The timer starts for every timed entry; one whose expiry has passed gets 1 ms.
            if (this.current.timed) {
                this.timer.startWithDelay(Math.max(1, this.current.expiresAt - now));
            }
        }
    }

    /**
     * Matches below the top are removed in place. Walking from the end keeps earlier indices
     * valid. A matching top is left for refreshQueue, which pops it, sweeps expired entries and
     * updates the banner. Passing -1 removes every entry built without an id.
     */
    public void removeById(int id) {
        boolean removedTop = false;
        for (int size = this.queue.size() - 1; size >= 0; size--) {
            if (((QueuedBanner) this.queue.get(size)).banner.getId() == id) {
                if (size == this.queue.size() - 1) {
                    removedTop = true;
                } else {
                    this.queue.remove(size);
                }
            }
        }
        if (removedTop) {
            refreshQueue();
        }
    }

    public void clear() {
        // This runs while the stack is still full, so the top is popped and the banner starts
        // hiding before the rest are dropped.
        refreshQueue();
        this.queue.clear();
    }

    public void show(PopoverSpec popoverSpec) {
        // Null specs and specs whose id is already queued are ignored.
        if (popoverSpec == null || containsId(popoverSpec.getId())) {
            return;
        }
        // A duration of 0 or less gives an untimed entry. Example: 5000 at now 1000 gives
        // expiresAt 6000. Expiry counts from queueing, so an entry waiting below a newer one can
        // expire unseen.
        long duration = popoverSpec.getDuration();
        push(new QueuedBanner(popoverSpec, duration > 0, TimeUtils.now() + duration));
        updateCurrent();
    }
}
