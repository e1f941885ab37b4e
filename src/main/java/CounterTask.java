import java.util.TimerTask;

final class CounterTask extends TimerTask {
    private final RaceCanvas metrics;

    CounterTask(RaceCanvas canvas) {
        metrics = canvas;
    }

    public final void run() {
        if (!((MainCanvas)metrics).inGame && ((MainCanvas)metrics).state == 12) {
            metrics.countdownTicks++;

            if (metrics.started) {
                for (int i = 0; i < metrics.carCount; i++) {
                    if (metrics.spriteDone[i])
                        metrics.spriteHits[i]++;
                }

                if (metrics.onTrack) metrics.hitCount++;
                if (!metrics.onTrack) metrics.brakeCount++;

                metrics.opponentTicks++;
            }
        }
    }
}
