/*
 * Names the state entries set from events, each with a fixed key string.
 */
package app.core.state;

import java.util.Locale;

/**
 * The state keys written from Twitch events.
 */
public enum StateKeys {
	LAST_FOLLOWER,
	LAST_SUBSCRIBER,
	LAST_GIFTER,
	LAST_GIFT_RECIPIENT,
	LAST_CHEERER,
	LAST_CHEER_BITS,
	LAST_CHEER_MESSAGE,
	LAST_RAIDER,
	LAST_RAID_VIEWERS,
	LAST_REDEEM_USER,
	LAST_REDEEM_INPUT,
	LAST_WHISPER_USER,
	LAST_WHISPER_MESSAGE;

	/**
	 * LAST_RAIDER gives twitch_last_raider; Locale.ROOT keeps the lowercasing locale-independent.
	 */
	public final String key = "twitch_" + name().toLowerCase(Locale.ROOT);
}
