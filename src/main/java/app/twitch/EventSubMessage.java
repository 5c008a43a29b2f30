/*
 * Parses a JSON message into an object whose metadata and payload sections are read through
 * getMetadata, getPayload and getMessageType, with the usual JSONObject accessors left available
 * for anything else. fromPayload wraps a payload JSON text in a fixed notification envelope. The
 * static fields call it at class loading to build sample whisper, subscription, cheer,
 * channel-points redemption and chat-notification messages. Because every sample goes through
 * fromPayload, getMessageType returns notification for each of them, and a sample payload that
 * failed to parse would make class initialisation fail.
 */
package app.twitch;

import org.json.JSONObject;

/**
 * Subclassing JSONObject makes the parsed message itself the root object, so has and optJSONObject
 * below work on its top-level keys.
 */
public class EventSubMessage extends JSONObject{
	

	
    /**
     * Parsing happens in the JSONObject constructor, which throws JSONException for text that is
     * not a JSON object.
     */
    public EventSubMessage(String json) {
        super(json);
    }
	
	/**
	 * There are three outcomes. It returns the message_type string when metadata has one, an empty
	 * string when metadata lacks the key, and the word error when there is no metadata object. For
	 * example, a message with metadata {} gives an empty string, and any fromPayload sample gives
	 * notification.
	 */
	public String getMessageType() {
		JSONObject metadata = getMetadata();
		if (metadata != null) {
			return metadata.optString("message_type", "");
		} else {
			return "error";
		}
	}
	
	/**
	 * Returns null both when the key is absent and when its value is not a JSON object, because
	 * optJSONObject gives null for non-objects, so callers must null-check.
	 */
	public JSONObject getMetadata() {
		if (this.has("metadata") ) {
			return this.optJSONObject("metadata");
		}
		return null;
	}
	
	/**
	 * Follows the same lookup rules as getMetadata, applied to the payload key. For samples this
	 * is the object text passed to fromPayload.
	 */
	public JSONObject getPayload() {
		if (this.has("payload") ) {
			return this.optJSONObject("payload");
		}
		return null;
	}
	
	// Wraps the given payload in a sample notification envelope
	public static EventSubMessage fromPayload(String dummyPayload) {
		// dummyPayload is spliced in as raw text, so it must itself be a complete JSON value or
		// the constructor throws. The envelope's subscription_type stays channel.follow whatever
		// the payload holds, so a sample's real event type is found only in
		// payload.subscription.type.
		return new EventSubMessage("{\r\n"
				+"    \"metadata\": {\r\n"
				+"        \"message_id\": \"befa7b53-d79d-478f-86b9-120f112b044e\",\r\n"
				+"        \"message_type\": \"notification\",\r\n"
				+"        \"message_timestamp\": \"2022-11-16T10:11:12.464757833Z\",\r\n"
				+"        \"subscription_type\": \"channel.follow\",\r\n"
				+"        \"subscription_version\": \"1\"\r\n"
				+"    },\r\n"
				+"    \"payload\": " + dummyPayload + "}");
	}
	
