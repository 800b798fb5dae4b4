/*
 * Holds the success, failure and total counts, the cancel flag and the invalid APN text for one
 * operation, which Main's run turns into the result dialog text.
 */
package com.mirazo.APNBackupRestore;

public class OperationResult
{
	private int mSuccessful;
	private int mFailed;
	private int mTotal;
	private boolean mCancelled;
	/**
	 * Main appends this only when failed is above zero for a backup or a restore.
	 */
	private String mInvalidApns;
	
	public int getFailed()
	{
		return mFailed;
	}
	public int getSuccessful()
	{
		return mSuccessful;
	}
	public int getTotal()
	{
		return mTotal;
	}
	
	public void setFailed(int failed)
	{
		mFailed = failed;
	}
	
	public void setSuccessful(int successful)
	{
		mSuccessful = successful;
	}
	
	public void setTotal(int total)
	{
		mTotal = total;
	}
	
	public void setInvalidApns(String invalidApns)
	{
		mInvalidApns = invalidApns;
	}
	
	public String getInvalidApns()
	{
		return mInvalidApns;
	}
	
	public void setCancelled(boolean cancelled)
	{
		mCancelled = cancelled;
	}
	
	public boolean isCancelled()
	{
		return mCancelled;
	}
}
