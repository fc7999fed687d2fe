/*
 * Models the multipart ZeroMQ messages exchanged with the registry and converts them to and from
 * ZMsg. A message is routing header frames, an empty delimiter frame, then id, type, data, reply
 * code and timestamp frames, in that order. Outgoing messages are built from strings by the list
 * constructor and written by send. Incoming ones are parsed by the ZMsg constructor, which fills a
 * missing code and timestamp with defaults, and accessors turn frames back into strings, Type and
 * ReplyCode values.
 */
package com.ibm.ecm.registrant;

import com.ibm.ecm.serviceability.NonServiceLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.zeromq.ZFrame;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

/**
 * ZMQ Message
 *
 */
public class Message {
    /**
     * The constant's name, not its label, goes on the wire: the list constructor writes
     * type.name() and type() maps it back with valueOf, so renaming a constant changes the
     * exchanged text.
     */
    public enum Type {
        /**
        * Wopi server discovers its capabilities
        */
        DCAP ("Discover Capabilities"),
        /**
        * CP4D tenant server registers itself
        */
        RSVR ("Register Server"),
        /**
         * CP4D tenant server deregisters itself
         */
        DSVR ("Deregister Server"),
        /**
         * CP4D tenant server registers its document edit sessions
         */
        REDT ("Register Edit Session"),
        /**
         * CP4D tenant server deregisters a document edit session
         */
        DEDT ("Deregister Edit Session"), 
        /**
         * Heartbeat message
         */
        BEAT ("Registry heartbeat");
        
        public final String label;
        
        Type(String label) {
            this.label = label;
        }
    }
    
    /**
     * Sent and parsed by name like Type; UNKNOWN fills the code frame whenever no code is given or
     * received, as in every request a Client builds.
     */
    public enum ReplyCode {
        UNKNOWN,
        SUCCESS,
        CAPABILITIES_NOT_REGISTERED,
        MESSAGE_UNEXPECTED_TYPE,
        SERVER_INVALID,
        SERVER_UNABLE_TO_REGISTER,
        SERVER_DUPLICATE_ID,
        ACCESS_TOKEN_INVALID,
        ACCESS_TOKEN_INVALID_SERVER,
        ACCESS_TOKEN_INVALID_EDIT_SESSION,
        ACCESS_TOKEN_INACTIVATED,
        ACCESS_TOKEN_INVALID_DOCUMENT,
        ACCESS_TOKEN_UNABLE_TO_VALIDATE
    }
    
    /**
     * Frames before the empty delimiter; on a received message the first one is read as the sender
     * id.
     */
    protected List<ZFrame> headers;
    protected ZFrame id;
    protected ZFrame type;
    protected ZFrame data; // payload, either a plain string or a JSON string
    protected ZFrame code;
    protected ZFrame timestamp;

    Message() {
        this.headers = new ArrayList<>();
        this.id = null;
        this.type = null;
        this.data = null;
        this.code = null;
        this.timestamp = null;
    }    
    
    /**
     * Consumes the ZMsg: every frame is popped and kept as a field, then the emptied container is
     * destroyed, so the caller must not reuse it.
     */
    Message(ZMsg message) {
        this.headers = new ArrayList<>();
        this.id = null;
        this.type = null;
        this.data = null;
        this.code = null;
        this.timestamp = null;
        
        boolean eoh = false;
        while (message.size() > 0) {
            ZFrame f = message.pop();
            // Only the first empty frame ends the headers; later empty frames count as fields, so
            // an empty data frame still lands in data. A message with no empty frame puts all
            // frames into headers and leaves id, type and data null, and frames after the
            // timestamp are dropped.
            if (f.size() <= 0 && !eoh)
                eoh = true; // found end of headers delimiter
            else if (!eoh)
                this.headers.add(f);
            else if (this.id == null)
                this.id = f;
            else if (this.type == null)
                this.type = f;
            else if (this.data == null)
                this.data = f;
            else if (this.code == null)
                this.code = f;
            else if (this.timestamp == null)
                this.timestamp = f;
        }
        
        if (this.code == null)
            this.code = new ZFrame(ReplyCode.UNKNOWN.name());
        if (this.timestamp == null)
            this.timestamp = new ZFrame(String.valueOf(System.currentTimeMillis()));
        message.destroy();
    }

