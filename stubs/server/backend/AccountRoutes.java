package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** The backend stand-in's routes for account, settings and home (jobs.md M01-M02). */
final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(BackendStandIn b) {
        // G parking.example/api/app/sys/isRegister?phone: 1 when the officer is registered for smart
        // parking (HomeMenuHelper.checkPermission, ParkingPresenter), else 0
        b.parking("app/sys/isRegister", c -> {
            JsonObject user = b.userByPhone(c.need("phone"));
            return new JsonPrimitive(user != null && user.has("parkingRegistered")
                    && user.get("parkingRegistered").getAsBoolean() ? 1 : 0);
        });
    }
}