	/**
	 * Whisper event whose text sits at payload.event.whisper.text. Sender and receiver ids differ,
	 * and the subscription condition user_id matches the sender id.
	 */
	public static EventSubMessage whisperSecret = fromPayload(
			"{\r\n"
			+"  \"subscription\": {\r\n"
			+"    \"id\": \"7297f7eb-3bf5-461f-8ae6-7cd7781ebce3\",\r\n"
			+"    \"status\": \"enabled\",\r\n"
			+"    \"type\": \"user.whisper.message\",\r\n"
			+"    \"version\": \"1\",\r\n"
			+"    \"condition\": {\r\n"
			+"      \"user_id\": \"423374343\"\r\n"
			+"    },\r\n"
			+"    \"transport\": {\r\n"
			+"      \"method\": \"webhook\",\r\n"
			+"      \"callback\": \"https://example.com/webhooks/callback\"\r\n"
			+"    },\r\n"
			+"    \"created_at\": \"2024-02-23T21:12:33.771005262Z\"\r\n"
			+"  },\r\n"
			+"  \"event\": {\r\n"
			+"    \"from_user_id\": \"423374343\",\r\n"
			+"    \"from_user_login\": \"glowillig\",\r\n"
			+"    \"from_user_name\": \"glowillig\",\r\n"
			+"    \"to_user_id\": \"424596340\",\r\n"
			+"    \"to_user_login\": \"quotrok\",\r\n"
			+"    \"to_user_name\": \"quotrok\",\r\n"
			+"    \"whisper_id\": \"some-whisper-id\",\r\n"
			+"    \"whisper\": {\r\n"
			+"      \"text\": \"a secret\"\r\n"
			+"    }\r\n"
			+"  }\r\n"
			+"}"
			);
	/**
	 * Differs from whisperSecret only in whisper_id and text, giving a second distinct whisper
	 * with the same subscription and users.
	 */
	public static EventSubMessage whisperSecondMessage = fromPayload(
			"{\r\n"
			+"  \"subscription\": {\r\n"
			+"    \"id\": \"7297f7eb-3bf5-461f-8ae6-7cd7781ebce3\",\r\n"
			+"    \"status\": \"enabled\",\r\n"
			+"    \"type\": \"user.whisper.message\",\r\n"
			+"    \"version\": \"1\",\r\n"
			+"    \"condition\": {\r\n"
			+"      \"user_id\": \"423374343\"\r\n"
			+"    },\r\n"
			+"    \"transport\": {\r\n"
			+"      \"method\": \"webhook\",\r\n"
			+"      \"callback\": \"https://example.com/webhooks/callback\"\r\n"
			+"    },\r\n"
			+"    \"created_at\": \"2024-02-23T21:12:33.771005262Z\"\r\n"
			+"  },\r\n"
			+"  \"event\": {\r\n"
			+"    \"from_user_id\": \"423374343\",\r\n"
			+"    \"from_user_login\": \"glowillig\",\r\n"
			+"    \"from_user_name\": \"glowillig\",\r\n"
			+"    \"to_user_id\": \"424596340\",\r\n"
			+"    \"to_user_login\": \"quotrok\",\r\n"
			+"    \"to_user_name\": \"quotrok\",\r\n"
			+"    \"whisper_id\": \"12345678\",\r\n"
			+"    \"whisper\": {\r\n"
			+"      \"text\": \"a second message of text\"\r\n"
			+"    }\r\n"
			+"  }\r\n"
			+"}"
			);

	/**
	 * Same as whisperSecret except that the whisper object uses the key text2 instead of text, so
	 * a lookup of whisper.text finds nothing.
	 */
	public static EventSubMessage whisperTextVariant = fromPayload(
			"{\r\n"
			+"  \"subscription\": {\r\n"
			+"    \"id\": \"7297f7eb-3bf5-461f-8ae6-7cd7781ebce3\",\r\n"
			+"    \"status\": \"enabled\",\r\n"
			+"    \"type\": \"user.whisper.message\",\r\n"
			+"    \"version\": \"1\",\r\n"
			+"    \"condition\": {\r\n"
			+"      \"user_id\": \"423374343\"\r\n"
			+"    },\r\n"
			+"    \"transport\": {\r\n"
			+"      \"method\": \"webhook\",\r\n"
			+"      \"callback\": \"https://example.com/webhooks/callback\"\r\n"
			+"    },\r\n"
			+"    \"created_at\": \"2024-02-23T21:12:33.771005262Z\"\r\n"
			+"  },\r\n"
			+"  \"event\": {\r\n"
			+"    \"from_user_id\": \"423374343\",\r\n"
			+"    \"from_user_login\": \"glowillig\",\r\n"
			+"    \"from_user_name\": \"glowillig\",\r\n"
			+"    \"to_user_id\": \"424596340\",\r\n"
			+"    \"to_user_login\": \"quotrok\",\r\n"
			+"    \"to_user_name\": \"quotrok\",\r\n"
			+"    \"whisper_id\": \"some-whisper-id\",\r\n"
			+"    \"whisper\": {\r\n"
			+"      \"text2\": \"a secret\"\r\n"
			+"    }\r\n"
			+"  }\r\n"
			+"}"
			);
	
