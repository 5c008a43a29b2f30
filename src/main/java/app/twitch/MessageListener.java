/*
 * Callback that ChatClient invokes with each raw chat line it passes on.
 */
package app.twitch;

public interface MessageListener {
	
	public void handleMessage(String message);

}
