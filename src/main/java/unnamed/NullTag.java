/*
 * Placeholder object that only prints itself as NULL TAG.
 */
package unnamed;

public final class NullTag {
	@Override
	public final String toString() {
		return "NULL TAG";
	}
}
