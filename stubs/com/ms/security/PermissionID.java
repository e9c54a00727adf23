package com.ms.security;

/**
 * Stand-in for the Microsoft VM's permission identifiers: only the one the client asks for.
 * This JDK has no such permission system.
 */
public final class PermissionID
{
    public static final PermissionID SYSTEM = new PermissionID("SYSTEM");

    private final String name;

    private PermissionID(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
