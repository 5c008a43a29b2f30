/*
 * A background thread that, every 5000 ms without end, refreshes TwitchApi and parses its stream,
 * follower and follower-total responses into StateStore values. ViewerCount and FollowerTotal are
 * written on every poll that parses. FollowerCount and LatestFollower are written only when they
 * differ from what this instance last stored. A JSONException in any update is swallowed, so that
 * key keeps its previous value until a later poll succeeds.
 */
package app.twitch;

import app.core.logging.Logger;
import app.core.state.StateStore;
import app.core.state.variables.FollowerCount;
import app.core.state.variables.FollowerTotal;
import app.core.state.variables.LatestFollower;
import app.core.state.variables.ViewerCount;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsPoller extends Thread {
	
	private ArrayList<String> pendingQueue = new ArrayList<String>();
	/**
	 * -1 makes the first parsed total, even 0, count as a change so it is stored.
	 */
	private int lastFollowerCount = -1;
	/**
	 * Compared case-insensitively, so a name that changes only in case is not stored again.
	 */
	private String lastFollowerName = "";
	
	
	@Override
	public void run() {
		while (true) {
			TwitchApi.refresh();
			
			updateViewerCount(TwitchApi.getStreamData());
			updateFollowerCount(TwitchApi.getFollowerData());
			updateFollowerTotal(TwitchApi.getFollowerTotalData());
			try {
				// An interrupt only cuts this sleep short, and the loop carries on.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				
			}
		}
	}
	
	private void updateViewerCount(String response) {
		try {
        	JSONObject streamDetails = new JSONObject(response);
	        if (streamDetails.has("data")) {
	        	JSONArray data = streamDetails.getJSONArray("data");
	        	// Only the first entry of data is read. An empty array leaves ViewerCount
	        	// unchanged and logs nothing.
	        	if (data.length() > 0) {
	        		JSONObject streamInfo = data.getJSONObject(0);
	        		if (streamInfo.has("viewer_count")) {
	        			int viewercount = streamInfo.getInt("viewer_count");
	    	        	StateStore.getInstance().set(ViewerCount.KEY,  viewercount + "");
	        		} else {
	        			Logger.getInstance().error("Twitch", "Cannot retrieve the viewer count. Information is not provided by Twitch context.");
	        		}
	        	}
	        }
		} catch (JSONException e) {
			
		}

	}
	
	private void updateFollowerCount(String response) {
		try {
			JSONObject followerData = new JSONObject(response);
			if (followerData.has("total")) {
				int total = followerData.getInt("total");
				// Example: totals of 120, 120 and 121 over three polls write 120 and then 121,
				// skipping the repeat.
				if (total != lastFollowerCount) {
					StateStore.getInstance().set(FollowerCount.KEY, total + "");
					lastFollowerCount = total;
				}
			} else {
				Logger.getInstance().error("Twitch", "Cannot retrieve the follower count. Information is not provided by Twitch context.");
			}
			
			if (followerData.has("data")) {
				JSONArray data = followerData.getJSONArray("data");
				if (data.length() > 0) {
					JSONObject observedFollower = data.getJSONObject(0);
					if (observedFollower != null) {
						// optString yields an empty string for a missing user_name, which the
						// blank check then skips.
						String followName = observedFollower.optString("user_name");
						if (followName != null && !followName.isBlank() && !followName.equalsIgnoreCase(lastFollowerName)) {
							StateStore.getInstance().set(LatestFollower.KEY, followName);
							lastFollowerName = followName;
						}
					}
				}
			}
		} catch (JSONException e) {
			
		}
	}
	
	private void updateFollowerTotal(String response) {
		try {
			JSONObject followerData = new JSONObject(response);
			if (followerData.has("total")) {
				// Unlike updateFollowerCount, this writes on every successful poll, even when the
				// total is unchanged.
				int total = followerData.getInt("total");
				StateStore.getInstance().set(FollowerTotal.KEY, total + "");
			} else {
				Logger.getInstance().error("Twitch", "Cannot retrieve the follower count. Information is not provided by Twitch context.");
			}
		} catch (JSONException e) {
			
		}
	}
	
}
