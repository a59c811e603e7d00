/*
 * Picture-in-picture helpers that find and act on this app's own tasks through
 * ActivityManager.getAppTasks. findTask returns the first task its filter accepts, or null when
 * the device lacks the PiP feature, so the finish and bring-to-front methods then do nothing.
 * Tasks are matched by whether their base activity's component string contains a class name. The
 * static inPipMode flag is only stored and read here, through setInPipMode and isInPipMode.
 */
package app.shared.util;

import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

import app.config.AppServices;
import app.shared.ui.table.ItemFilter;
import utils.SimulationState;

public abstract class PipUtils {
	public static final SimulationState LOG = new SimulationState("Video PIP");

	public static boolean inPipMode;

	public static boolean isPipSupported(){
		return AppServices.platform().appContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
				&& LOG.stateOr(true);
	}

	public static boolean isMainActivity(Context activity){
		// Compares exact class names, so a subclass of the main activity does not match.
		return AppServices.activities().mainActivityClass().getName().equals(activity.getClass().getName());
	}

	public static boolean isInPipMode(){
		return inPipMode;
	}

	public static void finishTasksOf(Class activityClass){
		AppTask matchingTask = findTask(new ItemFilter<AppTask>() {
			@Override
			public boolean accept(AppTask item) {
				return isOfClass(item);
			}

			public boolean isOfClass(AppTask task) {
				ComponentName baseActivity = task.getTaskInfo().baseActivity;
				// Tasks with no base activity never match, and only the first matching task is
				// finished and removed.
				return baseActivity != null
						&& baseActivity.toShortString()
								.contains(activityClass.getName());
			}
		});

		if (matchingTask != null) {
			matchingTask.finishAndRemoveTask();
		}
	}

	public static boolean isMainTask(AppTask task){
		ComponentName baseActivity = task.getTaskInfo().baseActivity;
		// Substring test on the component's short string against the main activity's full class
		// name.
		return baseActivity != null &&
				baseActivity.toShortString().contains(AppServices.activities().mainActivityClass().getName());
	}

	public static AppTask findTask(ItemFilter<AppTask> filter) {
		if (!isPipSupported()){
			return null;
		}
		ActivityManager activityManager = (ActivityManager)AppServices.platform().appContext().
				getSystemService(Context.ACTIVITY_SERVICE);
		List<AppTask> tasks = activityManager.getAppTasks();
		AppTask matchingTask = null;
		// Tasks are checked in the order getAppTasks returns them, and the first accepted one
		// wins.
		for (int i = 0; i < tasks.size(); i++){
			AppTask task = tasks.get(i);
			if (filter.accept(task)){
				matchingTask = task;
				break;
			}
		}
		return matchingTask;
	}

	public static void bringTasksExcept(Class activityClass){
		AppTask matchingTask = findTask(new ItemFilter<AppTask>() {
			@Override
			public boolean accept(AppTask item) {
				return isNotOfClass(item);
			}

			public boolean isNotOfClass(AppTask task){
				ComponentName baseActivity = task.getTaskInfo().baseActivity;
				// Only the first task whose base activity is not of the given class moves to
				// front; any others that also qualify stay where they are.
				return baseActivity != null &&
						!baseActivity.toShortString().contains(activityClass.getName());
			}
		});

		if (matchingTask != null) {
			matchingTask.moveToFront();
		}
	}

	public static void bringMainTaskToFront(){
		AppTask matchingTask = findTask(task -> isMainTask(task));

		if (matchingTask != null){
			matchingTask.moveToFront();
		}
	}

	public static void setInPipMode(boolean inPipMode) {
		PipUtils.inPipMode = inPipMode;
	}
}
