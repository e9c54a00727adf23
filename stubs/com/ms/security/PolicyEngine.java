package com.ms.security;

/**
 * Stand-in for the Microsoft VM's policy engine. A VM without it has no permission system to
 * assert against, so every assertion fails as the missing class would.
 */
public final class PolicyEngine
{
    private PolicyEngine()
    {
    }

    /**
     * Throws even for SYSTEM, unlike the Microsoft VM, which grants an asserted permission to code
     * that holds it.
     */
    public static void assertPermission(PermissionID id)
    {
        throw new SecurityException("no Microsoft VM permission system: " + id);
    }
}
