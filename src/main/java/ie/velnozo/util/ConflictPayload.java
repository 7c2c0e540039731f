/*
 * Value holder for one record's sync conflict: local and remote data, their timestamps, and
 * whether accounts were just switched. Every field is set only in the constructor and has no
 * setter.
 */
package ie.velnozo.util;

public class ConflictPayload {
	
	private String mRecordId;
	private String mDataLocal;
	private String mDataRemote;
	private int mTimestampLocal;
	private int mTimestampRemote;
	private boolean mHasJustSwitchedAccounts;
	
	/**
	 * The argument order differs from the field order: flag, both timestamps, then record id,
	 * local data and remote data.
	 */
	public ConflictPayload (boolean hasJustSwitchedAccounts, int timestampLocal, int timestampRemote, String recordId, String dataLocal, String dataRemote)
	{
		mHasJustSwitchedAccounts = hasJustSwitchedAccounts;
		mTimestampLocal = timestampLocal;
		mTimestampRemote = timestampRemote;
		mRecordId = recordId;
		mDataLocal = dataLocal;
		mDataRemote = dataRemote;
	}

	public boolean getHasJustSwitchedAccounts() {
		return mHasJustSwitchedAccounts;
	}

	public int getTimestampLocal() {
		return mTimestampLocal;
	}

	public int getTimestampRemote() {
		return mTimestampRemote;
	}

	public String getRecordId() {
		return mRecordId;
	}

	public String getDataLocal() {
		return mDataLocal;
	}

	public String getDataRemote() {
		return mDataRemote;
	}
}