	/**
	 * Non-gift channel.subscribe event with the tier string 1000. Tier and is_gift sit directly in
	 * payload.event, not in a nested object.
	 */
	public static EventSubMessage subscribeSample = fromPayload(
			"{\r\n"
			+"    \"subscription\": {\r\n"
			+"        \"id\": \"f1c2a387-161a-49f9-a165-0f21d7a4e1c4\",\r\n"
			+"        \"type\": \"channel.subscribe\",\r\n"
			+"        \"version\": \"1\",\r\n"
			+"        \"status\": \"enabled\",\r\n"
			+"        \"cost\": 0,\r\n"
			+"        \"condition\": {\r\n"
			+"           \"broadcaster_user_id\": \"1337\"\r\n"
			+"        },\r\n"
			+"         \"transport\": {\r\n"
			+"            \"method\": \"webhook\",\r\n"
			+"            \"callback\": \"https://example.com/webhooks/callback\"\r\n"
			+"        },\r\n"
			+"        \"created_at\": \"2019-11-16T10:11:12.634234626Z\"\r\n"
			+"    },\r\n"
			+"    \"event\": {\r\n"
			+"        \"user_id\": \"1234\",\r\n"
			+"        \"user_login\": \"cool_user\",\r\n"
			+"        \"user_name\": \"Cool_User\",\r\n"
			+"        \"broadcaster_user_id\": \"1337\",\r\n"
			+"        \"broadcaster_user_login\": \"cooler_user\",\r\n"
			+"        \"broadcaster_user_name\": \"Cooler_User\",\r\n"
			+"        \"tier\": \"1000\",\r\n"
			+"        \"is_gift\": false\r\n"
			+"    }\r\n"
			+"}");
	
	/**
	 * Gifted counterpart of subscribeSample, with a different user_id, tier 2000 and is_gift true;
	 * every other field is equal.
	 */
	public static EventSubMessage subscribeGiftSample = fromPayload(
			"{\r\n"
			+"    \"subscription\": {\r\n"
			+"        \"id\": \"f1c2a387-161a-49f9-a165-0f21d7a4e1c4\",\r\n"
			+"        \"type\": \"channel.subscribe\",\r\n"
			+"        \"version\": \"1\",\r\n"
			+"        \"status\": \"enabled\",\r\n"
			+"        \"cost\": 0,\r\n"
			+"        \"condition\": {\r\n"
			+"           \"broadcaster_user_id\": \"1337\"\r\n"
			+"        },\r\n"
			+"         \"transport\": {\r\n"
			+"            \"method\": \"webhook\",\r\n"
			+"            \"callback\": \"https://example.com/webhooks/callback\"\r\n"
			+"        },\r\n"
			+"        \"created_at\": \"2019-11-16T10:11:12.634234626Z\"\r\n"
			+"    },\r\n"
			+"    \"event\": {\r\n"
			+"        \"user_id\": \"6789\",\r\n"
			+"        \"user_login\": \"cool_user\",\r\n"
			+"        \"user_name\": \"Cool_User\",\r\n"
			+"        \"broadcaster_user_id\": \"1337\",\r\n"
			+"        \"broadcaster_user_login\": \"cooler_user\",\r\n"
			+"        \"broadcaster_user_name\": \"Cooler_User\",\r\n"
			+"        \"tier\": \"2000\",\r\n"
			+"        \"is_gift\": true\r\n"
			+"    }\r\n"
			+"}");
	

	
	/**
	 * Named cheer of 67001 bits with a chat message and is_anonymous false, so the user fields are
	 * all filled strings.
	 */
	public static EventSubMessage cheerSample = fromPayload(
			 "{\r\n"
			+"    \"subscription\": {\r\n"
			+"        \"id\": \"f1c2a387-161a-49f9-a165-0f21d7a4e1c4\",\r\n"
			+"        \"type\": \"channel.cheer\",\r\n"
			+"        \"version\": \"1\",\r\n"
			+"        \"status\": \"enabled\",\r\n"
			+"        \"cost\": 0,\r\n"
			+"        \"condition\": {\r\n"
			+"            \"broadcaster_user_id\": \"1337\"\r\n"
			+"        },\r\n"
			+"         \"transport\": {\r\n"
			+"            \"method\": \"webhook\",\r\n"
			+"            \"callback\": \"https://example.com/webhooks/callback\"\r\n"
			+"        },\r\n"
			+"        \"created_at\": \"2019-11-16T10:11:12.634234626Z\"\r\n"
			+"    },\r\n"
			+"    \"event\": {\r\n"
			+"        \"is_anonymous\": false,\r\n"
			+"        \"user_id\": \"bhfd8894\","
			+"        \"user_login\": \"james\","
			+"        \"user_name\": \"James\","
			+"        \"broadcaster_user_id\": \"1337\",\r\n"
			+"        \"broadcaster_user_login\": \"cooler_user\",\r\n"
			+"        \"broadcaster_user_name\": \"Cooler_User\",\r\n"
			+"        \"message\": \"pogchamp is the ruler\",\r\n"
			+"        \"bits\": 67001\r\n"
			+"    }\r\n"
			+"}");

