public final class UrlLauncher implements Runnable {
    public static boolean launchPending;
    public static String launchUrl;

    public UrlLauncher() {
        // Each instance starts its own endless polling thread.
        new Thread(this).start();
    }

    // Polls every half second and hands a pending URL to the platform; errors are ignored and polling goes on.
    public final void run() {
        while (true) {
            try {
                if (launchPending) {
                    try {
                        // Cleared before the request, so a failing URL is tried once rather than
                        // on every poll.
                        launchPending = false;
                        GloftKIKO.app.platformRequest(launchUrl);
                    } catch (Exception e) {
                    }
                }
                Thread.sleep(500L);
            } catch (Exception e) {
            }
        }
    }
}
