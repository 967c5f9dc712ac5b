package com.dorviza.webcenter.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

// a JVM of its own, without -Dwcr.approvalclient: the container class loaders are made once
public class ApprovalClientSetupIT {

    @Test
    public void withoutTheApprovalClientFolderTheConstructorFails() {
        // The missing property fails a static initializer, so it surfaces as
        // ExceptionInInitializerError. The message sits on its cause.
        Throwable failure = assertThrows(ExceptionInInitializerError.class,
                () -> new WCRApprovalClientSameLan("127.0.0.1", "approvals", "18.1"));
        assertEquals("The wcr.approvalclient vm argument has to be specified", failure.getCause().getMessage());
    }
}
