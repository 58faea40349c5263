/*
 * Picks the CollectionConfig for a numeric collection type and stores it in the public config
 * field, which the constructor sets once. Codes 1001, 1002, 1003, 3014 and 6001 pick their own
 * classes, and ReportConfig comes from the courier package.
 */
package com.tornerel.trafficpolice.ui.collection;

import com.tornerel.trafficpolice.ui.courier.ReportConfig;

public class CollectionFactory {
    public CollectionConfig config;

    public CollectionFactory(int type) {
        switch (type) {
            case 1: //乱停车的类型
            // Because default shares this branch with type 1, an unknown code still yields
            // ParkCollection and config is never null.
            default:
                config = new ParkCollection(type);
                break;
            case 1001:
                config = new DirectionCollection(type);
                break;
            case 1002:
                config = new LockCollection(type);
                break;
            case 1003:
                config = new LineCollection(type);
                break;
            case 3014:
                config = new ReportConfig(type);
                break;
            case 6001:
                config = new ForensicCollection(type);
                break;
        }
    }
}
