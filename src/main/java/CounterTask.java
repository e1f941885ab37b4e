/*
 * Timer callback that, while the canvas is in state 12 and not in game, counts ticks: always the
 * countdown, and after start also per-car hits, track time and opponent time.
 */
import java.util.TimerTask;

final class CounterTask extends TimerTask {
    private final RaceCanvas canvas;

    CounterTask(RaceCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        if (!canvas.inGame && canvas.state == 12) {
            canvas.countdownTicks++;

            if (canvas.started) {
                for (int i = 0; i < canvas.carCount; i++) {
                    if (canvas.spriteDone[i])
                        canvas.spriteHits[i]++;
                }

                // Each started tick adds to exactly one of the on-track or off-track counters.
                if (canvas.onTrack) canvas.onTrackTicks++;
                if (!canvas.onTrack) canvas.offTrackTicks++;

                canvas.opponentTicks++;
            }
        }
    }
}
