package quarivia;

/**
 * The null field initializer runs before the constructor body, so the passed Quarivia is kept.
 */
public class QuariviaHolder {

  public QuariviaHolder(Quarivia quarivia) {
     this.quarivia = quarivia;
  }

  Quarivia quarivia = null;
}
