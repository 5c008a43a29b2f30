/*
 * Opens a chat WebSocket from the constructor, logs in from onOpen with PASS then NICK taken from
 * TwitchApi, and reacts to each incoming line in onMessage. All callbacks share the session and
 * closed fields: close() clears the session and sets closed, after which send does nothing and
 * onMessage stops before the listener. The exchange runs as login, then the greeting ending in
 * 376, then one join message, then shutdown on the next line or on an authentication failure
 * notice.
 */
package app.twitch;

import app.core.logging.Logger;

import java.io.IOException;
import java.net.URI;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * A one-shot connection that logs in, waits for reply 376, sends joinMessage once and then closes
 * on the server's next line.
 */
@ClientEndpoint
public class ChatClient {
 
	Session session = null;
	private MessageListener listener;
	/**
	 * Once true, send drops every message and onMessage returns before reaching the listener.
	 */
	boolean closed = false;

	private String joinMessage;
    private boolean closeAfterSend = false;
    

 
    /**
     * Without a listener, onMessage still logs and runs the join-and-close sequence, but hands
     * lines to no one.
     */
    public ChatClient(String joinChannelMessage) throws DeploymentException {
        this(joinChannelMessage, null);
    }

    /**
     * The listener is set before the connection opens, so it gets every line.
     */
    public ChatClient(String joinChannelMessage, MessageListener messageListener) throws DeploymentException {
        try {
        	joinMessage = joinChannelMessage;
        	listener = messageListener;
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            // Only DeploymentException propagates. Any other failure, such as a malformed URI, is
            // logged and swallowed, which leaves session null so later sends do nothing.
            container.connectToServer(this, new URI(TwitchApi.getChatUrl()));
        } catch (DeploymentException dme) {
        	Logger.getInstance().error("Twitch", "Connecting Twitch WebSocket: " + dme.getMessage());
            throw dme;
        } catch (Exception e) {
        	Logger.getInstance().error("Twitch", "Twitch WebSocket error: " + e.getMessage());
        }
    }
 
    @OnOpen
    public void onOpen(Session session) {
    	Logger.getInstance().info("Twitch", "Twitch connected for action"); 	
        this.session = session;
        closed = false;
        // PASS goes before NICK, as an IRC-style login expects, and send masks the token in the
        // log.
        send("PASS oauth:" + TwitchApi.getAccessToken());
        send("NICK " + TwitchApi.getUsername());
    }
 
    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
    	Logger.getInstance().info("Twitch", "Twitch closing after action"); 	
        this.session = null;
        closed = true;
        // session is already null here, so close() only marks the client closed again.
        close();
    }
 
    @OnMessage
    public void onMessage(String message) {
    	if (!message.contains("PING :")) {
    		Logger.getInstance().info("Twitch", "Twitch Chat message received: " + message); 	
    	}
    	if (message.contains("NOTICE * :Login authentication failed")) {
    		TwitchApi.setErrorMessage("Chat Authentication failed. Are you sure the credentials you filled in are correct? Please re-auth your Twitch account.");
    		close();
    	}

    	// This check runs before the listener call. The line that follows the join message
    	// therefore closes the socket, and the closed check below stops it from being passed on.
    	if (closeAfterSend) {
    		System.out.println("Command send and feedback, ending socket...");
    		close();
    	}
    	
    	if (closed) return;
    	
        if (listener != null) {
        	listener.handleMessage(message);
        }
        // 376 ends the server greeting: send the pending message, then close on the next line
        if (message.contains("tmi.twitch.tv 376")) {
        	send(joinMessage);
        	closeAfterSend = true;
        }
    }
 
    public void send(String message) {
    	if (closed) return;
    	if (message.contains("PASS oauth")) {
    		Logger.getInstance().info("Twitch", "Twitch sendMessage: PASS oauth: --REMOVED_IN_LOGGING--"); 
    	} else if (message.contains("PONG :")) {
    		Logger.getInstance().info("Twitch", "Twitch Chat PING PONG"); 
    	} else {
    		Logger.getInstance().info("Twitch", "Twitch Chat send message: " + message); 
    	}
        if (session != null) {
        	// The asynchronous send returns at once, and delivery is not awaited.
        	session.getAsyncRemote().sendText(message);
        }
    }
  
    public void close() {
        try {
        	if (session != null) {
        		session.close();
        	}
		} catch (IOException e) {
			// close failures are ignored
		}
        // These are reset even if closing threw, so the client counts as closed either way.
        session = null;
        closed = true;

    }
    

}
