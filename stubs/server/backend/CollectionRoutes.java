package backend;

/** The backend stand-in's routes for violation collection, offline cache and auto-upload (jobs.md M08-M11). */
final class CollectionRoutes {
    private CollectionRoutes() {
    }

    static void register(BackendStandIn b) {
    }
}
