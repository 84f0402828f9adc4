/**
 * Calls its target every period on a thread of its own until stop(). stop() only sets a flag, so
 * the loop can be stopped and restarted from inside the target's run().
 */
public class GameLoop implements Runnable {
    /** The target run each period. */
    private final Runnable target;
    /** The period in ms. */
    private final int period;
    /** The stop flag. */
    private volatile boolean stopped;

    public GameLoop(Runnable target, int periodMs) {
        this.target = target;
        this.period = periodMs;
        new Thread(this).start();
    }

    public void stop() {
        stopped = true;
    }

    public void run() {
        // The first call comes a period after the start, so a loop restarted from inside the
        // target's run() waits for that run to end.
        long wait = period;
        while (true) {
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
            if (stopped) {
                return;
            }
            long start = System.currentTimeMillis();
            target.run();
            wait = period - (System.currentTimeMillis() - start);
        }
    }
}
