// Stand-in for the AdColony mediation adapter: used only as a key for network extras.
package com.jirbo.adcolony;

public class AdColonyAdapter {
}
