package backend;

/** The backend stand-in's routes for special vehicles, car yard, smart-parking forensics, exposure, couriers and patrols (jobs.md M16-M21). */
final class FieldRoutes {
    private FieldRoutes() {
    }

    static void register(BackendStandIn b) {
    }
}
