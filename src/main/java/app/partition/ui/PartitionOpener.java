/*
 * Opens a partition read-only by passing its key string to ReadOnlyPartitionActivity; isOpen is a
 * shared static flag.
 */
package app.partition.ui;

import sab.gt.activity.partitions.ReadOnlyPartitionActivity;

public abstract class PartitionOpener
{
	public static boolean isOpen = false;

	public static void openPartition(String strPk)
	{
		ReadOnlyPartitionActivity.openROPartition(strPk);
	}

}
