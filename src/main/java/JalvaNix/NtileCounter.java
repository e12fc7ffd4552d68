/*
 * A sequence counter whose value goes up by one as source rows cross range boundaries. It holds
 * back for a leftover count that is computed on the first advance after a reset.
 */
package JalvaNix;

public class NtileCounter extends SequenceCounter {

  /**
   * -1 means not yet computed. The first advance sets it to sourceIndex mod rangeSize: sourceIndex
   * 7 with rangeSize 3 gives target range 2 and a leftover of 1.
   */
  private long remaining = -1;

  public NtileCounter(long startValue) {
    super(startValue);
  }

  @Override
  protected void reset() {
    this.remaining = -1;
    setValue(getStartValue());
  }

  @Override
  protected SequenceCounter copy() {
    // The copy starts from the current value, not the start value, and carries the leftover count
    // across.
    NtileCounter copy = new NtileCounter((Long)getValue());
    copy.remaining = this.remaining;
    return copy;
  }

  public void advance(long rangeSize, int sourceIndex, boolean shouldReset) {
    if (shouldReset) {
      restart();
    }
    // rangeSize must be nonzero, because a zero range makes this long division throw
    // ArithmeticException.
    long targetRange = sourceIndex / rangeSize;
    // the leftover of the first range is counted down before the value moves on
    if (this.remaining < 0) {
      this.remaining = sourceIndex - targetRange * rangeSize;
    }

    long currentValue = (Long)getValue();
    long nextRange = getPosition();

    // The value moves on when the position is past the target range. At the target range, it moves
    // on only once the leftover has been counted down to zero. step runs on every call.
    boolean shouldMoveNext = (nextRange > targetRange);
    if (nextRange == targetRange) {
      if (this.remaining > 0) {
        shouldMoveNext = false;
        this.remaining--;
      } else {
        shouldMoveNext = true;
      }
    }

    if (shouldMoveNext) {
      setValue(Long.valueOf(currentValue + 1));
      onIncrement();
    }
    step();
  }
}
