package backend;

/** The backend stand-in's routes for accidents and their statistics (jobs.md M07). */
final class AccidentRoutes {
    private AccidentRoutes() {
    }

    static void register(BackendStandIn b) {
    }
}
