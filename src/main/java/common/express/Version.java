package common.express;

/** Version values, each read from a system property. */
public enum Version {
  CHANGESET("version.changeset");

  private final String property;

  Version(String property) {
    this.property = property;
  }

  /** True when the property is not set. */
  public boolean usingDefault() {
    // An empty value counts as set.
    return System.getProperty(property) == null;
  }

  @Override
  public String toString() {
    // "unknown" appears exactly when usingDefault is true.
    return System.getProperty(property, "unknown");
  }
}
