package config;

import android.content.Context;

/** Opens the stock scanner. */
public interface StockScannerLauncher {
    void startStockScanner(Context context);
}
