/*
 * Declares how to create and release channel endpoints and how to open a DeviceRedirector session
 * by key.
 */
package hob.rdpsound;

import app.io.Settings;

interface SessionRegistry
{
 ChannelEndpoint createChannel(int fileId, Settings eventSource, int size);
 void release(ChannelEndpoint connection);
 DeviceRedirector openSession(String key, boolean skipError, int channels);
}
