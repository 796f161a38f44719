// Stand-in for the CA APM (Introscope) agent's unique-id generator.
package com.wily.introscope.spec.server.transactiontrace;

import java.util.UUID;

public final class GUIDGenerator {

    private static final GUIDGenerator INSTANCE = new GUIDGenerator();

    private GUIDGenerator() {
    }

    public static GUIDGenerator getInstance() {
        return INSTANCE;
    }

    public String generateKey() {
        return UUID.randomUUID().toString();
    }
}