    /**
     * Example: (null, "abc", RSVR, null, null, null) gives no headers and frames abc, RSVR, empty
     * data, UNKNOWN and the current millis; type must be non-null because its name is read
     * unconditionally.
     */
    Message(List<String> headers, String id, Type type, String data, ReplyCode code, Long timestamp) {
        if (id == null)
            id = UUID.randomUUID().toString();
        if (data == null)
            data = "";
        if (code == null)
            code = ReplyCode.UNKNOWN;
        if (timestamp == null)
            timestamp = System.currentTimeMillis();
        
        this.headers = new ArrayList<>();
        if (headers != null)
            headers.forEach(h -> {this.headers.add(new ZFrame(h));});
        this.id = new ZFrame(id);
        this.type = new ZFrame(type.name());
        this.data = new ZFrame(data);
        this.code = new ZFrame(code.name());
        this.timestamp = new ZFrame(String.valueOf(timestamp));
    }

    void send(ZMQ.Socket socket) {
    	String methodName = "send";
        NonServiceLogger.logEntry(Message.class, methodName);
        this.toZMsg().send(socket);
        NonServiceLogger.logExit(Message.class, methodName);
    }
    
    /**
     * Always emits the delimiter plus exactly five field frames, substituting empty data, UNKNOWN
     * and the current time for null fields, so the parser on the other side sees one layout; id
     * and type must be set.
     */
    private ZMsg toZMsg() {
        ZMsg message = new ZMsg();
        
        // headers
        this.headers.forEach(h -> message.append(h.getData()));
        
        // delimiter
        message.append("");
        
        // id
        message.append(this.id.getData());

        // type
        message.append(this.type.getData());

        // data
        if (this.data != null)
            message.append(this.data.getData());
        else
            message.append("");
        
        // code, if missing default to UNKNOWN
        if (this.code != null)
            message.append(this.code.getData());
        else
            message.append(ReplyCode.UNKNOWN.name());
        
        // timestamp, if missing default to current
        if (this.timestamp != null)
            message.append(this.timestamp.getData());
        else
            message.append(String.valueOf(System.currentTimeMillis()));
        
        return message;
    }
    
    protected List<ZFrame> headers() {
        return this.headers;
    }
    
    /**
     * null when no header frame exists, as on messages built with a null header list.
     */
    String senderId() {
        return (this.headers.size() < 1 ? null : headers.get(0).toString());
    }
    
    String id() {
        return (this.id == null ? null : this.id.toString());
    }

    /**
     * type() and code() use valueOf, which throws IllegalArgumentException when the frame text is
     * not a constant name.
     */
    Type type() {
        return (this.type == null ? null : Type.valueOf(this.type.toString()));
    }
    
    String data() {
        return (this.data == null ? null : this.data.toString());
    }

    ReplyCode code() {
        return (this.code == null ? null : ReplyCode.valueOf(this.code.toString()));
    }
    
    private long timestamp() {
        return (this.timestamp == null ? -1 : Long.parseLong(this.timestamp.toString()));
    }
    
    void destroy() {
        this.headers.forEach(h -> {h.destroy();});
        this.headers.clear();
        if (this.id != null)
            this.id.destroy();
        if (this.type != null)
            this.type.destroy();
        if (this.data != null)
            this.data.destroy();
        if (this.code != null)
            this.code.destroy();
        if (this.timestamp != null)
            this.timestamp.destroy();
    }
    
    @Override
    public String toString() {
        return "[" + 
                "[" + this.headers().stream().map(ZFrame::toString).collect(Collectors.joining(",")) + "]," +
                this.id() + "," +
                this.type() + "," +
                this.data() + "," +
                this.code() + "," +
                this.timestamp() + 
                "]";
    }
}
