package common.test;

/** Checks for tests. */
public class Check {
	/** Runs {@link #here()} at construction and fails unless it throws the
	 * expected type. */
	public abstract static class MustCrash {
		public MustCrash(Class<? extends Throwable> expected) {
			try {
				here();
			} catch (Throwable t) {
				// isInstance, so subclasses of expected also pass.
				if (expected.isInstance(t)) return;
				throw new AssertionError("Expected " + expected.getName() + ", got " + t, t);
			}
			// Reached when here() returns normally, which fails as well.
			throw new AssertionError("Expected " + expected.getName() + ", got none");
		}
		public abstract void here() throws Throwable;
	}
}
