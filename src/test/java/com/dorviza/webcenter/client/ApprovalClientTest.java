/*
 * Checks how a version string maps to legacy mode, and that a version that cannot be parsed fails
 * both isLegacyMode and the constructor with the same message.
 */
package com.dorviza.webcenter.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApprovalClientTest {

    @Test
    public void versionsBefore18Point1AreLegacy() {
        ApprovalClient client = new ApprovalClient();
        // Versions below 18.1 are legacy, including 18.0.2; 18.1 and 20.0 are not.
        assertTrue(client.isLegacyMode("16.0"));
        assertTrue(client.isLegacyMode("18.0.2"));
        assertFalse(client.isLegacyMode("18.1"));
        assertFalse(client.isLegacyMode("20.0"));
        RuntimeException unsupported = assertThrows(RuntimeException.class, () -> client.isLegacyMode("next"));
        assertEquals("Unsupported WebCenter version: next", unsupported.getMessage());
    }

    @Test
    public void anUnsupportedVersionFailsTheConstructor() {
        // The constructor checks the version first, so "v18" fails before any connection is tried.
        RuntimeException unsupported = assertThrows(RuntimeException.class,
                () -> new WCRApprovalClientSameLan("127.0.0.1", "approvals", "v18"));
        assertEquals("Unsupported WebCenter version: v18", unsupported.getMessage());
    }
}
