// Stand-in for the AdColony adapter's AdColonyBundleBuilder: no options are set, so the extras are
// empty.
package com.jirbo.adcolony;

import android.os.Bundle;

public class AdColonyBundleBuilder {
    public static Bundle build() {
        return new Bundle();
    }
}
