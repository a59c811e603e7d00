package request;

import java.util.List;

/**
 * Result of loading the notifications: their total count and the loaded ones, an error, or progress.
 */
public interface FyiRequestListener {

	void onSuccess(int totalSize, List data);

	void onError(String error);

	void onProgress(int progress);
}
