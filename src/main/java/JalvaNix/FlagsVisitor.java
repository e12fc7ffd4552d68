package JalvaNix;

public interface FlagsVisitor extends BaseCallback {
	void applyFlags(int flags, int tokenPosition, boolean[] accuratePositions);
}
