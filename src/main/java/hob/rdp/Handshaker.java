package hob.rdp;

import java.io.IOException;

/**
 * An authenticator algorithm.
 */
public abstract class Handshaker {

    /**
     * Sends a message to the server.
     *
     * @param user the user name
     * @param domain the domain name
     * @param password the password
     * @param challenge the challenge data returned by the server
     * @param challengeOffset the position of the challenge data
     * @param challengeLength the length of the challenge data
     * @param message the message to send back to the server
     * @throws IOException if an I/O error occurs
     * @throws InterruptedException when interrupted while sending the message
     */
    public abstract void sendMessage(String user, String domain, String password,
            byte[] challenge, int challengeOffset, int challengeLength, byte[] message) throws IOException, InterruptedException;

    /**
     * Computes a digest.
     *
     * @param user the user name
     * @param domain the domain name
     * @param password the password
     * @param digest the buffer for digest data
     * @return the digest
     */
    public abstract byte[] computeDigest(String user, String domain, String password, byte[] digest);
}
