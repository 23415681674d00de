/*
 * Handler that reports elapsed time to one TickListener at a fixed interval. start records the
 * start time and posts the first tick one interval later. Each tick stores the elapsed time,
 * notifies the listener and reposts itself while running is true. stop clears running and removes
 * the pending tick, then notifies once more with the last stored value.
 */
package app.ui.helpers;

import android.os.Handler;

import app.util.TimeUtils;

public class RepeatingTimer extends Handler {
   private final long intervalMillis;
   private boolean running = false;
   private long lastTick;
   private long startTime;
   private TickListener listener;
   private final Runnable tickRunnable = new Runnable() {
      @Override
      public void run() {
         if (RepeatingTimer.this.running) {
            // With intervalMillis 1000, ticks report about 1000, 2000, 3000 ms. Each value is
            // measured from startTime rather than summed, so posting delays do not add up.
            RepeatingTimer.this.lastTick = TimeUtils.elapsedSince(RepeatingTimer.this.startTime);
            RepeatingTimer.this.notifyListener();
            RepeatingTimer.this.postDelayed(this, RepeatingTimer.this.intervalMillis);
         }
      }
   };

   public RepeatingTimer(long intervalMillis) {
      this.intervalMillis = intervalMillis;
   }

   private void notifyListener() {
      if (this.listener != null) {
         this.listener.onTick(this.lastTick);
      }
   }

   public void setListener(TickListener listener) {
      this.listener = listener;
   }

   public void start() {
      this.running = true;
      this.startTime = TimeUtils.now();
      this.postDelayed(this.tickRunnable, this.intervalMillis);
   }

   public void stop() {
      this.running = false;
      this.removeCallbacks(this.tickRunnable);
      this.notifyListener();
   }

   public interface TickListener {
      void onTick(long elapsed);
   }
}
