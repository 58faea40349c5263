package backend;

/** The backend stand-in's routes for account, settings and home (jobs.md M01-M02). */
final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(BackendStandIn b) {
    }
}
