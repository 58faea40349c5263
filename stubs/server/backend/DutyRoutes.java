package backend;

/** The backend stand-in's routes for duty, sign-in and live location, actions, tasks and contacts (jobs.md M04-M06). */
final class DutyRoutes {
    private DutyRoutes() {
    }

    static void register(BackendStandIn b) {
    }
}