	/**
	 * Anonymous cheer: is_anonymous is true, user_id, user_login and user_name are JSON null,
	 * message is an empty string and bits is 500. It covers the case where no cheering user is
	 * known.
	 */
	public static EventSubMessage cheerAnonymousSample = fromPayload(
			 "{\r\n"
			+"    \"subscription\": {\r\n"
			+"        \"id\": \"f1c2a387-161a-49f9-a165-0f21d7a4e1c4\",\r\n"
			+"        \"type\": \"channel.cheer\",\r\n"
			+"        \"version\": \"1\",\r\n"
			+"        \"status\": \"enabled\",\r\n"
			+"        \"cost\": 0,\r\n"
			+"        \"condition\": {\r\n"
			+"            \"broadcaster_user_id\": \"1337\"\r\n"
			+"        },\r\n"
			+"         \"transport\": {\r\n"
			+"            \"method\": \"webhook\",\r\n"
			+"            \"callback\": \"https://example.com/webhooks/callback\"\r\n"
			+"        },\r\n"
			+"        \"created_at\": \"2019-11-16T10:11:12.634234626Z\"\r\n"
			+"    },\r\n"
			+"    \"event\": {\r\n"
			+"        \"is_anonymous\": true,\r\n"
			+"        \"user_id\": null,\r\n"
			+"        \"user_login\": null, \r\n"
			+"        \"user_name\": null, \r\n"
			+"        \"broadcaster_user_id\": \"1337\",\r\n"
			+"        \"broadcaster_user_login\": \"cooler_user\",\r\n"
			+"        \"broadcaster_user_name\": \"Cooler_User\",\r\n"
			+"        \"message\": \"\",\r\n"
			+"        \"bits\": 500\r\n"
			+"    }\r\n"
			+"}");
	
