/*
 * Extends Throwable directly, not Exception, so catch (Exception) misses it; each constructor
 * forwards its message and cause to Throwable.
 */
package quarivia;

public class QuariviaException extends Throwable
{
  public QuariviaException()
  {
  }

  public QuariviaException(String message)
  {
    super(message);
  }

  public QuariviaException(String message,
                           Throwable throwable)
  {
    super(message, throwable);
  }

  public QuariviaException(Throwable throwable)
  {
    super(throwable);
  }
}
