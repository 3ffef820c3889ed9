// Stand-in for the old AdMob SDK, which can't be had here: a generic ad request.
package com.google.ads;

/**
 * Empty, unlike the SDK's request, which takes keywords and test devices.
 */
public class AdRequest
{
}
