package com.swmansion.audioapi;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int logo = 0x7f080112;

    public static int next = 0x7f08019b;

    public static int pause = 0x7f0801bb;

    public static int play = 0x7f0801be;

    public static int previous = 0x7f0801bf;

    public static int skip_backward = 0x7f0801ca;

    public static int skip_backward_15 = 0x7f0801cb;

    public static int skip_forward = 0x7f0801cc;

    public static int skip_forward_15 = 0x7f0801cd;

    public static int stop = 0x7f0801cf;
  }
}
