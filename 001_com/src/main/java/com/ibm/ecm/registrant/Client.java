/*
 * Wraps one ZeroMQ DEALER socket on the in-process endpoint for request/reply exchanges with the
 * Registrant's registry side. A caller creates a Client, calls send and then close; LocalRegistry
 * makes a new Client for each operation and closes it in a finally block.
 */
package com.ibm.ecm.registrant;

import com.ibm.ecm.serviceability.NonServiceLogger;

import java.util.UUID;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

/**
 * ZMQ Client
 *
 */
public class Client {
    private ZMQ.Socket clientMQ;

    public Client() {
        String methodName = "constructor";
        NonServiceLogger.logEntry(Client.class, methodName);
        ZContext mqContext = Registrant.getInstance().getContext();
        // inproc endpoints are reachable only from sockets of the same ZContext, so the socket
        // comes from the Registrant's shared context.
        this.clientMQ = mqContext.createSocket(SocketType.DEALER);
        this.clientMQ.connect("inproc://client");
        NonServiceLogger.logInfo(Client.class, methodName, "Client connected to inproc://client");
        NonServiceLogger.logExit(Client.class, methodName);
    }

    public Message send(Message.Type type, String message, boolean waitForResponse) throws Exception {
        String methodName = "send";
        NonServiceLogger.logEntry(Client.class, methodName);

        // build message and send
        String messageId = UUID.randomUUID().toString();
        Message outgoing = new Message(null, messageId, type, message, null, null);
        
        // the payload may hold secrets, so only the type and id are logged
        NonServiceLogger.logDebug(Client.class, methodName, "Client is sending message to registry: " + outgoing.type() + "," + outgoing.id());
        outgoing.send(this.clientMQ);
        // Blocks until a reply arrives, whose id must equal the random id just sent; a reply to
        // some other request raises an exception instead of being returned.
        if (waitForResponse) {
            Message incoming = new Message(ZMsg.recvMsg(this.clientMQ));
            NonServiceLogger.logDebug(Client.class, methodName, "Client received response from registry: " + incoming);
            if (!incoming.id().equals(messageId))
                throw new Exception("Could not match message ID, expected '" + messageId + "' but received '" + incoming.id() + "'");
            NonServiceLogger.logExit(Client.class, methodName);
            return incoming;
        }
        
        // Sends without waiting always return null.
        return null;
    }

    public void close() {
        String methodName = "close";
        NonServiceLogger.logEntry(Client.class, methodName);
        this.clientMQ.close();
        NonServiceLogger.logExit(Client.class, methodName);
    }
}
