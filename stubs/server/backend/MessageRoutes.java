package backend;

/** The backend stand-in's routes for messages and push (jobs.md M03). */
final class MessageRoutes {
    private MessageRoutes() {
    }

    static void register(BackendStandIn b) {
    }
}