	/**
	 * Custom reward redemption in which the condition reward_id and the reward id are the same
	 * value. The reward cost is 100, user_input holds free text and status is unfulfilled.
	 */
	public static EventSubMessage redemptionSample = fromPayload("{\r\n"
			 + "    \"subscription\": {\r\n"
			 + "        \"id\": \"f1c2a387-161a-49f9-a165-0f21d7a4e1c4\",\r\n"
			 + "        \"type\": \"channel.channel_points_custom_reward_redemption.add\",\r\n"
			 + "        \"version\": \"1\",\r\n"
			 + "        \"status\": \"enabled\",\r\n"
			 + "        \"cost\": 0,\r\n"
			 + "        \"condition\": {\r\n"
			 + "            \"broadcaster_user_id\": \"1337\",\r\n"
			 + "            \"reward_id\": \"92af127c-7326-4483-a52b-b0da0be61c01\" \r\n"
			 + "        },\r\n"
			 + "         \"transport\": {\r\n"
			 + "            \"method\": \"webhook\",\r\n"
			 + "            \"callback\": \"https://example.com/webhooks/callback\"\r\n"
			 + "        },\r\n"
			 + "        \"created_at\": \"2019-11-16T10:11:12.634234626Z\"\r\n"
			 + "    },\r\n"
			 + "    \"event\": {\r\n"
			 + "        \"id\": \"17fa2df1-ad76-4804-bfa5-a40ef63efe63\",\r\n"
			 + "        \"broadcaster_user_id\": \"1337\",\r\n"
			 + "        \"broadcaster_user_login\": \"cool_user\",\r\n"
			 + "        \"broadcaster_user_name\": \"Cool_User\",\r\n"
			 + "        \"user_id\": \"9001\",\r\n"
			 + "        \"user_login\": \"cooler_user\",\r\n"
			 + "        \"user_name\": \"Cooler_User\",\r\n"
			 + "        \"user_input\": \"pogchamp\",\r\n"
			 + "        \"status\": \"unfulfilled\",\r\n"
			 + "        \"reward\": {\r\n"
			 + "            \"id\": \"92af127c-7326-4483-a52b-b0da0be61c01\",\r\n"
			 + "            \"title\": \"title\",\r\n"
			 + "            \"cost\": 100,\r\n"
			 + "            \"prompt\": \"reward prompt\"\r\n"
			 + "        },\r\n"
			 + "        \"redeemed_at\": \"2020-07-15T17:16:03.17106713Z\"\r\n"
			 + "    }\r\n"
			 + "}");
	

	
	/**
	 * Identical text to redemptionSample, event id included, so processing both presents one
	 * redemption twice.
	 */
	public static EventSubMessage redemptionDuplicateSample = fromPayload("{\r\n"
			 + "    \"subscription\": {\r\n"
			 + "        \"id\": \"f1c2a387-161a-49f9-a165-0f21d7a4e1c4\",\r\n"
			 + "        \"type\": \"channel.channel_points_custom_reward_redemption.add\",\r\n"
			 + "        \"version\": \"1\",\r\n"
			 + "        \"status\": \"enabled\",\r\n"
			 + "        \"cost\": 0,\r\n"
			 + "        \"condition\": {\r\n"
			 + "            \"broadcaster_user_id\": \"1337\",\r\n"
			 + "            \"reward_id\": \"92af127c-7326-4483-a52b-b0da0be61c01\" \r\n"
			 + "        },\r\n"
			 + "         \"transport\": {\r\n"
			 + "            \"method\": \"webhook\",\r\n"
			 + "            \"callback\": \"https://example.com/webhooks/callback\"\r\n"
			 + "        },\r\n"
			 + "        \"created_at\": \"2019-11-16T10:11:12.634234626Z\"\r\n"
			 + "    },\r\n"
			 + "    \"event\": {\r\n"
			 + "        \"id\": \"17fa2df1-ad76-4804-bfa5-a40ef63efe63\",\r\n"
			 + "        \"broadcaster_user_id\": \"1337\",\r\n"
			 + "        \"broadcaster_user_login\": \"cool_user\",\r\n"
			 + "        \"broadcaster_user_name\": \"Cool_User\",\r\n"
			 + "        \"user_id\": \"9001\",\r\n"
			 + "        \"user_login\": \"cooler_user\",\r\n"
			 + "        \"user_name\": \"Cooler_User\",\r\n"
			 + "        \"user_input\": \"pogchamp\",\r\n"
			 + "        \"status\": \"unfulfilled\",\r\n"
			 + "        \"reward\": {\r\n"
			 + "            \"id\": \"92af127c-7326-4483-a52b-b0da0be61c01\",\r\n"
			 + "            \"title\": \"title\",\r\n"
			 + "            \"cost\": 100,\r\n"
			 + "            \"prompt\": \"reward prompt\"\r\n"
			 + "        },\r\n"
			 + "        \"redeemed_at\": \"2020-07-15T17:16:03.17106713Z\"\r\n"
			 + "    }\r\n"
			 + "}");
	
