package app.device;

/**
 * State of the capture service shared by RDServiceActivity instances: 2 while a request is being
 * served, 1 when idle.
 */
public class ServiceState {
    /**
     * 0, neither busy nor idle, until setState is first called.
     */
    public static int state;

    public static void setState(int value) {
        state = value;
    }

    public static int getState() {
        return state;
    }
}
