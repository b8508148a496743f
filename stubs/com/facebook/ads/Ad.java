// Stand-in for Facebook Audience Network's Ad: the type that its ads share and hand to listeners.
package com.facebook.ads;

public interface Ad {
}
