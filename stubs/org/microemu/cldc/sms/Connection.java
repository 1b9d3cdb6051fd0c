package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Billing stand-in: the "sms" connection that MicroEmulator's Connector loads for "sms://...".
 * No message leaves this machine. Every send is refused, so every purchase ends unpaid, unless
 * a test's own call sets {@link #accept}.
 */
public class Connection implements ConnectionImplementation, MessageConnection
{
    /** Set only by a test's own call; nothing in the program sets it. */
    public static boolean accept = false;
    /** The payload of the last message handed to send, for tests. */
    public static String lastPayload;

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type)
    {
        return new Text();
    }

    public void send(Message message) throws IOException
    {
        lastPayload = ((Text) message).text;
        if (!accept) {
            throw new IOException("billing stand-in: send refused (" + address + ")");
        }
    }

    public void close()
    {
    }

    private static class Text implements TextMessage
    {
        String address;
        String text;

        public void setAddress(String address)
        {
            this.address = address;
        }

        public void setPayloadText(String text)
        {
            this.text = text;
        }
    }
}
