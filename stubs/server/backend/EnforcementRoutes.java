package backend;

/** The backend stand-in's routes for video, joint law enforcement, the police command map and key vehicles (jobs.md M12-M15). */
final class EnforcementRoutes {
    private EnforcementRoutes() {
    }

    static void register(BackendStandIn b) {
    }
}
