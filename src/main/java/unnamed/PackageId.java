/*
 * Value object pairing a package name and version. Equality and hash use both fields, and
 * Objects.equals and Objects.hash make null values safe to compare.
 */
package unnamed;

import java.util.Objects;

public final class PackageId {
    private String name;
    private String version;

    public PackageId(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PackageId packageId = (PackageId) o;
        return Objects.equals(name, packageId.name) && Objects.equals(version, packageId.version);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(name, version);
    }
}