	/**
	 * channel.chat.notification with notice_type resub. The resub object holds cumulative_months
	 * 10 and sub_plan 1000, and the message text is empty. sub and every other notice object are
	 * null, so only the resub branch carries data.
	 */
	public static EventSubMessage resubNotificationSample = fromPayload("{\r\n"
			 + "  \"subscription\": {\r\n"
			 + "    \"id\": \"dc1a3cfc-a930-4972-bf9e-0ffc4e7a8996\",\r\n"
			 + "    \"status\": \"enabled\",\r\n"
			 + "    \"type\": \"channel.chat.notification\",\r\n"
			 + "    \"version\": \"1\",\r\n"
			 + "    \"condition\": {\r\n"
			 + "      \"broadcaster_user_id\": \"1971641\",\r\n"
			 + "      \"user_id\": \"2914196\"\r\n"
			 + "    },\r\n"
			 + "    \"transport\": {\r\n"
			 + "      \"method\": \"websocket\",\r\n"
			 + "      \"session_id\": \"AgoQOtgGkFvXRlSkij343CndhIGY2VsbC1h\"\r\n"
			 + "    },\r\n"
			 + "    \"created_at\": \"2023-10-06T18:04:38.807682738Z\",\r\n"
			 + "    \"cost\": 0\r\n"
			 + "  },\r\n"
			 + "  \"event\": {\r\n"
			 + "    \"broadcaster_user_id\": \"1971641\",\r\n"
			 + "    \"broadcaster_user_login\": \"streamer\",\r\n"
			 + "    \"broadcaster_user_name\": \"streamer\",\r\n"
			 + "    \"chatter_user_id\": \"49912639\",\r\n"
			 + "    \"chatter_user_login\": \"viewer23\",\r\n"
			 + "    \"chatter_user_name\": \"viewer23\",\r\n"
			 + "    \"chatter_is_anonymous\": false,\r\n"
			 + "    \"color\": \"\",\r\n"
			 + "    \"badges\": [],\r\n"
			 + "    \"system_message\": \"viewer23 subscribed at Tier 1. They've subscribed for 10 months!\",\r\n"
			 + "    \"message_id\": \"d62235c8-47ff-a4f4--84e8-5a29a65a9c03\",\r\n"
			 + "    \"message\": {\r\n"
			 + "      \"text\": \"\",\r\n"
			 + "      \"fragments\": []\r\n"
			 + "    },\r\n"
			 + "    \"notice_type\": \"resub\",\r\n"
			 + "    \"sub\": null,\r\n"
			 + "    \"resub\": {\r\n"
			 + "      \"cumulative_months\": 10,\r\n"
			 + "      \"duration_months\": 0,\r\n"
			 + "      \"streak_months\": null,\r\n"
			 + "      \"sub_plan\": \"1000\",\r\n"
			 + "      \"is_gift\": false,\r\n"
			 + "      \"gifter_is_anonymous\": null,\r\n"
			 + "      \"gifter_user_id\": null,\r\n"
			 + "      \"gifter_user_name\": null,\r\n"
			 + "      \"gifter_user_login\": null\r\n"
			 + "    },\r\n"
			 + "    \"sub_gift\": null,\r\n"
			 + "    \"community_sub_gift\": null,\r\n"
			 + "    \"gift_paid_upgrade\": null,\r\n"
			 + "    \"prime_paid_upgrade\": null,\r\n"
			 + "    \"pay_it_forward\": null,\r\n"
			 + "    \"raid\": null,\r\n"
			 + "    \"unraid\": null,\r\n"
			 + "    \"announcement\": null,\r\n"
			 + "    \"bits_badge_tier\": null,\r\n"
			 + "    \"charity_donation\": null,\r\n"
			 + "    \"shared_chat_sub\": null,\r\n"
			 + "    \"shared_chat_resub\": null,\r\n"
			 + "    \"shared_chat_sub_gift\": null,\r\n"
			 + "    \"shared_chat_community_sub_gift\": null,\r\n"
			 + "    \"shared_chat_gift_paid_upgrade\": null,\r\n"
			 + "    \"shared_chat_prime_paid_upgrade\": null,\r\n"
			 + "    \"shared_chat_pay_it_forward\": null,\r\n"
			 + "    \"shared_chat_raid\": null,\r\n"
			 + "    \"shared_chat_announcement\": null,\r\n"
			 + "    \"source_broadcaster_user_id\": null,\r\n"
			 + "    \"source_broadcaster_user_login\": null,\r\n"
			 + "    \"source_broadcaster_user_name\": null,\r\n"
			 + "    \"source_message_id\": null,\r\n"
			 + "    \"source_badges\": null\r\n"
			 + "  }\r\n"
			 + "}");
	
