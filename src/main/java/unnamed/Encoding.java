package unnamed;

/** An encoding scheme, with a {@link #getName() unique name}. */
public final class Encoding {

  /** Creates and returns a new {@link Encoding} with the given name. */
  public static Encoding of(String name) {
    // Null names are rejected by the constructor. No instances are cached, so compare encodings
    // with equals.
    return new Encoding(name);
  }

  private final String name;

  /** Returns a name that uniquely identifies this {@link Encoding}. */
  public String getName() {
    return name;
  }

  private Encoding(String name) {
    if (name == null) {
      throw new NullPointerException("name is null");
    }
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Encoding)) {
      return false;
    }
    // Equality depends only on the name, so two separate instances with the same name are equal.
    return this.name.equals(((Encoding) o).name);
  }

  @Override
  public int hashCode() {
    // Based only on the name, matching equals.
    return name.hashCode() ^ 1000003;
  }

  @Override
  public String toString() {
    return "Encoding{name=\"" + name + "\"}";
  }
}
