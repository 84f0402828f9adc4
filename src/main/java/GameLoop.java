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
        while (!stopped) {
            long start = System.currentTimeMillis();
            target.run();
            long wait = period - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }
}
