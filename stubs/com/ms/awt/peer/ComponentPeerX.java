package com.ms.awt.peer;

/**
 * Stand-in for the Microsoft VM's extended component peer. No peer of this JDK implements it,
 * so the client finds no native window handle through it.
 */
public interface ComponentPeerX
{
    int gethwnd();
}
