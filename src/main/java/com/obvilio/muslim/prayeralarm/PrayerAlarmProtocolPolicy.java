/*
 * Routes a trigger as legacy v2, opaque v3 or reject, using its action and v3 fields.
 */
package com.obvilio.muslim.prayeralarm;

final class PrayerAlarmProtocolPolicy {
    enum Route {
        LEGACY_V2,
        OPAQUE_V3,
        REJECT
    }

    private PrayerAlarmProtocolPolicy() {}

    /**
     * Any mix is rejected: the v3 action without v3 fields, v3 fields without it, or a version
     * other than 3.
     */
    static Route classify(String action, boolean hasV3Fields, int protocolVersion) {
        boolean v3Action = "com.obvilio.muslim.prayeralarm.TRIGGER_V3".equals(action);
        if (!v3Action && !hasV3Fields) return Route.LEGACY_V2;
        if (
            v3Action
            && hasV3Fields
            && protocolVersion == 3
        ) {
            return Route.OPAQUE_V3;
        }
        return Route.REJECT;
    }
}
