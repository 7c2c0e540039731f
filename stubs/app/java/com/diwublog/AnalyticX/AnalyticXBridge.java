// Stand-in for the AnalyticX library's bridge (not served): only the context that the game hands it.
package com.diwublog.AnalyticX;

import android.content.Context;

public class AnalyticXBridge {
    public static Context sessionContext;
}
