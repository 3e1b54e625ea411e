package com.solsatra.external.network;

import com.solsatra.android.GAND.GloftAS2M.S800x480.Game;

// Stand-in for the social network service, which cannot be had here: never connected, status "off",
// no messages, and nothing is sent.
public final class Network implements Game.Network {
	@Override
	public boolean isConnected() {
		return false;
	}
	
	@Override
	public int getMessageCount() {
		return 0;
	}
	
	@Override
	public String getStatus() {
		return "off";
	}
	
	@Override
	public String getStatusText() {
		return null;
	}
	
	@Override
	public void submitScore(int levelIndex, int score) {
	}
}
