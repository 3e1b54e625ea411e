package com.solsatra.external.billing;

import com.solsatra.android.GAND.GloftAS2M.S800x480.Game;

import java.util.HashSet;
import java.util.Set;

// Stand-in for the store's billing service, which cannot be had here: every purchase is refused
// (unpaid). Only a test's own call to answerPaid(true) makes purchases go through; the program
// never calls it. An item bought stays bought for the rest of the run.
public final class Billing implements Game.Billing {
	private static boolean paid;
	private static final Set<String> bought = new HashSet<>();
	
	public static void answerPaid(boolean answer) {
		paid = answer;
		bought.clear();
	}
	
	@Override
	public boolean isPurchased(String item) {
		return bought.contains(item);
	}
	
	@Override
	public boolean purchase(String item) {
		if (paid) {
			bought.add(item);
		}
		return bought.contains(item);
	}
}
