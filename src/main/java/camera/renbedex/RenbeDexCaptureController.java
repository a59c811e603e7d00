/*
 * Runs document capture on one background thread: manual snapshots and preview frames are
 * analysed, corner results are posted to the EventBus, and the first accepted frame is turned into
 * a JPEG and published through LiveData. enabled is shared between callback and worker threads;
 * once a capture is published it turns false and the executor is shut down, so later frames are
 * dropped. stop disables the controller and queues analyzer deinit before shutting the executor
 * down.
 */
package camera.renbedex;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miteksystems.renbedex.analyzer.RenbeDexAnalyzer;
import com.miteksystems.renbedex.analyzer.RenbeDexAnalyzerResult;
import com.miteksystems.renbedex.analyzer.RenbeDexAnalyzerResultsProcessor;
import com.miteksystems.renbedex.params.CameraParamMgr;
import com.miteksystems.renbedex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import app.renbedex.image.ImageUtils;

public class RenbeDexCaptureController implements com.miteksystems.renbedex.b_2
{
	public static final String TAG = "r1.a";

	public volatile boolean analyzing = false;
	public volatile boolean enabled = true;
	public WeakReference contextRef;

	public com.miteksystems.renbedex.a_2 listener;
	public RenbeDexAnalyzer analyzer;
	public CameraParamMgr paramMgr;

	public ExecutorService executor;
	public long lastSuccessTime;
	// time interval between auto-captured frames
	public static long minIntervalMs = 1000;

	/**
	 * Receives at most one CapturedFrame, posted from the worker thread.
	 */
	public MutableLiveData resultLiveData = new MutableLiveData<CapturedFrame>();

	public RenbeDexCaptureController(Context context, com.miteksystems.renbedex.a_2 listener, RenbeDexAnalyzer analyzer, JSONObject params)
	{
		contextRef = new WeakReference(context);
		this.listener = listener;
		this.analyzer = analyzer;
		paramMgr = new CameraParamMgr(params);
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void a(final byte[] data, final int width, final int height, final int stride, final int rotation)
	{
		// Snapshot path: the result is always processed as a capture, whatever the analyzer says.
		if (!enabled) return;

		try
		{
			executor.submit(new Runnable()
			{
				@Override
				public void run()
				{
					// Checked again because the controller may have been stopped while this task
					// waited in the queue.
					if (!enabled) return;
					RenbeDexAnalyzerResult r = analyzer.onManualPictureTaken(data);
					processFrame(true, r, width, height, stride, data, rotation, paramMgr.getImageQuality(), paramMgr.getImageDimensionMax(),
						1 == paramMgr.getUseFrontCamera());
				}
			});
		}
		catch (RejectedExecutionException ex) { Log.d(TAG, ex.toString()); }
	}

	@Override
	public void b(final byte[] data, final int width, final int height, final int stride, final int orientation, final int rotation)
	{
		// Preview frames arriving while an analysis runs are dropped, not queued.
		if (analyzing) return;

		if (!enabled) return;

		try
		{
			executor.submit(new Runnable()
			{
				@Override
				public void run()
				{
					if (!enabled) return;
					try
					{
						analyzing = true;
						// The context is held weakly, so a collected context skips the frame.
						Context context = (Context) contextRef.get();
						if (context != null)
						{
							analyzer.setOrientation(CameraOrientation.getDisplayQuarterTurns(context, paramMgr.getRequestedOrientation()),
								CameraOrientation.getCameraQuarterTurns(context));
							RenbeDexAnalyzerResult r = analyzer.analyze(data, width, height, stride);
							if (r.analyzeSucceeded())
							{
								// Throttles automatic capture: the first success only records the
								// time and gets error code 5, and later successes also get code 5
								// until minIntervalMs has passed since that first success. With
								// 1000 ms, a success at T+400 is marked and one at T+1200 is left
								// as is; lastSuccessTime is not updated afterwards.
								if (0 == lastSuccessTime && minIntervalMs > 0)
								{
									lastSuccessTime = System.currentTimeMillis();
									r.setErrorCode(5);
								}
								else if ((System.currentTimeMillis() - lastSuccessTime) < minIntervalMs) r.setErrorCode(5);
							}
							processFrame(false, r, width, height, orientation, data, rotation, paramMgr.getImageQuality(), paramMgr.getImageDimensionMax(),
								1 == paramMgr.getUseFrontCamera());
						}
					}
					finally { analyzing = false; }
				}
			});
		}
		catch (RejectedExecutionException ex) { Log.d(TAG, ex.toString()); }
	}

	public void stop()
	{
		final RenbeDexAnalyzer analyzer = this.analyzer;
		enabled = false;
		// Deinit runs on the executor after any running analysis. Later frame callbacks then only log a rejection.
		try
		{
			if (analyzer != null) executor.submit(new Runnable() { @Override public void run() { analyzer.deinit(); } });
		}
		catch (RejectedExecutionException ex) { Log.d(TAG, ex.toString()); }
		executor.shutdown();
	}

	public void start() { listener.b(this); }

	public LiveData getResults() { return resultLiveData; }

	public final void processFrame(boolean snapped, RenbeDexAnalyzerResult r, int width, int height, int orientation, byte[] data, int rotation, int quality, int imageDimensionMax,
														boolean rotatesUpsideDown)
	{
		// Orientation values 1 and 9 match ActivityInfo's portrait and reverse-portrait constants.
		int jpegRotation = ImageUtils
			.getJpegRotation(Utils.needToRotateFrameBy180Degrees(rotation), (1 == orientation || 9 == orientation), rotatesUpsideDown);
		// Corners are mapped into the rotated JPEG's frame before the result is posted to EventBus
		// subscribers.
		RenbeDexAnalyzerResultsProcessor.updateCorners(r, jpegRotation, width, height, rotatesUpsideDown);
		EventBus.getDefault().post(r);

		if ((snapped || r.analyzeSucceeded()))
		{
			notifyCapture(snapped, orientation);
			// Free up analyzer resources
			analyzer.deinit();

			// Snapshots go through processPicture and preview frames through convertPreviewFrame;
			// both apply the same quality, size limit and rotation.
			byte[] croppedDoc = snapped ?
				ImageUtils.processPicture(data, quality, imageDimensionMax, jpegRotation) :
				ImageUtils.convertPreviewFrame(data, width, height, quality, imageDimensionMax, jpegRotation);

			resultLiveData.postValue(new CapturedFrame(croppedDoc, r.getFourCorners()));
			enabled = false;
			// Ends capture for good; a later stop() call finds the executor closed and only logs
			// the rejected deinit.
			executor.shutdownNow();
		}
	}

	public void notifyCapture(boolean manual, int orientation)
	{
		// Records "MT" for automatic and "ST" for manual capture before the orientation mark.
		if (!manual) app.renbedex.payload.MibiPayload.getInstance().addTimelineMark("MT");
		else app.renbedex.payload.MibiPayload.getInstance().addTimelineMark("ST");

		logOrientation(orientation);
	}

	public final void logOrientation(int orient)
	{
		String eventId;
		switch (orient)
		{
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				eventId = "DL";
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				eventId = "PU";
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				eventId = "DR";
				break;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				eventId = "PD";
				break;
			default:
				// Unknown orientations are logged as landscape.
				eventId = "DL";
		}

		app.renbedex.payload.MibiPayload.getInstance().addTimelineMark(eventId);
	}
}
