// Stand-in for StartApp's Ad: the type that its ads share and hand to listeners.
package com.startapp.android.publish.adsCommon;

public class Ad {
}
