/*
 * Pairs the strum parts offered for syncing with a count of parts left out; the sync dialog adds
 * that count to the chosen index before requesting fill time.
 */
package uk.co.mivavan.music.strumpypro;

import java.util.ArrayList;

public class SyncPhraseListResult {

	private ArrayList<StrumPart> availableStrumParts= null;
	/**
	 * For example, picking list entry 2 with 3 discarded passes index 5 to getFillTime.
	 */
	private int discardedPartCount= 0;
	
	public SyncPhraseListResult(ArrayList<StrumPart> availableStrumParts, int discardedPartCount) {
		super();
		this.availableStrumParts = availableStrumParts;
		this.discardedPartCount = discardedPartCount;
	}

	public ArrayList<StrumPart> getAvailableStrumParts() {
		return availableStrumParts;
	}

	public int getDiscardedPartCount() {
		return discardedPartCount;
	}
	
}