	/**
	 * Same envelope and chatter as resubNotificationSample, but with notice_type sub. The sub
	 * object holds sub_plan 1000, is_prime false and duration_months 0, resub is null, and the
	 * message text is non-empty.
	 */
	public static EventSubMessage subNotificationSample = fromPayload("{\r\n"
			 + "  \"subscription\": {\r\n"
			 + "    \"id\": \"dc1a3cfc-a930-4972-bf9e-0ffc4e7a8996\",\r\n"
			 + "    \"status\": \"enabled\",\r\n"
			 + "    \"type\": \"channel.chat.notification\",\r\n"
			 + "    \"version\": \"1\",\r\n"
			 + "    \"condition\": {\r\n"
			 + "      \"broadcaster_user_id\": \"1971641\",\r\n"
			 + "      \"user_id\": \"2914196\"\r\n"
			 + "    },\r\n"
			 + "    \"transport\": {\r\n"
			 + "      \"method\": \"websocket\",\r\n"
			 + "      \"session_id\": \"AgoQOtgGkFvXRlSkij343CndhIGY2VsbC1h\"\r\n"
			 + "    },\r\n"
			 + "    \"created_at\": \"2023-10-06T18:04:38.807682738Z\",\r\n"
			 + "    \"cost\": 0\r\n"
			 + "  },\r\n"
			 + "  \"event\": {\r\n"
			 + "    \"broadcaster_user_id\": \"1971641\",\r\n"
			 + "    \"broadcaster_user_login\": \"streamer\",\r\n"
			 + "    \"broadcaster_user_name\": \"streamer\",\r\n"
			 + "    \"chatter_user_id\": \"49912639\",\r\n"
			 + "    \"chatter_user_login\": \"viewer23\",\r\n"
			 + "    \"chatter_user_name\": \"viewer23\",\r\n"
			 + "    \"chatter_is_anonymous\": false,\r\n"
			 + "    \"color\": \"\",\r\n"
			 + "    \"badges\": [],\r\n"
			 + "    \"system_message\": \"viewer23 subscribed at Tier 1. They've subscribed for 10 months!\",\r\n"
			 + "    \"message_id\": \"d62235c8-47ff-a4f4--84e8-5a29a65a9c03\",\r\n"
			 + "    \"message\": {\r\n"
			 + "      \"text\": \"Deze heeft wel een message. Even kijken of het werkt?\",\r\n"
			 + "      \"fragments\": []\r\n"
			 + "    },\r\n"
			 + "    \"notice_type\": \"sub\",\r\n"
			 + "    \"sub\": {\r\n"
			 + "      \"sub_plan\": \"1000\",\r\n"
			 + "      \"is_prime\": false,\r\n"
			 + "      \"duration_months\": 0,\r\n"
			 + "    },\r\n"
			 + "    \"resub\": null,\r\n"
			 + "    \"sub_gift\": null,\r\n"
			 + "    \"community_sub_gift\": null,\r\n"
			 + "    \"gift_paid_upgrade\": null,\r\n"
			 + "    \"prime_paid_upgrade\": null,\r\n"
			 + "    \"pay_it_forward\": null,\r\n"
			 + "    \"raid\": null,\r\n"
			 + "    \"unraid\": null,\r\n"
			 + "    \"announcement\": null,\r\n"
			 + "    \"bits_badge_tier\": null,\r\n"
			 + "    \"charity_donation\": null,\r\n"
			 + "    \"shared_chat_sub\": null,\r\n"
			 + "    \"shared_chat_resub\": null,\r\n"
			 + "    \"shared_chat_sub_gift\": null,\r\n"
			 + "    \"shared_chat_community_sub_gift\": null,\r\n"
			 + "    \"shared_chat_gift_paid_upgrade\": null,\r\n"
			 + "    \"shared_chat_prime_paid_upgrade\": null,\r\n"
			 + "    \"shared_chat_pay_it_forward\": null,\r\n"
			 + "    \"shared_chat_raid\": null,\r\n"
			 + "    \"shared_chat_announcement\": null,\r\n"
			 + "    \"source_broadcaster_user_id\": null,\r\n"
			 + "    \"source_broadcaster_user_login\": null,\r\n"
			 + "    \"source_broadcaster_user_name\": null,\r\n"
			 + "    \"source_message_id\": null,\r\n"
			 + "    \"source_badges\": null\r\n"
			 + "  }\r\n"
			 + "}");
	

}
