// Stand-in for androidx.work.Constraints (WorkManager): the device conditions a work request asks
// for. The stand-in WorkManager records them and does not wait for them: every work runs once its
// initial delay has passed.
package androidx.work;

/**
 * Lacks equals, so constraints compare by identity here, unlike WorkManager's, which compares
 * their fields.
 */
public final class Constraints {
  private final NetworkType requiredNetworkType;
  private final boolean requiresCharging;
  private final boolean requiresDeviceIdle;

  public Constraints(Constraints other) {
    this(other.requiredNetworkType, other.requiresCharging, other.requiresDeviceIdle);
  }

  private Constraints(NetworkType requiredNetworkType, boolean requiresCharging,
      boolean requiresDeviceIdle) {
    this.requiredNetworkType = requiredNetworkType;
    this.requiresCharging = requiresCharging;
    this.requiresDeviceIdle = requiresDeviceIdle;
  }

  @Override public String toString() {
    return "Constraints{network=" + requiredNetworkType + ", charging=" + requiresCharging
        + ", idle=" + requiresDeviceIdle + "}";
  }

  public static final class Builder {
    private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;
    private boolean requiresCharging;
    private boolean requiresDeviceIdle;

    public Builder setRequiredNetworkType(NetworkType networkType) {
      this.requiredNetworkType = networkType;
      return this;
    }

    public Builder setRequiresCharging(boolean requiresCharging) {
      this.requiresCharging = requiresCharging;
      return this;
    }

    public Builder setRequiresDeviceIdle(boolean requiresDeviceIdle) {
      this.requiresDeviceIdle = requiresDeviceIdle;
      return this;
    }

    public Constraints build() {
      return new Constraints(requiredNetworkType, requiresCharging, requiresDeviceIdle);
    }
  }
}
