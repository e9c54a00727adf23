package com.ms.util;

import java.util.Properties;

/**
 * Stand-in for the Microsoft VM's version manager. This is not that VM, so there is no VM
 * version to report.
 */
public final class SystemVersionManager
{
    private SystemVersionManager()
    {
    }

    public static Properties getVMVersion()
    {
        // Null here, unlike the Microsoft VM, which returns a Properties describing its version.
        return null;
    }
}
