package com.talrarel.time.studio.OperaCoin;

public final class BuildConfig
{
  public final static boolean DEBUG = true;
}
