/*
 * Collects ConflictPayload entries in the order they are added and returns them as an array.
 */
package ie.velnozo.util;

import java.util.ArrayList;

public class ConflictListContainer
{
	private ArrayList<ConflictPayload> mConflicts = null;
	
	public ConflictListContainer()
	{
		mConflicts = new ArrayList<ConflictPayload>();
	}
	
	public void addConflict (ConflictPayload conflictPayload)
	{
		mConflicts.add(conflictPayload);
	}
	
	public ConflictPayload[] getConflicts ()
	{
		// An exactly sized array is filled and returned, so each call yields a new array and the
		// list is unchanged.
		ConflictPayload[] conflictsArray = new ConflictPayload[mConflicts.size()];
		mConflicts.toArray(conflictsArray);
		return conflictsArray;
	}
}
