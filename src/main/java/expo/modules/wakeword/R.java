package expo.modules.wakeword;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static int wake_voice_interaction = 0x7f16000e;
  }
}
